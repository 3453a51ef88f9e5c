/* Stand-in for the Bukkit/Paper server API, not the real one: only what the BadBans parts call. */
package io.papermc.paper.plugin.loader;

public interface PluginLoader {
    void classloader(PluginClasspathBuilder classpathBuilder);
}
