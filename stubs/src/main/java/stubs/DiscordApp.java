// Stand-in für Discord: nur dessen lokale IPC-Schnittstelle (Unix-Socket discord-ipc-0), die
// empfangene Aktivitäten ausgibt, statt sie anzuzeigen.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Bedient eine Verbindung nach der anderen, bis es beendet wird. */
public final class DiscordApp implements Closeable {

    private static final int OP_HANDSHAKE = 0;
    private static final int OP_FRAME = 1;
    private static final int OP_CLOSE = 2;
    private static final int OP_PING = 3;
    private static final int OP_PONG = 4;

    private final PrintStream out;
    private final ServerSocketChannel server;

    public DiscordApp(PrintStream out) throws IOException {
        this.out = out;
        // Only discord-ipc-0 is bound; Discord moves on to discord-ipc-1 to -9 when that one is
        // taken.
        Path socket = Files.createDirectories(socketDir()).resolve("discord-ipc-0");
        // A socket file left by an earlier run would block the bind.
        Files.deleteIfExists(socket);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        out.println("Discord (Stand-in) wartet auf " + socket);
    }

    /** Der erste Ordner, den der Client nach discord-ipc-0 durchsucht. */
    private static Path socketDir() {
        for (String env : new String[]{"XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP"}) {
            String v = System.getenv(env);
            if (v != null && !v.isBlank()) return Path.of(v);
        }
        return Path.of("/tmp");
    }

    /**
     * Serves one connection at a time, unlike Discord, which serves several clients at once.
     */
    public void serve() {
        while (server.isOpen()) {
            try (SocketChannel ch = server.accept()) {
                while (answer(ch, read(ch))) { }
            } catch (IOException | RuntimeException e) {
                if (server.isOpen()) out.println("Verbindung beendet: " + e);
            }
        }
    }

    /** Beantwortet einen Frame; false beendet die Verbindung. */
    private boolean answer(SocketChannel ch, Frame frame) throws IOException {
        JsonObject json = frame.json();
        switch (frame.op()) {
            case OP_HANDSHAKE -> {
                String clientId = json.get("client_id").getAsString();
                JsonObject reply = new JsonObject();
                // Any all-digit ID is accepted here, whereas Discord accepts only IDs of
                // registered applications.
                if (!clientId.matches("\\d+")) {
                    out.println("Handshake abgelehnt, unbekannte Anwendung: " + clientId);
                    reply.addProperty("code", 4000);
                    reply.addProperty("message", "Invalid Client ID");
                    write(ch, OP_CLOSE, reply);
                    return false;
                }
                out.println("Handshake von Anwendung " + clientId);
                reply.addProperty("cmd", "DISPATCH");
                reply.addProperty("evt", "READY");
                // The READY reply carries only cmd and evt, whereas Discord also sends data with
                // the user and config.
                write(ch, OP_FRAME, reply);
            }
            case OP_FRAME -> {
                JsonElement activity = json.getAsJsonObject("args").get("activity");
                out.println(activity.isJsonNull() ? "Aktivität gelöscht" : "Aktivität: " + activity);
                JsonObject reply = new JsonObject();
                reply.add("cmd", json.get("cmd"));
                reply.add("data", activity);
                reply.add("nonce", json.get("nonce"));
                write(ch, OP_FRAME, reply);
            }
            case OP_PING -> write(ch, OP_PONG, json);
            default -> { return frame.op() != OP_CLOSE; }
        }
        return true;
    }

    private record Frame(int op, JsonObject json) {}

    /** Op und Länge als Little-Endian-Ints, dann UTF-8-JSON. */
    private static Frame read(SocketChannel ch) throws IOException {
        ByteBuffer header = readFully(ch, 8).order(ByteOrder.LITTLE_ENDIAN);
        int op = header.getInt();
        String body = new String(readFully(ch, header.getInt()).array(), StandardCharsets.UTF_8);
        return new Frame(op, JsonParser.parseString(body).getAsJsonObject());
    }

    private static ByteBuffer readFully(SocketChannel ch, int len) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(len);
        while (buf.hasRemaining()) {
            if (ch.read(buf) < 0) throw new EOFException("Client hat die Verbindung geschlossen");
        }
        return buf.flip();
    }

    private static void write(SocketChannel ch, int op, JsonObject json) throws IOException {
        byte[] payload = json.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(op).putInt(payload.length).put(payload).flip();
        while (buf.hasRemaining()) ch.write(buf);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws IOException {
        new DiscordApp(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8)).serve();
    }
}
