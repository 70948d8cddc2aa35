/*
 * Client mod entry point that routes the server's status packets to two outputs, the HUD overlay
 * and Discord Rich Presence. The constructor loads the config, creates the Discord sender only
 * when it is enabled with a non-blank client id, and registers the packet handler, key binding and
 * HUD layer on the mod bus and itself on the game event bus. The latest status is kept in one
 * field: packets set it, logout clears it, and the tick and render handlers read a local copy of
 * it. The presence is rebuilt on the first packet and then once per rotation interval, cycling
 * through a list of stat lines.
 */
package de.melvelio.nnntracker.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

/**
 * Client-Seite: empfängt die Stats vom Server und zeigt sie im HUD bzw. im
 * Discord-Status an. Trägt keine Stats selbst – alles kommt vom Server.
 */
@Mod(value = NnnTrackerClient.MOD_ID, dist = Dist.CLIENT)
public class NnnTrackerClient {

    public static final String MOD_ID = "nnntracker_client";
    public static final Logger LOGGER = LogUtils.getLogger();

    private final ClientConfig config;
    private final DiscordIpc discord;
    private final KeyMapping toggleHud = new KeyMapping(
            "key.nnntracker.toggle_hud", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_N, "category.nnntracker");

    /**
     * Null before the first packet and again after logout; null hides the HUD and pauses the
     * presence rotation.
     */
    private volatile StatusChannel.Status status;
    /**
     * Epoch milliseconds, reset on login; sent as the presence start timestamp and used for the
     * HUD session clock.
     */
    private long sessionStart = System.currentTimeMillis();
    /**
     * Increases by one per rotation step; buildActivity maps it onto the line list with floorMod,
     * so it never needs resetting.
     */
    private int rotation = 0;
    /**
     * Client ticks since the last presence update.
     */
    private int rotationTicks = 0;

    public NnnTrackerClient(IEventBus modBus) {
        config = ClientConfig.load();
        // discord stays null when disabled, and every later use checks for null.
        discord = config.discordRpc && !config.discordClientId.isBlank()
                ? new DiscordIpc(config.discordClientId) : null;

        StatusChannel.register(modBus, this::onStatus);
        modBus.addListener(this::registerKeys);
        modBus.addListener(this::registerHud);

        NeoForge.EVENT_BUS.register(this);
        LOGGER.info("NNN Tracker (Client) geladen – Discord Rich Presence {}",
                discord != null ? "aktiv" : "aus");
    }

    /** Statuspaket vom Server; beim ersten Paket wird der Discord-Status sofort gesetzt. */
    private void onStatus(StatusChannel.Status s) {
        // Only the first packet after startup or logout pushes the presence at once; later packets
        // just replace status and appear at the next rotation step.
        boolean first = status == null;
        status = s;
        if (first) {
            LOGGER.info("Stats vom NNN-Server empfangen – HUD und Discord werden aktualisiert.");
            // A new session starts the rotation at the first line again.
            rotation = 0;
            rotationTicks = 0;
            if (discord != null) discord.setActivity(buildActivity(s));
        }
    }

    private void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(toggleHud);
    }

    @SubscribeEvent
    public void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        sessionStart = System.currentTimeMillis();
    }

    @SubscribeEvent
    public void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        status = null;
        // Passing null queues a command that clears the presence.
        if (discord != null) discord.setActivity(null);
    }

    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Post event) {
        // Discord-Status im Takt der config durchblättern
        StatusChannel.Status s = status;
        // Ticks are counted only while status is present, at 20 ticks per second; with the default
        // 15 seconds the presence changes every 300 ticks.
        if (s != null && discord != null && ++rotationTicks >= config.discordRotateSeconds * 20) {
            rotationTicks = 0;
            rotation++;
            discord.setActivity(buildActivity(s));
        }

        // consumeClick reports each pending press once, so the loop handles several presses in one
        // tick, and every toggle is saved immediately.
        while (toggleHud.consumeClick()) {
            config.hudEnabled = !config.hudEnabled;
            config.save();
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                mc.player.displayClientMessage(Component.translatable(config.hudEnabled
                        ? "message.nnntracker.hud_on" : "message.nnntracker.hud_off"), true);
            }
        }
    }

    private void registerHud(RegisterGuiLayersEvent event) {
        // The layer is drawn above every vanilla HUD layer; the lambda ignores the delta tracker
        // because the overlay does not animate.
        event.registerAboveAll(
                ResourceLocation.fromNamespaceAndPath(MOD_ID, "stats_hud"),
                (graphics, deltaTracker) -> renderHud(graphics));
    }

    private void renderHud(GuiGraphics graphics) {
        StatusChannel.Status s = status;
        if (s == null || !config.hudEnabled) return;
        StatsHud.render(graphics, s, sessionStart);
    }

    // ---- Discord Rich Presence ----

    /** Ersetzt die Domain der Statistikseite für den Discord-Button. */
    private static String siteUrl(String url) {
        // Swaps one host name for another in the button link only; URLs without it pass through
        // unchanged.
        return url.replace("nnn.longhost.example", "nnn.shorthost.example");
    }

    private JsonObject buildActivity(StatusChannel.Status s) {
        JsonObject activity = new JsonObject();

        // Any phase other than before or running is shown as finished.
        String details = switch (s.phase()) {
            case "before" -> "NNN startet in " + s.daysUntil() + (s.daysUntil() == 1 ? " Tag" : " Tagen");
            case "running" -> "NNN Tag " + s.day() + "/" + s.total() + " \uD83D\uDCAA";
            default -> "NNN geschafft \uD83C\uDFC6";
        };
        activity.addProperty("details", details);

        List<String> lines = rotationLines(s);
        // floorMod keeps the index within the six lines; rotation 7 selects index 1, the
        // blocks-broken line.
        activity.addProperty("state", lines.get(Math.floorMod(rotation, lines.size())));

        JsonObject timestamps = new JsonObject();
        // Epoch milliseconds, from which Discord shows the elapsed session time.
        timestamps.addProperty("start", sessionStart);
        activity.add("timestamps", timestamps);

        // A blank image key leaves out the assets object entirely.
        if (!config.largeImageKey.isBlank()) {
            JsonObject assets = new JsonObject();
            assets.addProperty("large_image", config.largeImageKey);
            assets.addProperty("large_text", "NNN Tracker – No Nut November");
            activity.add("assets", assets);
        }

        // The button is added only when the server's URL starts with http.
        if (s.siteUrl().startsWith("http")) {
            JsonObject button = new JsonObject();
            button.addProperty("label", "Stats ansehen");
            button.addProperty("url", siteUrl(s.siteUrl()));
            JsonArray buttons = new JsonArray();
            buttons.add(button);
            activity.add("buttons", buttons);
        }
        return activity;
    }

    private static List<String> rotationLines(StatusChannel.Status s) {
        // The rotation index selects from this list by position, so inserting a line shifts which
        // one is shown.
        return List.of(
                "\u2620 " + Format.num(s.deaths()) + " Tode",
                "\u26CF " + Format.num(s.blocksBroken()) + " Blöcke abgebaut",
                "\uD83E\uDDF1 " + Format.num(s.blocksPlaced()) + " Blöcke gesetzt",
                "\uD83D\uDC63 " + Format.blocks(s.distanceCm()) + " gelaufen",
                "\u2694 " + Format.num(s.mobKills()) + " Mobs · " + Format.num(s.playerKills()) + " PvP",
                "\u23F1 " + Format.hours(s.playtime()) + " gespielt");
    }
}
