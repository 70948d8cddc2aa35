/*
 * Drives the client mod end to end through GameClient. start writes the config file, sends
 * System.out into log and boots the mod; run then feeds text commands (status packets, render,
 * keys, ticks, login, logout) and returns only the output they produced. Discord tests start
 * DiscordApp on a daemon thread first and read back the activities it printed through activity and
 * activities. The tests check HUD text and layout, the N key toggle saved to the config, session
 * timing across login and logout, and the presence lines that are set, rotated and cleared. stop
 * quits the client and restores System.out after each test.
 */
package de.melvelio.nnntracker.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import stubs.DiscordApp;
import stubs.GameClient;

/** Die Jobs der Mod, gestartet und bedient wie vom GameClient. */
class NnnTrackerClientTest {

    /**
     * blocksBroken is above the int range, playtime 3725 s is expected as 1 h 2 min, and
     * distanceCm 25099 as 250 blocks. Other tests derive their variants from this string with
     * replace.
     */
    static final String RUNNING = "status {\"phase\":\"running\",\"day\":3,\"total\":30,\"daysUntil\":0,\"deaths\":1234,"
            + "\"blocksBroken\":5000000000,\"blocksPlaced\":42,\"distanceCm\":25099,\"jumps\":5,\"mobKills\":7,"
            + "\"playerKills\":1,\"playtime\":3725,\"joins\":2,\"siteUrl\":\"https://nnn.longhost.example/s\"}";
    /**
     * Turns Rich Presence off, so tests that only check the HUD need no Discord listening.
     */
    static final String NO_DISCORD = "{\"discordRpc\": false}";

    /**
     * Receives the mod's System.out from start; run reads slices of it by offset.
     */
    final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * Collects what DiscordApp prints; activities parses it.
     */
    final ByteArrayOutputStream discordLog = new ByteArrayOutputStream();
    /**
     * Kept so stop can put System.out back.
     */
    final PrintStream stdout = System.out;
    GameClient client;
    DiscordApp discord;

    /** Schreibt die Config (null: keine Datei) und startet die Mod; ihr Log landet in log. */
    void start(String config) throws Exception {
        if (config == null) Files.deleteIfExists(ClientConfigTest.FILE);
        else Files.writeString(ClientConfigTest.FILE, config);
        // Autoflush makes each line reach log at once, which run and await rely on.
        PrintStream out = new PrintStream(log, true, UTF_8);
        System.setOut(out);
        client = new GameClient(NnnTrackerClient.class.getName(), Path.of("run"), out);
    }

    String run(String... commands) {
        // Offset before the commands, so the returned text leaves out startup and earlier calls.
        int from = log.size();
        for (String command : commands) client.command(command);
        byte[] all = log.toByteArray();
        return new String(all, from, all.length - from, UTF_8);
    }

    void startDiscord() throws Exception {
        discord = new DiscordApp(new PrintStream(discordLog, true, UTF_8));
        // Daemon, so a serve loop still blocked in accept cannot keep the JVM alive.
        Thread thread = new Thread(discord::serve);
        thread.setDaemon(true);
        thread.start();
    }

    static String await(ByteArrayOutputStream stream, String expected) throws InterruptedException {
        // Polls at most 100 times every 50 ms, about 5 s, because the output comes from another
        // thread; the assert then fails showing the collected text.
        for (int i = 0; i < 100 && !stream.toString(UTF_8).contains(expected); i++) Thread.sleep(50);
        String text = stream.toString(UTF_8);
        assertTrue(text.contains(expected), text);
        return text;
    }

    /** Die n-te Zeile, die Discord empfangen hat (ab 1), als JSON. */
    JsonObject activity(int n) throws InterruptedException {
        // Waits up to about 5 s for at least n lines, since DiscordApp prints on its own thread.
        for (int i = 0; i < 100 && activities().size() < n; i++) Thread.sleep(50);
        return JsonParser.parseString(activities().get(n - 1)).getAsJsonObject();
    }

    List<String> activities() {
        // Keeps only DiscordApp's activity lines; a cleared activity becomes the string null, so
        // it still counts in positions and sizes.
        return discordLog.toString(UTF_8).lines().filter(l -> l.startsWith("Aktivität"))
                .map(l -> l.equals("Aktivität gelöscht") ? "null" : l.substring("Aktivität: ".length())).toList();
    }

    @AfterEach
    void stop() throws Exception {
        // Quit comes before restoring System.out, so anything printed while quitting still lands
        // in log.
        if (client != null) client.command("quit");
        System.setOut(stdout);
        if (discord != null) discord.close();
    }

