/* Stand-in for the Bukkit/Paper server API, not the real one: only what the BadBans parts call. */
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import stubs.server.PluginContext;

/** Created by the console server, which hands it its context while the constructor runs. */
public abstract class JavaPlugin implements Plugin {
    private final PluginContext context;
    private FileConfiguration config;
    private boolean enabled;

    protected JavaPlugin() {
        // Whatever PluginContext.current holds while the constructor runs is taken as is, with no
        // check of the class loader, whereas Bukkit's JavaPlugin throws when it is not loaded by a
        // plugin class loader.
        this.context = PluginContext.current;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Called by the console server only. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return context.name;
    }

    @Override
    public final File getDataFolder() {
        return context.dataFolder;
    }

    @Override
    public final Logger getLogger() {
        return context.logger;
    }

    @Override
    public final Server getServer() {
        return context.server;
    }

    public final PluginDescriptionFile getDescription() {
        return new PluginDescriptionFile(context.version);
    }

    public final PluginMeta getPluginMeta() {
        return new PluginMeta() {
            @Override
            public String getVersion() {
                return context.version;
            }
        };
    }

    public final LifecycleEventManager<Plugin> getLifecycleManager() {
        return context.lifecycle;
    }

    /** Only commands declared in plugin.yml exist; others give null. */
    public final PluginCommand getCommand(String name) {
        return context.commands.get(name.toLowerCase(java.util.Locale.ROOT));
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        InputStream defaults = context.loader.getResourceAsStream("config.yml");
        if (defaults != null) {
            YamlConfiguration defaultConfig = new YamlConfiguration();
            try (Reader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[4096];
                for (int read; (read = reader.read(buffer)) > 0; ) {
                    text.append(buffer, 0, read);
                }
                defaultConfig.loadFromString(text.toString());
            } catch (IOException exception) {
                getLogger().severe("Cannot read the default config.yml: " + exception);
            }
            config.setDefaults(defaultConfig);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(getDataFolder(), "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(getDataFolder(), "config.yml"));
        } catch (IOException exception) {
            getLogger().severe("Could not save config.yml: " + exception);
        }
    }

    /** Copies a resource of the plug-in into the data folder; an existing file is kept unless replace. */
    public void saveResource(String resourcePath, boolean replace) {
        InputStream in = context.loader.getResourceAsStream(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
        }
        File out = new File(getDataFolder(), resourcePath);
        try {
            // In this stub an existing file is kept silently when replace is false, while Bukkit
            // logs a warning that the file already exists.
            if (out.exists() && !replace) {
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            getLogger().severe("Could not save " + out + ": " + exception);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }
}
