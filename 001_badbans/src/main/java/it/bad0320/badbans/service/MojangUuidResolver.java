package it.bad0320.badbans.service;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.UUID;

/**
 * Looks a player name up in the Mojang profile API. Every failure gives Optional.empty(): blank
 * input, non-200 status, empty body, missing fields, timeout or a network error. Connecting is
 * capped at 3 seconds and the whole request at 4.
 */
public final class MojangUuidResolver {
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(3))
            .build();

    public Optional<ResolvedProfile> resolve(String name) {
        if (name == null || name.isBlank()) {
            return Optional.empty();
        }
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .GET()
                    .uri(URI.create("https://api.mojang.com/users/profiles/minecraft/" + name))
                    .timeout(Duration.ofSeconds(4))
                    .header("User-Agent", "BadBans/1.0.0")
                    .build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200 || response.body() == null || response.body().isBlank()) {
                return Optional.empty();
            }
            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            String id = json.get("id").getAsString();
            String profileName = json.get("name").getAsString();
            return Optional.of(new ResolvedProfile(parseUuid(id), profileName));
        } catch (Exception exception) {
            return Optional.empty();
        }
    }

    /**
     * Adds dashes to the 32-digit hex form the API returns; a dashed value is parsed unchanged.
     */
    private static UUID parseUuid(String raw) {
        String normalized = raw.replaceFirst(
                "([0-9a-fA-F]{8})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]{12})",
                "$1-$2-$3-$4-$5"
        );
        return UUID.fromString(normalized);
    }

    public record ResolvedProfile(UUID uuid, String name) {
    }
}
