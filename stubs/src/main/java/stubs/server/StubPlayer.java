/* Stand-in for the Minecraft console server, not the real one: a player of the console server, with a small state that a wipe visibly resets. */
package stubs.server;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

final class StubPlayer implements Player {
    private final ConsoleServer.Host host;
    private final String name;
    private final UUID uuid;
    InetSocketAddress address;
    private int level = 5;
    private float exp = 0.5f;
    private int totalExperience = 100;
    private int foodLevel = 14;
    private float saturation = 2.0f;
    private float exhaustion = 1.0f;
    private int fireTicks = 40;
    private float fallDistance = 3.0f;
    private int remainingAir = 150;
    private GameMode gameMode = GameMode.CREATIVE;
    private final Items inventory = new Items("DIAMOND_SWORD x1", "BREAD x16");
    private final Items enderChest = new Items("ENDER_PEARL x4");
    private final List<PotionEffect> effects = new ArrayList<PotionEffect>();
    private final Set<NamespacedKey> dataKeys = new LinkedHashSet<NamespacedKey>();
    private final Set<NamespacedKey> recipes = new LinkedHashSet<NamespacedKey>();
    private final Map<String, Integer> statistics = new LinkedHashMap<String, Integer>();
    private final Set<String> criteria = new LinkedHashSet<String>();

    StubPlayer(ConsoleServer.Host host, String name, UUID uuid) {
        this.host = host;
        this.name = name;
        this.uuid = uuid;
        effects.add(new PotionEffect(PotionEffectType.SPEED, 6000, 1));
        dataKeys.add(new NamespacedKey("stub", "first_join"));
        recipes.add(ConsoleServer.RECIPE);
        statistics.put("JUMP", 12);
        statistics.put("MINE_BLOCK:STONE", 5);
        statistics.put("KILL_ENTITY:ZOMBIE", 2);
        criteria.add("crafting_table");
    }

    /** The lines of the console line "state". */
    List<String> describe() {
        Map<String, Integer> nonZero = new LinkedHashMap<String, Integer>();
        for (Map.Entry<String, Integer> entry : statistics.entrySet()) {
            if (entry.getValue() != 0) {
                nonZero.put(entry.getKey(), entry.getValue());
            }
        }
        return Arrays.asList(
                "level=" + level + " exp=" + exp + " totalExp=" + totalExperience + " food=" + foodLevel
                        + " saturation=" + saturation + " exhaustion=" + exhaustion + " fire=" + fireTicks
                        + " fall=" + fallDistance + " air=" + remainingAir,
                "gamemode=" + gameMode,
                "items=" + inventory.items,
                "enderchest=" + enderChest.items,
                "effects=" + effects,
                "data=" + dataKeys,
                "recipes=" + recipes,
                "stats=" + nonZero,
                "advancements=" + (criteria.isEmpty() ? "[]" : "[" + ConsoleServer.ADVANCEMENT.getKey() + " " + criteria + "]"));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public void sendMessage(String message) {
        // a player who has left gets nothing, as on a server
        if (host.getPlayerExact(name) == this) {
            host.print("[to " + name + "] ", message);
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        // Any permission is granted exactly when the host counts this name as an operator, whereas
        // Bukkit also applies permission defaults and attachments, so a non-op can hold
        // permissions there.
        return host.isOp(name);
    }

    @Override
    public void kickPlayer(String message) {
        host.print("[kick " + name + "] ", message);
        host.remove(this);
    }

    @Override
    public Location getLocation() {
        // Always the fixed point 0, 64, 0 in the host world, whereas Bukkit returns where the
        // player actually stands.
        return new Location(host.world, 0, 64, 0);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        if (host.getPlayerExact(name) == this) {
            host.print("[sound " + name + "] ", sound.name() + " " + volume + " " + pitch);
        }
    }

    @Override
    public void closeInventory() {
        // no inventory view is ever open here
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Items getEnderChest() {
        return enderChest;
    }

    @Override
    public void setExp(float exp) {
        this.exp = exp;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public void setTotalExperience(int exp) {
        this.totalExperience = exp;
    }

    @Override
    public void setFoodLevel(int value) {
        this.foodLevel = value;
    }

    @Override
    public void setSaturation(float value) {
        this.saturation = value;
    }

    @Override
    public void setExhaustion(float value) {
        this.exhaustion = value;
    }

    @Override
    public void setFireTicks(int ticks) {
        this.fireTicks = ticks;
    }

    @Override
    public void setFallDistance(float distance) {
        this.fallDistance = distance;
    }

    @Override
    public int getMaximumAir() {
        // Fixed at 300 in this stub, whereas Bukkit starts at that value but lets it be changed
        // per entity.
        return 300;
    }

    @Override
    public void setRemainingAir(int ticks) {
        this.remainingAir = ticks;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        this.gameMode = mode;
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<PotionEffect>(effects);
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        for (PotionEffect effect : new ArrayList<PotionEffect>(effects)) {
            if (effect.getType() == type) {
                effects.remove(effect);
            }
        }
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        // Only keys are kept here, never values, and each call wraps the player's key set in a new
        // view, whereas Bukkit's container stores a typed value under each key.
        return new PersistentDataContainer() {
            @Override
            public Set<NamespacedKey> getKeys() {
                return new LinkedHashSet<NamespacedKey>(dataKeys);
            }

            @Override
            public void remove(NamespacedKey key) {
                dataKeys.remove(key);
            }
        };
    }

    @Override
    public AdvancementProgress getAdvancementProgress(final Advancement advancement) {
        // Only the console server's one advancement has criteria here; any other reports none and
        // revokes nothing, whereas Bukkit tracks every advancement.
        final boolean known = advancement.getKey().equals(ConsoleServer.ADVANCEMENT.getKey());
        return new AdvancementProgress() {
            @Override
            public Collection<String> getAwardedCriteria() {
                return known ? new ArrayList<String>(criteria) : new ArrayList<String>();
            }

            @Override
            public boolean revokeCriteria(String criterion) {
                return known && criteria.remove(criterion);
            }
        };
    }

    @Override
    public boolean undiscoverRecipe(NamespacedKey recipe) {
        return recipes.remove(recipe);
    }

    @Override
    public void setStatistic(Statistic statistic, int newValue) {
        if (statistic.getType() != Statistic.Type.UNTYPED) {
            throw new IllegalArgumentException("Must supply additional parameter for this statistic");
        }
        // Unlike Bukkit, which rejects a negative value, any value is stored here, and the two
        // overloads below do the same.
        statistics.put(statistic.name(), newValue);
    }

    @Override
    public void setStatistic(Statistic statistic, Material material, int newValue) {
        // Only BLOCK statistics pass this check, whereas Bukkit's Material overload also takes
        // ITEM statistics.
        if (statistic.getType() != Statistic.Type.BLOCK) {
            throw new IllegalArgumentException("This statistic does not take a Material parameter");
        }
        statistics.put(statistic.name() + ":" + material.name(), newValue);
    }

    @Override
    public void setStatistic(Statistic statistic, EntityType entityType, int newValue) {
        if (statistic.getType() != Statistic.Type.ENTITY) {
            throw new IllegalArgumentException("This statistic does not take an EntityType parameter");
        }
        statistics.put(statistic.name() + ":" + entityType.name(), newValue);
    }

    /** An inventory as a list of "MATERIAL xCOUNT" entries. */
    static final class Items implements PlayerInventory {
        final List<String> items;

        Items(String... items) {
            this.items = new ArrayList<String>(Arrays.asList(items));
        }

        @Override
        public void clear() {
            items.clear();
        }
    }
}