    @Test
    void startCreatesConfigAndRegisters() throws Exception {
        // With no file the config is created with defaults, hence discordRotateSeconds 15.
        start(null);
        assertTrue(log.toString(UTF_8).contains("NNN Tracker (Client) geladen – Discord Rich Presence aktiv"));
        assertTrue(log.toString(UTF_8).contains(
                "1 Taste(n), HUD-Ebenen [nnntracker_client:stats_hud], Kanäle [nnntracker:status]"));
        assertTrue(Files.readString(ClientConfigTest.FILE).contains("\"discordRotateSeconds\": 15"));
    }

    @Test
    void statusReachesHudAndIsReplaced() throws Exception {
        start(NO_DISCORD);
        // No status received yet, so a render draws nothing.
        assertEquals("", run("render"));
        String hud = run(RUNNING, "render");
        assertTrue(hud.contains("Stats vom NNN-Server empfangen"), hud);
        assertTrue(hud.contains("fill 4,4-"), hud);
        // Rows are 10 pixels apart from y 8: title at 8, deaths at 18, distance at 38, time at 58.
        assertTrue(hud.contains("text 8,8 #FFF5B43C NNN Tag 3/30"), hud);
        assertTrue(hud.contains("text 8,18 #FFECE8F2 ☠ 1.234 Tode"), hud);
        assertTrue(hud.contains("⛏ 5.000.000.000 abgebaut · 42 gesetzt"), hud);
        assertTrue(hud.contains("text 8,38 #FFECE8F2 ➜ 250 Blöcke gelaufen"), hud);
        assertTrue(hud.contains("⚔ 7 Mobs · 1 PvP"), hud);
        // Session 0:00 because the status arrives right after start.
        assertTrue(hud.contains("text 8,58 #FFECE8F2 ⏱ 1 h 2 min gesamt · Session 0:00"), hud);

        hud = run(RUNNING.replace("\"deaths\":1234", "\"deaths\":7"), "render");
        // The received message is expected only for the first status after start or logout; a
        // later status just replaces the values.
        assertFalse(hud.contains("Stats vom NNN-Server empfangen"), hud);
        assertTrue(hud.contains("☠ 7 Tode"), hud);

        // Cut off after blocksBroken: the status shown stays the last whole one.
        hud = run(RUNNING.substring(0, RUNNING.indexOf(",\"blocksPlaced\"")) + "}", "render");
        assertTrue(hud.contains("Paket verworfen: java.lang.IndexOutOfBoundsException"), hud);
        assertTrue(hud.contains("☠ 7 Tode"), hud);
    }

    @Test
    void hudTitleByPhaseAndHiddenByF1AndF3() throws Exception {
        start(NO_DISCORD);
        // daysUntil 1 gives the singular Tag, and 4 the plural Tagen.
        assertTrue(run(RUNNING.replace("running", "before").replace("\"daysUntil\":0", "\"daysUntil\":1"), "render")
                .contains("#FFF5B43C NNN startet in 1 Tag\n"));
        assertTrue(run(RUNNING.replace("running", "before").replace("\"daysUntil\":0", "\"daysUntil\":4"), "render")
                .contains("#FFF5B43C NNN startet in 4 Tagen\n"));
        assertTrue(run(RUNNING.replace("running", "ended"), "render").contains("#FFF5B43C NNN geschafft!\n"));
        // f1 and f3 act as toggles here: after the second f1 only F3 hides the HUD, and the next
        // f3 brings it back.
        assertFalse(run("f1", "render").contains("text "));
        assertFalse(run("f1", "f3", "render").contains("text "));
        assertTrue(run("f3", "render").contains("text "));
    }

    @Test
    void keyNTogglesAndSavesHud() throws Exception {
        start(NO_DISCORD);
        // login comes first so a player exists for the action-bar message; key N then hides the
        // HUD and saves hudEnabled false.
        String out = run("login", RUNNING, "key N", "render");
        assertTrue(out.contains("[Aktionsleiste] NNN-HUD aus"), out);
        assertFalse(out.contains("text "), out);
        assertTrue(Files.readString(ClientConfigTest.FILE).contains("\"hudEnabled\": false"));
        out = run("key N", "render");
        assertTrue(out.contains("[Aktionsleiste] NNN-HUD an"), out);
        assertTrue(out.contains("text "), out);
        assertTrue(Files.readString(ClientConfigTest.FILE).contains("\"hudEnabled\": true"));
    }

