/*
 * Tells Paper, before the plugin classes load, to download the connection pool, the JDBC drivers,
 * the Redis client and the JSON library from a Maven Central mirror. These libraries are then
 * added to the plugin's classpath, so the plugin jar does not have to contain them.
 */
package it.bad0320.badbans;

import io.papermc.paper.plugin.loader.PluginClasspathBuilder;
import io.papermc.paper.plugin.loader.PluginLoader;
import io.papermc.paper.plugin.loader.library.impl.MavenLibraryResolver;

import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.repository.RemoteRepository;

public final class BadBansPluginLoader implements PluginLoader {
    @Override
    public void classloader(final PluginClasspathBuilder classpathBuilder) {
        final MavenLibraryResolver resolver = new MavenLibraryResolver();
        addRuntimeDependency(resolver, "com.zaxxer:HikariCP:6.2.1");
        addRuntimeDependency(resolver, "org.mariadb.jdbc:mariadb-java-client:3.5.1");
        addRuntimeDependency(resolver, "org.xerial:sqlite-jdbc:3.47.2.0");
        addRuntimeDependency(resolver, "redis.clients:jedis:5.2.0");
        addRuntimeDependency(resolver, "com.google.code.gson:gson:2.11.0");
        // Without this repository, the resolver has nowhere to fetch the artifacts listed above.
        resolver.addRepository(new RemoteRepository.Builder(
                "central",
                "default",
                MavenLibraryResolver.MAVEN_CENTRAL_DEFAULT_MIRROR).build());

        classpathBuilder.addLibrary(resolver);
    }

    private static void addRuntimeDependency(final MavenLibraryResolver resolver, final String coordinates) {
        // Coordinates use the group:artifact:version form, and the scope argument is left null.
        resolver.addDependency(new Dependency(new DefaultArtifact(coordinates), null));
    }
}
