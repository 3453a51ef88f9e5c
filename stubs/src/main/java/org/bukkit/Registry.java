/* Stand-in for the Bukkit/Paper server API, not the real one: only what the BadBans parts call. */
package org.bukkit;

import java.util.Arrays;
import java.util.stream.Stream;

public interface Registry<T extends Keyed> {
    Registry<Sound> SOUNDS = new Registry<Sound>() {
        @Override
        public Sound get(NamespacedKey key) {
            return stream().filter(s -> s.getKey().equals(key)).findFirst().orElse(null);
        }

        @Override
        public Stream<Sound> stream() {
            return Arrays.stream(Sound.values());
        }
    };

    T get(NamespacedKey key);

    Stream<T> stream();

    default NamespacedKey getKey(T value) {
        return value.getKey();
    }
}
