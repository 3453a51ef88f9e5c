/*
 * Supplies the plugin's runtime libraries before its classes load. It resolves a connection pool,
 * the MariaDB and SQLite JDBC drivers, Jedis and Gson from Maven Central and adds them to the
 * plugin classpath through Paper's loader API.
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
  public void classloader(PluginClasspathBuilder builder) {
    MavenLibraryResolver resolver = new MavenLibraryResolver();
    addDependency(resolver, "com.zaxxer:HikariCP:6.2.1");
    addDependency(resolver, "org.mariadb.jdbc:mariadb-java-client:3.5.1");
    addDependency(resolver, "org.xerial:sqlite-jdbc:3.47.2.0");
    addDependency(resolver, "redis.clients:jedis:5.2.0");
    addDependency(resolver, "com.google.code.gson:gson:2.11.0");
    // The only repository is Paper's default Maven Central mirror, so each coordinate above must
    // be published there.
    resolver.addRepository(new RemoteRepository.Builder(
        "central",
        "default",
        MavenLibraryResolver.MAVEN_CENTRAL_DEFAULT_MIRROR
    ).build());
    builder.addLibrary(resolver);
  }

  /**
   * Coordinates are in "group:artifact:version" form as DefaultArtifact parses them, and the
   * dependency is given a null scope.
   */
  private static void addDependency(MavenLibraryResolver resolver, String coordinates) {
    resolver.addDependency(new Dependency(new DefaultArtifact(coordinates), null));
  }
}
