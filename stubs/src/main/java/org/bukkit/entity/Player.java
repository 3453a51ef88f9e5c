/* Stand-in for the Bukkit/Paper server API, not the real one: only what the BadBans parts call. */
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Extends only CommandSender, unlike Bukkit, where Player is also an Entity and OfflinePlayer, so
 * this stub cannot stand where those types are wanted.
 */
public interface Player extends CommandSender {
    UUID getUniqueId();

    InetSocketAddress getAddress();

    void kickPlayer(String message);

    Location getLocation();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void closeInventory();

    PlayerInventory getInventory();

    Inventory getEnderChest();

    void setExp(float exp);

    void setLevel(int level);

    void setTotalExperience(int exp);

    void setFoodLevel(int value);

    void setSaturation(float value);

    void setExhaustion(float value);

    void setFireTicks(int ticks);

    void setFallDistance(float distance);

    int getMaximumAir();

    void setRemainingAir(int ticks);

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    Collection<PotionEffect> getActivePotionEffects();

    void removePotionEffect(PotionEffectType type);

    PersistentDataContainer getPersistentDataContainer();

    AdvancementProgress getAdvancementProgress(Advancement advancement);

    boolean undiscoverRecipe(NamespacedKey recipe);

    void setStatistic(Statistic statistic, int newValue);

    void setStatistic(Statistic statistic, Material material, int newValue);

    void setStatistic(Statistic statistic, EntityType entityType, int newValue);
}