    @Test
    void loginRestartsClockAndLogoutDropsStatus() throws Exception {
        start(NO_DISCORD);
        // Over a second passes before the first status, so the session clock counts from mod start
        // until login restarts it.
        Thread.sleep(1100);
        assertTrue(run(RUNNING, "render").contains("Session 0:01"));
        assertTrue(run("login", "render").contains("Session 0:00"));
        // Logout drops the status, so nothing is drawn and the next status counts as the first
        // again.
        assertEquals("", run("logout", "render"));
        assertTrue(run(RUNNING, "render").contains("Stats vom NNN-Server empfangen"));
    }

    @Test
    void discordPresenceSetRotatedAndCleared() throws Exception {
        startDiscord();
        // Discord listens before the mod starts. A 10 s rotation is 200 ticks at 20 per second.
        start("{\"discordClientId\": \"123\", \"discordRotateSeconds\": 10}");
        // before and after bracket the login, so the presence start time can be checked to come
        // from it.
        long before = System.currentTimeMillis();
        run("login");
        long after = System.currentTimeMillis();
        run(RUNNING);
        JsonObject first = activity(1);
        assertEquals("NNN Tag 3/30 💪", first.get("details").getAsString());
        assertEquals("☠ 1.234 Tode", first.get("state").getAsString());
        long start = first.getAsJsonObject("timestamps").get("start").getAsLong();
        assertTrue(start >= before && start <= after);
        assertEquals("nnn", first.getAsJsonObject("assets").get("large_image").getAsString());
        JsonObject button = first.getAsJsonArray("buttons").get(0).getAsJsonObject();
        assertEquals("Stats ansehen", button.get("label").getAsString());
        assertEquals("https://nnn.shorthost.example/s", button.get("url").getAsString());

        // 200 ticks are one rotation step, to the broken-blocks state.
        run("tick 200");
        assertEquals("⛏ 5.000.000.000 Blöcke abgebaut", activity(2).get("state").getAsString());
        // 1000 more ticks are five steps, giving activity 7, which is expected to show the deaths
        // line again.
        run("tick 1000");
        assertEquals("☠ 1.234 Tode", activity(7).get("state").getAsString());
        run("logout");
        await(discordLog, "Aktivität gelöscht");
        // Seven set activities plus the one cleared on logout.
        assertEquals(8, activities().size());
    }

    @Test
    void discordDetailsByPhaseWithoutImageOrButton() throws Exception {
        startDiscord();
        // An empty largeImageKey must drop assets, and the ftp URL put in by the replaced status
        // must get no button.
        start("{\"discordClientId\": \"123\", \"largeImageKey\": \"\"}");
        run(RUNNING.replace("running", "before").replace("\"daysUntil\":0", "\"daysUntil\":5").replace("https", "ftp"));
        JsonObject activity = activity(1);
        assertEquals("NNN startet in 5 Tagen", activity.get("details").getAsString());
        assertFalse(activity.has("assets"));
        assertFalse(activity.has("buttons"));
        // Logout clears the presence as activity 2, and a status after logout sets activity 3.
        run("logout", RUNNING.replace("running", "ended"));
        assertEquals("NNN geschafft 🏆", activity(3).get("details").getAsString());
    }

    @Test
    void discordMissingRefusedOrOff() throws Exception {
        start("{\"discordClientId\": \"123\", \"discordRotateSeconds\": 10}");
        // No Discord is listening yet, so the mod is expected to log that Discord is not running.
        run(RUNNING, "tick 200");
        await(log, "Discord läuft nicht");
        startDiscord();
        run("tick 200");
        // Expects the placed-blocks state, two rotation steps after the status, once Discord is
        // up.
        await(discordLog, "🧱 42 Blöcke gesetzt");
        String out = log.toString(UTF_8);
        // Equal first and last index means the not-running message was logged only once.
        assertEquals(out.indexOf("Discord läuft nicht"), out.lastIndexOf("Discord läuft nicht"));
        client.command("quit");
        // The stand-in serves one connection at a time, and the quit client's is still open.
        discord.close();
        startDiscord();

        // The default client ID is not all digits, so DiscordApp refuses the handshake, yet the
        // HUD must still render.
        start(null);
        run(RUNNING);
        await(discordLog, "Handshake abgelehnt, unbekannte Anwendung: YOUR_DISCORD_CLIENT_ID");
        assertTrue(run("render").contains("NNN Tag 3/30"));
        client.command("quit");

        start("{\"discordRpc\": false, \"discordClientId\": \"123\"}");
        client.command("quit");
        start("{\"discordClientId\": \" \"}");
        String text = log.toString(UTF_8);
        // log holds every start of this test. split with limit -1 counts the occurrences: one for
        // discordRpc false and one for a blank client ID.
        assertEquals(2, text.split("Discord Rich Presence aus", -1).length - 1, text);
    }
}
