// Stand-in für den Host (Minecraft-Client mit NeoForge) und den Tracker-Server: lädt die Mod wie
// NeoForge und spielt Befehle von der Standardeingabe durch. Kein Rendering, kein echtes Netzwerk.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.regex.Pattern;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Startet eine Client-Mod und liest Befehle, einen je Zeile: login, logout, status {json},
 * tick N, key N, render, f1, f3, quit.
 */
public final class GameClient {

    private static final ResourceLocation STATUS_CHANNEL = ResourceLocation.fromNamespaceAndPath("nnntracker", "status");
    /** Was der Tracker-Server schreibt, in Reihenfolge und Breite. */
    private static final String[] STATUS_FIELDS = {
            "phase:utf", "day:int", "total:int", "daysUntil:int", "deaths:int", "blocksBroken:long",
            "blocksPlaced:long", "distanceCm:long", "jumps:int", "mobKills:int", "playerKills:int",
            "playtime:long", "joins:int", "siteUrl:utf"};

    private final PrintStream out;
    private final Minecraft mc = new Minecraft();
    private final Object mod;
    private final RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
    private final RegisterGuiLayersEvent layers = new RegisterGuiLayersEvent();
    private final RegisterPayloadHandlersEvent payloads = new RegisterPayloadHandlersEvent();

    public GameClient(String modClass, Path gameDir, PrintStream out) throws ReflectiveOperationException, IOException {
        this.out = out;
        FMLPaths.setGameDir(gameDir);
        Class<?> cls = Class.forName(modClass);
        Mod annotation = cls.getAnnotation(Mod.class);
        if (annotation == null || !List.of(annotation.dist()).contains(Dist.CLIENT))
            throw new IllegalArgumentException(modClass + " ist keine @Mod für den Client");
        String modId = annotation.value();
        String toml = resource(cls, "META-INF/neoforge.mods.toml");
        if (toml == null || !Pattern.compile("modId\\s*=\\s*\"" + Pattern.quote(modId) + "\"").matcher(toml).find())
            throw new IllegalArgumentException("modId " + modId + " steht nicht in META-INF/neoforge.mods.toml");
        String lang = resource(cls, "assets/" + modId + "/lang/en_us.json");
        if (lang != null) {
            JsonParser.parseString(lang).getAsJsonObject().entrySet()
                    .forEach(e -> Component.LANGUAGE.put(e.getKey(), e.getValue().getAsString()));
        }

        IEventBus modBus = BusBuilder.builder().build();
        // Only a constructor taking a single IEventBus is looked up here, whereas NeoForge also
        // accepts mod constructors that take the mod bus, a ModContainer and a Dist in any
        // combination.
        mod = cls.getConstructor(IEventBus.class).newInstance(modBus);
        // The three registration events are posted once each, straight after the constructor.
        // NeoForge instead fires them from its own later loading stages.
        modBus.post(keys);
        modBus.post(layers);
        modBus.post(payloads);
        out.println("Mod " + modId + " geladen: " + keys.mappings.size() + " Taste(n), HUD-Ebenen " + layers.layers.keySet()
                + ", Kanäle " + payloads.channels.keySet());
    }

    private static String resource(Class<?> cls, String path) throws IOException {
        try (InputStream in = cls.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public void command(String line) {
        String[] parts = line.trim().split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "login" -> {
                mc.player = new LocalPlayer(out);
                NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
            }
            case "logout" -> {
                NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
                mc.player = null;
            }
            case "status" -> sendStatus(JsonParser.parseString(arg).getAsJsonObject());
            case "tick" -> tick(Integer.parseInt(arg));
            case "key" -> {
                // GLFW's codes for letters and digits are their ASCII codes. The press is seen in
                // the next tick.
                int code = arg.length() == 1 ? Character.toUpperCase(arg.charAt(0)) : -1;
                boolean bound = false;
                for (KeyMapping key : keys.mappings) bound |= key.press(code);
                if (!bound) out.println("Taste " + arg + " ist nicht belegt");
                tick(1);
            }
            case "render" -> {
                GuiGraphics graphics = new GuiGraphics(out);
                layers.layers.values().forEach(layer -> layer.render(graphics, DeltaTracker.ZERO));
            }
            case "f1" -> {
                mc.options.hideGui = !mc.options.hideGui;
                out.println("GUI versteckt: " + mc.options.hideGui);
            }
            case "f3" -> {
                mc.getDebugOverlay().shown = !mc.getDebugOverlay().shown;
                out.println("Debug-Bildschirm: " + mc.getDebugOverlay().shown);
            }
            // The game closes, so the mod no longer hears the game bus.
            case "quit" -> NeoForge.EVENT_BUS.unregister(mod);
            case "" -> { }
            default -> out.println("Unbekannter Befehl: " + parts[0]);
        }
    }

    private void tick(int count) {
        // Each tick posts only ClientTickEvent.Post, whereas NeoForge posts ClientTickEvent.Pre
        // before Post on every client tick.
        for (int i = 0; i < count; i++) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Der Teil des Tracker-Servers; ein fehlendes Feld beendet das Paket dort (abgeschnittenes Paket). */
    private void sendStatus(JsonObject json) {
        ByteBuf fields = Unpooled.buffer();
        FriendlyByteBuf buf = new FriendlyByteBuf(fields);
        for (String field : STATUS_FIELDS) {
            String[] nameAndType = field.split(":");
            JsonElement value = json.get(nameAndType[0]);
            if (value == null) break;
            switch (nameAndType[1]) {
                case "utf" -> buf.writeUtf(value.getAsString());
                case "int" -> buf.writeVarInt(value.getAsInt());
                default -> buf.writeVarLong(value.getAsLong());
            }
        }
        PayloadRegistrar.Channel<?> channel = payloads.channels.get(STATUS_CHANNEL);
        if (channel == null) {
            out.println("Kein Handler für Kanal " + STATUS_CHANNEL);
            return;
        }
        ByteBuf packet = Unpooled.buffer();
        ByteBufCodecs.BYTE_ARRAY.encode(packet, ByteBufUtil.getBytes(fields));
        deliver(channel, packet);
    }

    private <T> void deliver(PayloadRegistrar.Channel<T> channel, ByteBuf packet) {
        List<Runnable> work = new ArrayList<>();
        try {
            // Decoding and the handler run on a network thread; the work they queue runs afterwards
            // on this, the client thread.
            CompletableFuture.runAsync(() -> channel.handler().handle(channel.codec().decode(packet), work::add)).join();
        } catch (CompletionException e) {
            out.println("Paket verworfen: " + e.getCause());
            return;
        }
        work.forEach(Runnable::run);
    }

    /** Argumente: Mod-Klasse, dann der Spielordner (Standard run/). */
    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        System.setOut(out);
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        GameClient client = new GameClient(args[0], Path.of(args.length > 1 ? args[1] : "run"), out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line = "";
        while (!line.trim().equals("quit") && (line = in.readLine()) != null) {
            out.println("> " + line);
            try {
                client.command(line);
            } catch (RuntimeException e) {
                out.println("Befehl fehlgeschlagen: " + e);
            }
        }
        if (line == null) client.command("quit");
    }
}
