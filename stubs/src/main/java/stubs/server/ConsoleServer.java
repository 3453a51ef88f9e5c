/* Stand-in for the Minecraft console server, not the real one: it loads one BadBans part and runs console lines. */
package stubs.server;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.plugin.loader.PluginClasspathBuilder;
import io.papermc.paper.plugin.loader.PluginLoader;
import io.papermc.paper.plugin.loader.library.ClassPathLibrary;
import io.papermc.paper.plugin.loader.library.impl.MavenLibraryResolver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.graph.Dependency;
import org.yaml.snakeyaml.Yaml;

/**
 * One plug-in on one main thread (20 ticks a second), driven by console lines; see PLAN.md "The host".
 * Output lines are kept, printed to stdout, and handed back by run(line).
 */
public final class ConsoleServer {
    static final NamespacedKey RECIPE = new NamespacedKey("minecraft", "diamond_sword");
    static final Advancement ADVANCEMENT = () -> new NamespacedKey("minecraft", "story/root");
    private static final String NO_PERMISSION = "§cYou do not have permission to use this command.";
    private static final BukkitTask TASK = new BukkitTask() {
    };

    private final File runFolder;
    private final File pluginFile;
    private final List<String> output = new ArrayList<String>();
    private final Host host = new Host();
    private final List<Listening> handlers = new CopyOnWriteArrayList<Listening>();
    private final List<LifecycleEventHandler<?>> commandHandlers = new CopyOnWriteArrayList<LifecycleEventHandler<?>>();
    private final Map<String, BasicCommand> basicCommands = Collections.synchronizedMap(new HashMap<String, BasicCommand>());
    private final Map<String, String> usages = new HashMap<String, String>();
    private final Map<String, StubPlayer> online = Collections.synchronizedMap(new LinkedHashMap<String, StubPlayer>());
    private final Map<UUID, StubPlayer> known = Collections.synchronizedMap(new HashMap<UUID, StubPlayer>());
    private final Set<String> ops = Collections.synchronizedSet(new HashSet<String>());
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            host.print("[console] ", message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private ScheduledExecutorService main;
    private ExecutorService async;
    private PluginContext context;
    private JavaPlugin plugin;
    private volatile Thread mainThread;
    private volatile boolean stopped;

    public ConsoleServer(File runFolder, File plugin) {
        this.runFolder = runFolder.getAbsoluteFile();
        this.pluginFile = plugin.getAbsoluteFile();
    }

    /** Reads the plug-in's description, runs its Paper loader, creates, enables and binds it. */
    public void start() {
        new File(runFolder, "world").mkdirs();
        main = Executors.newSingleThreadScheduledExecutor(r -> {
            mainThread = new Thread(r, "Server thread");
            mainThread.setDaemon(true);
            return mainThread;
        });
        async = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "Server async");
            thread.setDaemon(true);
            return thread;
        });
        Bukkit.setServer(host);
        onMain(() -> {
            try {
                load();
            } catch (Exception exception) {
                throw new IllegalStateException("Cannot load " + pluginFile + ": " + exception, exception);
            }
        });
    }

    /** Runs one console line and returns the output lines printed meanwhile. */
    public List<String> run(String line) {
        int from;
        synchronized (output) {
            from = output.size();
        }
        if (!stopped) {
            try {
                handle(line.replaceAll("^\\s+|[\\r\\n]+$", ""));
                if (!stopped) {
                    onMain(() -> { });
                }
            } catch (Exception exception) {
                host.log(Level.SEVERE, "Console line '" + line + "' failed: " + exception);
            }
        }
        synchronized (output) {
            return new ArrayList<String>(output.subList(from, output.size()));
        }
    }

    /** The first output line since start that contains the text, waiting up to the timeout. */
    public String await(String contains, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (output) {
            while (true) {
                for (String line : output) {
                    if (line.contains(contains)) {
                        return line;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("No output line contains \"" + contains + "\" after " + timeoutMillis
                            + " ms. Output:\n" + String.join("\n", output));
                }
                try {
                    output.wait(left);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    throw new AssertionError("Interrupted while waiting for \"" + contains + "\"");
                }
            }
        }
    }

    public List<String> output() {
        synchronized (output) {
            return new ArrayList<String>(output);
        }
    }

    /** Disables the plug-in and ends the main thread; pending tasks are dropped. */
    public void stop() {
        if (stopped || main == null) {
            return;
        }
        stopped = true;
        onMain(() -> {
            if (plugin != null && plugin.isEnabled()) {
                host.log(Level.INFO, "Disabling " + context.name + " v" + context.version);
                try {
                    plugin.setEnabled(false);
                } catch (Throwable throwable) {
                    host.log(Level.SEVERE, "Error occurred while disabling " + context.name + ": " + throwable);
                }
            }
        });
        main.shutdownNow();
        async.shutdownNow();
        try {
            main.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        host.log(Level.INFO, "Server stopped");
    }

    /** args: runFolder pluginJarOrClassesDir; console lines come from stdin. */
    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        if (args.length != 2) {
            System.err.println("usage: ConsoleServer <runFolder> <plugin jar or classes dir>");
            System.exit(2);
        }
        ConsoleServer server = new ConsoleServer(new File(args[0]), new File(args[1]));
        try {
            server.start();
        } catch (RuntimeException exception) {
            server.host.log(Level.SEVERE, exception.getMessage());
            System.exit(1);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.stopped && (line = in.readLine()) != null; ) {
            server.run(line);
        }
        server.stop();
        System.exit(0);
    }

    private void load() throws Exception {
        PluginClassLoader loader = new PluginClassLoader(pluginFile.toURI().toURL(), ConsoleServer.class.getClassLoader());
        URL paper = loader.findResource("paper-plugin.yml");
        URL description = paper != null ? paper : loader.findResource("plugin.yml");
        if (description == null) {
            throw new IllegalStateException("no paper-plugin.yml or plugin.yml in " + pluginFile);
        }
        Map<?, ?> yaml;
        try (InputStream in = description.openStream()) {
            yaml = (Map<?, ?>) new Yaml().load(in);
        }
        context = new PluginContext();
        context.name = String.valueOf(yaml.get("name"));
        context.version = String.valueOf(yaml.get("version"));
        context.dataFolder = new File(runFolder, "plugins" + File.separator + context.name);
        context.logger = logger("[" + context.name + "] ");
        context.server = host;
        context.loader = loader;
        context.lifecycle = host;
        host.log(Level.INFO, "Loading " + context.name + " v" + context.version + " from " + description);
        if (paper != null && yaml.get("loader") != null) {
            PluginLoader pluginLoader = (PluginLoader) loader.loadClass(String.valueOf(yaml.get("loader"))).getDeclaredConstructor().newInstance();
            final List<ClassPathLibrary> libraries = new ArrayList<ClassPathLibrary>();
            pluginLoader.classloader(new PluginClasspathBuilder() {
                @Override
                public PluginClasspathBuilder addLibrary(ClassPathLibrary library) {
                    libraries.add(library);
                    return this;
                }
            });
            // The loader's libraries are only collected and checked against the server class path;
            // Paper would resolve them and add them to the plug-in's class path, which never
            // happens here.
            for (ClassPathLibrary library : libraries) {
                for (Dependency dependency : ((MavenLibraryResolver) library).dependencies()) {
                    Artifact a = dependency.getArtifact();
                    checkLibrary(a.getGroupId() + ":" + a.getArtifactId() + ":" + a.getVersion());
                }
            }
        }
        if (yaml.get("libraries") instanceof List) {
            for (Object library : (List<?>) yaml.get("libraries")) {
                checkLibrary(String.valueOf(library));
            }
        }
        if (paper == null && yaml.get("commands") instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) yaml.get("commands")).entrySet()) {
                String name = String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT);
                Map<?, ?> settings = entry.getValue() instanceof Map ? (Map<?, ?>) entry.getValue() : Collections.emptyMap();
                Object permission = settings.get("permission");
                context.commands.put(name, new PluginCommand(name, permission == null ? null : permission.toString()));
                if (settings.get("usage") != null) {
                    usages.put(name, settings.get("usage").toString());
                }
            }
        }
        PluginContext.current = context;
        try {
            plugin = (JavaPlugin) loader.loadClass(String.valueOf(yaml.get("main"))).getDeclaredConstructor().newInstance();
        } finally {
            PluginContext.current = null;
        }
        host.log(Level.INFO, "Enabling " + context.name + " v" + context.version);
        try {
            plugin.setEnabled(true);
        } catch (Throwable throwable) {
            host.log(Level.SEVERE, "Error occurred while enabling " + context.name + " (Is it up to date?): " + throwable);
            plugin.setEnabled(false);
            return;
        }
        final Commands registrar = (label, text, command) -> basicCommands.put(label.toLowerCase(Locale.ROOT), command);
        ReloadableRegistrarEvent<Commands> event = () -> registrar;
        for (LifecycleEventHandler<?> handler : commandHandlers) {
            fireLifecycle(handler, event);
        }
        host.log(Level.INFO, "Done: " + (context.commands.size() + basicCommands.size()) + " commands");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void fireLifecycle(LifecycleEventHandler handler, LifecycleEvent event) {
        handler.run(event);
    }

    /** Whether the server's own class path holds the library (by its Maven pom.properties). */
    private void checkLibrary(String coordinates) throws IOException {
        String[] parts = coordinates.split(":");
        Set<String> versions = new TreeSet<String>();
        if (parts.length >= 3) {
            Enumeration<URL> found = ConsoleServer.class.getClassLoader().getResources("META-INF/maven/" + parts[0] + "/" + parts[1] + "/pom.properties");
            while (found.hasMoreElements()) {
                Properties properties = new Properties();
                try (InputStream in = found.nextElement().openStream()) {
                    properties.load(in);
                }
                versions.add(properties.getProperty("version"));
            }
        }
        host.log(Level.INFO, "Library " + coordinates + ": " + (versions.isEmpty() ? "MISSING from the server class path"
                : versions.contains(parts[2]) ? "on the server class path" : "on the server class path as " + versions));
    }

    private Logger logger(final String prefix) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        final SimpleFormatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String message = formatter.formatMessage(record) + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")");
                host.print(prefix, record.getLevel() + " " + message.replaceAll("\\s*\\R\\s*", " "));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** The line keeps its trailing spaces, which only tab completion reads. */
    private void handle(final String raw) throws Exception {
        final String line = raw.trim();
        String[] words = line.split(" +", 3);
        String word = words[0];
        final String name = words.length > 1 ? words[1] : "";
        final String rest = words.length > 2 ? words[2] : "";
        if (line.isEmpty()) {
            return;
        } else if (line.startsWith("/")) {
            onMain(() -> execute(console, line.substring(1)));
        } else if (word.equals("join") && words.length == 3) {
            join(name, rest);
        } else if (word.equals("chat") && words.length == 3) {
            chat(name, rest);
        } else if (word.equals("quit") && words.length == 2) {
            onMain(() -> {
                StubPlayer player = player(name);
                if (player != null) {
                    host.remove(player);
                }
            });
        } else if (word.equals("op") && words.length == 2) {
            ops.add(name.toLowerCase(Locale.ROOT));
            host.print("[console] ", "Made " + name + " a server operator");
        } else if (word.equals("as") && words.length == 3 && rest.startsWith("/")) {
            onMain(() -> {
                StubPlayer player = player(name);
                if (player == null) {
                    return;
                }
                PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, rest);
                fire(event);
                if (!event.isCancelled()) {
                    execute(player, rest.substring(1));
                }
            });
        } else if (word.equals("tab") && line.contains(" /")) {
            onMain(() -> {
                CommandSender sender = name.startsWith("/") ? console : player(name);
                if (sender != null) {
                    host.print("[tab] ", String.join(", ", complete(sender, raw.substring(raw.indexOf('/') + 1))));
                }
            });
        } else if (word.equals("state") && words.length == 2) {
            onMain(() -> state(name));
        } else if (word.equals("sleep") && words.length == 2) {
            Thread.sleep(Long.parseLong(name));
        } else if (line.equals("stop")) {
            stop();
        } else {
            host.print("[console] ", "Unknown console line: " + line);
        }
    }

    private void join(final String name, String ip) throws Exception {
        if (!ip.matches("[0-9.]+|[0-9a-fA-F:]*:[0-9a-fA-F:.]*")) {
            host.print("[console] ", "Not an IP address: " + ip);
            return;
        }
        final InetAddress address = InetAddress.getByName(ip);
        final UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        final AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name, address, uuid);
        async.submit(() -> fire(login)).get();
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            host.print("[login refused] " + name + ": ", login.getKickMessage());
            return;
        }
        onMain(() -> {
            StubPlayer old = online.get(name.toLowerCase(Locale.ROOT));
            if (old != null) {
                old.kickPlayer("You logged in from another location");
            }
            StubPlayer player = known.get(uuid);
            if (player == null || !file(uuid, "playerdata", ".dat").exists()) {
                player = new StubPlayer(host, name, uuid);
                known.put(uuid, player);
            }
            player.address = new InetSocketAddress(address, 25565);
            online.put(name.toLowerCase(Locale.ROOT), player);
            save(player);
            host.print("[console] ", name + " joined the game");
            // No PlayerLoginEvent fires between the pre-login and join events, unlike on a server,
            // so listeners of that event never run here.
            fire(new PlayerJoinEvent(player));
        });
    }

    private void chat(final String name, final String text) throws Exception {
        final StubPlayer player = player(name);
        if (player == null) {
            return;
        }
        async.submit(() -> {
            boolean cancelled = false;
            if (hasHandlers(AsyncChatEvent.class)) {
                AsyncChatEvent event = new AsyncChatEvent(player);
                fire(event);
                cancelled = event.isCancelled();
            }
            if (!cancelled && hasHandlers(AsyncPlayerChatEvent.class)) {
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player);
                fire(event);
                cancelled = event.isCancelled();
            }
            if (!cancelled) {
                host.print("[chat] " + player.getName() + ": ", text);
            }
        }).get();
    }

    private void state(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StubPlayer player = online.get(name.toLowerCase(Locale.ROOT));
        String prefix = "[state " + name + "] ";
        host.print(prefix, "online=" + (player != null) + " uuid=" + uuid + " op=" + host.isOp(name)
                + (player == null ? "" : " ip=" + player.getAddress().getAddress().getHostAddress()));
        player = known.get(uuid);
        if (player != null) {
            for (String line : player.describe()) {
                host.print(prefix, line);
            }
        }
        List<String> files = new ArrayList<String>();
        for (File file : Arrays.asList(file(uuid, "playerdata", ".dat"), file(uuid, "stats", ".json"), file(uuid, "advancements", ".json"))) {
            if (file.exists()) {
                files.add(runFolder.toPath().relativize(file.toPath()).toString());
            }
        }
        host.print(prefix, "files=" + files);
    }

    private File file(UUID uuid, String folder, String suffix) {
        return new File(host.world.getWorldFolder(), folder + File.separator + uuid + suffix);
    }

    /** Writes the player's files under world/, as a server saving a player does. */
    private void save(StubPlayer player) {
        try {
            for (File file : Arrays.asList(file(player.getUniqueId(), "playerdata", ".dat"),
                    file(player.getUniqueId(), "stats", ".json"), file(player.getUniqueId(), "advancements", ".json"))) {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), ("stand-in data of " + player.getName() + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException exception) {
            host.log(Level.WARNING, "Cannot save " + player.getName() + ": " + exception);
        }
    }

    private StubPlayer player(String name) {
        StubPlayer player = online.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            host.print("[console] ", "No player online named " + name);
        }
        return player;
    }

    private boolean execute(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = context == null ? null : context.commands.get(label);
        BasicCommand basic = basicCommands.get(label);
        if (command == null && basic == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String permission = command != null ? command.getPermission() : basic.permission();
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage(NO_PERMISSION);
            return true;
        }
        try {
            if (basic != null) {
                basic.execute(source(sender), args);
                return true;
            }
            CommandExecutor executor = command.getExecutor();
            if ((executor == null || !executor.onCommand(sender, command, label, args)) && usages.containsKey(label)) {
                for (String usage : usages.get(label).replace("<command>", label).split("\n")) {
                    sender.sendMessage(usage);
                }
            }
        } catch (Throwable throwable) {
            host.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "' in plugin " + context.name + ": " + throwable);
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    private Collection<String> complete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (parts.length == 1) {
            Set<String> labels = new TreeSet<String>(basicCommands.keySet());
            labels.addAll(context == null ? Collections.<String>emptySet() : context.commands.keySet());
            labels.removeIf(candidate -> !candidate.startsWith(label));
            return labels;
        }
        PluginCommand command = context == null ? null : context.commands.get(label);
        BasicCommand basic = basicCommands.get(label);
        String permission = command != null ? command.getPermission() : basic != null ? basic.permission() : null;
        if (command == null && basic == null || permission != null && !sender.hasPermission(permission)) {
            return Collections.emptyList();
        }
        if (basic != null) {
            return basic.suggest(source(sender), args);
        }
        TabCompleter completer = command.getTabCompleter() != null ? command.getTabCompleter()
                : command.getExecutor() instanceof TabCompleter ? (TabCompleter) command.getExecutor() : null;
        List<String> result = completer == null ? null : completer.onTabComplete(sender, command, label, args);
        if (result == null) {
            result = new ArrayList<String>();
            String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
            for (Player player : host.getOnlinePlayers()) {
                if (player.getName().toLowerCase(Locale.ROOT).startsWith(last)) {
                    result.add(player.getName());
                }
            }
        }
        return result;
    }

    private static CommandSourceStack source(final CommandSender sender) {
        return () -> sender;
    }

    private boolean hasHandlers(Class<?> type) {
        for (Listening handler : handlers) {
            if (handler.type.isAssignableFrom(type)) {
                return true;
            }
        }
        return false;
    }

    /** Calls the handlers by priority, LOWEST first, skipping ignoreCancelled ones once cancelled. */
    private void fire(Event event) {
        List<Listening> sorted = new ArrayList<Listening>(handlers);
        sorted.sort(Comparator.comparing((Listening handler) -> handler.annotation.priority()));
        for (Listening handler : sorted) {
            if (!handler.type.isInstance(event) || handler.annotation.ignoreCancelled()
                    && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException exception) {
                host.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + context.name + ": " + exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    /** Runs the work on the main thread and waits for it (runs it at once when already there). */
    private void onMain(Runnable work) {
        if (Thread.currentThread() == mainThread) {
            work.run();
            return;
        }
        try {
            main.submit(work).get();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException exception) {
            if (exception.getCause() instanceof RuntimeException) {
                throw (RuntimeException) exception.getCause();
            }
            throw new IllegalStateException(exception.getCause());
        }
    }

    private static final class Listening {
        final Listener listener;
        final Method method;
        final EventHandler annotation;
        final Class<?> type;

        Listening(Listener listener, Method method) {
            this.listener = listener;
            this.method = method;
            this.annotation = method.getAnnotation(EventHandler.class);
            this.type = method.getParameterTypes()[0];
        }
    }

    /** The plug-in's own resources come first; classes come from the server first, as on a server. */
    private static final class PluginClassLoader extends URLClassLoader {
        PluginClassLoader(URL url, ClassLoader parent) {
            super(new URL[] {url}, parent);
        }

        @Override
        public URL getResource(String name) {
            URL own = findResource(name);
            return own != null ? own : super.getResource(name);
        }
    }

    private static final class StubRecipe implements Recipe, Keyed {
        @Override
        public NamespacedKey getKey() {
            return RECIPE;
        }
    }

    /** The Bukkit side of the server: what Bukkit.getServer() and the plug-in see. */
    final class Host implements Server, PluginManager, BukkitScheduler, LifecycleEventManager<Plugin> {
        final World world = new World() {
            @Override
            public String getName() {
                return "world";
            }

            @Override
            public File getWorldFolder() {
                return new File(runFolder, "world");
            }
        };

        void print(String prefix, String text) {
            synchronized (output) {
                for (String line : String.valueOf(text).split("\n", -1)) {
                    output.add(prefix + line);
                    System.out.println(prefix + line);
                }
                System.out.flush();
                output.notifyAll();
            }
        }

        void log(Level level, String message) {
            print("[Server] ", level + " " + message);
        }

        boolean isOp(String name) {
            return ops.contains(name.toLowerCase(Locale.ROOT));
        }

        void remove(StubPlayer player) {
            // Leaving fires no PlayerQuitEvent here, although a server fires one when a player
            // leaves.
            if (online.remove(player.getName().toLowerCase(Locale.ROOT), player)) {
                save(player);
                print("[console] ", player.getName() + " left the game");
            }
        }

        @Override
        public Collection<? extends Player> getOnlinePlayers() {
            synchronized (online) {
                return Collections.unmodifiableList(new ArrayList<StubPlayer>(online.values()));
            }
        }

        @Override
        public Player getPlayerExact(String name) {
            return online.get(name.toLowerCase(Locale.ROOT));
        }

        @Override
        public CommandSender getConsoleSender() {
            return console;
        }

        @Override
        public boolean dispatchCommand(CommandSender sender, String commandLine) {
            print("[dispatch] ", commandLine);
            String label = commandLine.split(" ")[0].toLowerCase(Locale.ROOT);
            // Only the plug-in's own labels are dispatched; any other line, vanilla commands
            // included, gives false with no message to the sender.
            return (context.commands.containsKey(label) || basicCommands.containsKey(label)) && execute(sender, commandLine);
        }

        @Override
        public PluginManager getPluginManager() {
            return this;
        }

        @Override
        public BukkitScheduler getScheduler() {
            return this;
        }

        @Override
        public List<World> getWorlds() {
            return Collections.singletonList(world);
        }

        @Override
        public Iterator<Advancement> advancementIterator() {
            // A server iterates every loaded advancement and recipe; here each iterator holds one
            // fixed entry, the story/root advancement or a recipe keyed minecraft:diamond_sword.
            return Collections.singletonList(ADVANCEMENT).iterator();
        }

        @Override
        public Iterator<Recipe> recipeIterator() {
            return Collections.<Recipe>singletonList(new StubRecipe()).iterator();
        }

        @Override
        public void registerEvents(Listener listener, Plugin owner) {
            // The owner is ignored and registration is accepted at any time, whereas Bukkit throws
            // when the owning plug-in is not enabled.
            Set<Method> methods = new LinkedHashSet<Method>(Arrays.asList(listener.getClass().getMethods()));
            methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
            for (Method method : methods) {
                if (method.getAnnotation(EventHandler.class) != null && method.getParameterCount() == 1
                        && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    method.setAccessible(true);
                    handlers.add(new Listening(listener, method));
                }
            }
        }

        @Override
        public boolean isPluginEnabled(String name) {
            // Only the one loaded plug-in is known, so every other name gives false.
            return plugin != null && plugin.isEnabled() && plugin.getName().equals(name);
        }

        @Override
        public BukkitTask runTask(Plugin owner, Runnable task) {
            return runTaskLater(owner, task, 0);
        }

        @Override
        public BukkitTask runTaskLater(Plugin owner, Runnable task, long delay) {
            try {
                // Delays run in wall-clock time at 50 ms a tick on one scheduled thread, not on a
                // tick loop, so a delay of 0 runs as soon as the thread is free rather than on the
                // next tick as in Bukkit.
                main.schedule(guard(task), Math.max(0, delay) * 50, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException stopping) {
                // the main thread has ended; the task is dropped
            }
            // Every call returns the same shared task object with no id or cancel, while Bukkit
            // gives each scheduled task its own BukkitTask.
            return TASK;
        }

        @Override
        public BukkitTask runTaskAsynchronously(Plugin owner, Runnable task) {
            try {
                async.submit(guard(task));
            } catch (RejectedExecutionException stopping) {
                // the server has stopped; the task is dropped
            }
            return TASK;
        }

        private Runnable guard(final Runnable task) {
            return () -> {
                try {
                    task.run();
                } catch (Throwable throwable) {
                    log(Level.WARNING, "Task of " + context.name + " generated an exception: " + throwable);
                }
            };
        }

        @Override
        public <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<E> eventType, LifecycleEventHandler<? super E> handler) {
            // Handlers for lifecycle events other than COMMANDS are dropped without a message, so
            // unlike on Paper they never run.
            if (eventType == LifecycleEvents.COMMANDS) {
                commandHandlers.add(handler);
            }
        }
    }
}
