/*
 * Checks how ClientConfig.load treats its JSON file in the config folder. A missing file is
 * written with defaults, and a file with only some keys is completed and rewritten with an
 * out-of-range value corrected. An empty or unparsable file yields defaults.
 */
package de.melvelio.nnntracker.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

class ClientConfigTest {

    /**
     * NnnTrackerClientTest writes this same path to set the config before each mod start.
     */
    static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("nnntracker-client.json");

    @Test
    void missingFileIsCreatedAndOlderFileCompleted() throws Exception {
        // Deleting first makes load take the missing-file path.
        Files.deleteIfExists(FILE);
        ClientConfig.load();
        JsonObject saved = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
        assertEquals("YOUR_DISCORD_CLIENT_ID", saved.get("discordClientId").getAsString());
        assertEquals(15, saved.get("discordRotateSeconds").getAsInt());

        // Keys absent here must be filled from defaults when saved, while hudEnabled false must
        // keep its value.
        Files.writeString(FILE, "{\"discordRotateSeconds\": 3, \"hudEnabled\": false}");
        ClientConfig config = ClientConfig.load();
        // 3 is expected back as 10, both in the loaded object and in the rewritten file.
        assertEquals(10, config.discordRotateSeconds);
        saved = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
        assertEquals(10, saved.get("discordRotateSeconds").getAsInt());
        assertFalse(saved.get("hudEnabled").getAsBoolean());
        assertEquals("nnn", saved.get("largeImageKey").getAsString());
    }

    @Test
    void emptyOrMalformedFileGivesDefaults() throws Exception {
        // An empty file gives the default interval of 15.
        Files.writeString(FILE, "");
        assertEquals(15, ClientConfig.load().discordRotateSeconds);

        Files.writeString(FILE, "{\"hudEnabled\": fal");
        ClientConfig config = ClientConfig.load();
        assertTrue(config.hudEnabled);
        assertEquals(15, config.discordRotateSeconds);
        // The broken text stays as it was and is not overwritten with defaults.
        assertEquals("{\"hudEnabled\": fal", Files.readString(FILE));
    }
}
