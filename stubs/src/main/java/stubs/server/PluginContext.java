/* Stand-in for the Minecraft console server, not the real one: what a JavaPlugin gets from it while its constructor runs. */
package stubs.server;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public final class PluginContext {
    /** Set by the console server around the creation of the main class. */
    public static PluginContext current;

    public String name;
    public String version;
    public File dataFolder;
    public Logger logger;
    public Server server;
    public ClassLoader loader;
    public LifecycleEventManager<Plugin> lifecycle;
    /** plugin.yml commands by lower-case name. */
    public final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
}
