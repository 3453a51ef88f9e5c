/* Stand-in for the Minecraft console server, not the real one: it loads one BadBans part and runs console lines. */
package stubs.server;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public final class ConsoleServer {
    private static PluginContext loading;

    /** What a JavaPlugin gets from the server while its constructor runs. */
    public static final class PluginContext {
        public String name;
        public String version;
        public File dataFolder;
        public Logger logger;
        public Server server;
        public ClassLoader loader;
        public LifecycleEventManager<Plugin> lifecycle;
        public final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
    }

    public static PluginContext pluginContext() {
        return loading;
    }
}
