/*
 * Holds the client settings as public fields that Gson maps to and from a pretty-printed JSON file
 * in the loader's config directory. load starts from the field defaults, replaces them with the
 * parsed file when one exists, clamps the rotation interval and writes the result back, so a fresh
 * install gets a complete file. A read or parse failure leaves the defaults in place and is only
 * logged.
 */
package de.melvelio.nnntracker.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Client-Einstellungen unter config/nnntracker-client.json.
 */
public class ClientConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve("nnntracker-client.json");

    public boolean discordRpc = true;
    /** Discord-Anwendungs-ID für Rich Presence. */
    public String discordClientId = "YOUR_DISCORD_CLIENT_ID";
    /** Name des Große-Bilder-Assets im Portal (leer = keins). */
    public String largeImageKey = "nnn";
    /** Rotations-Intervall des Discord-Status in Sekunden (mindestens 10). */
    public int discordRotateSeconds = 15;
    /** HUD an/aus; per Taste umschaltbar. */
    public boolean hudEnabled = true;

    public static ClientConfig load() {
        ClientConfig config = new ClientConfig();
        try {
            if (Files.exists(PATH)) {
                ClientConfig loaded = GSON.fromJson(Files.readString(PATH, StandardCharsets.UTF_8), ClientConfig.class);
                // leere Datei ergibt null – dann Standardwerte behalten
                if (loaded != null) {
                    config = loaded;
                }
            }
            // Clamps before saving, so a stored value of 3 is used and written back as 10; this
            // also bounds how often the client tick pushes presence updates.
            config.discordRotateSeconds = Math.max(10, config.discordRotateSeconds);
            // Writing back right after loading adds any fields that an older file lacks, with
            // their default values.
            config.save();
        } catch (IOException | RuntimeException e) {
            NnnTrackerClient.LOGGER.error("Konnte {} nicht laden – nutze Standardwerte", PATH, e);
        }
        return config;
    }

    public void save() {
        try {
            // Errors are only logged, so the HUD toggle keeps working with the value in memory
            // even when the file cannot be written.
            Files.writeString(PATH, GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (IOException e) {
            NnnTrackerClient.LOGGER.error("Konnte {} nicht speichern", PATH, e);
        }
    }
}
