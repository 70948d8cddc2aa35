/*
 * Sends Discord Rich Presence updates over Discord's local IPC channel, speaking its framed
 * protocol directly. Each setActivity call is queued on one daemon thread that owns the transport
 * and all mutable fields. That thread connects lazily, performs the handshake, sends a
 * SET_ACTIVITY command and blocks until the reply arrives, answering pings while it waits. Any I/O
 * or runtime error drops the connection, and the next call reconnects from scratch. Transport
 * hides whether the channel is a Windows named pipe or a Unix domain socket.
 */
package de.melvelio.nnntracker.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Discord Rich Presence über die lokale IPC-Schnittstelle – ohne Fremdbibliothek.
 *
 * <p>Verbindet sich mit {@code \\.\pipe\discord-ipc-0..9} (Windows) bzw. dem
 * Unix-Domain-Socket {@code discord-ipc-0..9} (Linux/macOS). Ohne laufendes
 * Discord schlägt das Verbinden einfach fehl – das wird nicht als Fehler geführt.
 */
public class DiscordIpc {

    /**
     * Opcodes written as the first little-endian int of each frame header.
     */
    private static final int OP_HANDSHAKE = 0;
    private static final int OP_FRAME = 1;
    private static final int OP_CLOSE = 2;
    private static final int OP_PING = 3;
    private static final int OP_PONG = 4;

    private final String clientId;
    /**
     * A single thread serialises all IPC traffic, so one request and its reply never interleave
     * with another update; as a daemon it does not keep the process alive on exit.
     */
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "NNN-Discord-RPC");
        t.setDaemon(true);
        return t;
    });
    /**
     * Null while disconnected; only touched from the executor thread.
     */
    private Transport transport;
    /**
     * Limits the "not running" message to one log line per outage; it is reset after a successful
     * handshake.
     */
    private boolean warnedNotRunning = false;
    private boolean loggedFirstActivity = false;

    public DiscordIpc(String clientId) {
        this.clientId = clientId;
    }

    /** Setzt die Rich Presence asynchron; {@code null} löscht sie. */
    public void setActivity(JsonObject activity) {
        thread.execute(() -> {
            try {
                // If Discord is not running, connect leaves transport null and this update is
                // dropped; the next call tries to connect again.
                if (transport == null) connect();
                if (transport == null) return; // Discord läuft nicht
                JsonObject args = new JsonObject();
                // The pid ties the presence to this game process.
                args.addProperty("pid", ProcessHandle.current().pid());
                // A JSON null activity tells Discord to clear the presence, which the logout
                // handler relies on.
                args.add("activity", activity != null ? activity : JsonNull.INSTANCE);
                JsonObject cmd = new JsonObject();
                cmd.addProperty("cmd", "SET_ACTIVITY");
                cmd.add("args", args);
                // A fresh nonce per command; the reply is taken as the next OP_FRAME frame rather
                // than matched against it.
                cmd.addProperty("nonce", UUID.randomUUID().toString());
                send(OP_FRAME, cmd);
                // Blocks this thread until Discord answers, so later queued updates wait behind
                // it.
                JsonObject res = readResponse();
                if (res != null && "ERROR".equals(stringOrNull(res.get("evt")))) {
                    NnnTrackerClient.LOGGER.warn("Discord hat die Aktivität abgelehnt: {}", res.get("data"));
                } else if (activity != null && !loggedFirstActivity) {
                    loggedFirstActivity = true; // einmalig bestätigen, dass es durchgeht
                    NnnTrackerClient.LOGGER.info("Discord-Status gesetzt: {} | {}",
                            stringOrNull(activity.get("details")), stringOrNull(activity.get("state")));
                }
            } catch (IOException | RuntimeException e) {
                // Logged at debug level because a closed Discord client is expected; disconnect
                // clears the transport so the next update reconnects.
                NnnTrackerClient.LOGGER.debug("Discord-RPC-Verbindung verloren: {}", e.getMessage());
                disconnect();
            }
        });
    }

    public void close() {
        // disconnect is queued behind pending updates so it runs on the owning thread; shutdown
        // still lets queued tasks finish but refuses new ones.
        thread.execute(this::disconnect);
        thread.shutdown();
    }

    /**
     * Opens the first reachable channel, sends a version 1 handshake with the client id and reads
     * one frame. Discord answers OP_CLOSE when it rejects the id, which becomes an IOException
     * after the channel is closed; any other reply counts as ready without checking its content.
     */
    private void connect() throws IOException {
        transport = Transport.open();
        if (transport == null) {
            if (!warnedNotRunning)
                NnnTrackerClient.LOGGER.info("Discord läuft nicht – Rich Presence wird später erneut versucht.");
            warnedNotRunning = true;
            return;
        }
        JsonObject hello = new JsonObject();
        hello.addProperty("v", 1);
        hello.addProperty("client_id", clientId);
        send(OP_HANDSHAKE, hello);
        Frame ready = read();
        if (ready.op == OP_CLOSE) {
            String msg = ready.json.toString();
            disconnect();
            throw new IOException("Handshake abgelehnt (falsche Client-ID?): " + msg);
        }
        warnedNotRunning = false;
        NnnTrackerClient.LOGGER.info("Mit Discord verbunden (Rich Presence aktiv).");
    }

    private void disconnect() {
        if (transport != null) {
            try { transport.close(); } catch (IOException ignored) {}
            transport = null;
        }
    }

    /**
     * One decoded frame: its opcode and JSON body.
     */
    private record Frame(int op, JsonObject json) {}

    /**
     * Frame layout is a 4-byte opcode and a 4-byte payload length, both little-endian, followed by
     * the UTF-8 JSON; a 20-byte payload gives a 28-byte buffer.
     */
    private void send(int op, JsonObject json) throws IOException {
        byte[] payload = json.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(op).putInt(payload.length).put(payload);
        transport.write(buf.array());
    }

    private Frame read() throws IOException {
        ByteBuffer header = ByteBuffer.wrap(transport.read(8)).order(ByteOrder.LITTLE_ENDIAN);
        int op = header.getInt();
        int len = header.getInt();
        // Rejects negative lengths and anything above 1 << 20 = 1,048,576 bytes before allocating,
        // so a corrupt header cannot request a huge buffer.
        if (len < 0 || len > 1 << 20) throw new IOException("Ungültige Frame-Länge " + len);
        String body = new String(transport.read(len), StandardCharsets.UTF_8);
        // An empty body yields an empty object; a body that is not a JSON object makes
        // getAsJsonObject throw, which setActivity treats as a lost connection.
        return new Frame(op, body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject());
    }

    /** Liest Frames, bis die Antwort auf einen Befehl ankommt (Pings dazwischen beantwortet). */
    private JsonObject readResponse() throws IOException {
        while (true) {
            Frame f = read();
            switch (f.op) {
                case OP_FRAME -> { return f.json; }
                case OP_CLOSE -> throw new IOException("Discord hat die Verbindung geschlossen: " + f.json);
                // A ping is answered with a pong echoing its body, and the loop keeps waiting for
                // the real reply.
                case OP_PING -> send(OP_PONG, f.json);
                default -> { } // unbekannten Frame überspringen
            }
        }
    }

    private static String stringOrNull(JsonElement e) {
        // Returns null for absent or JSON-null values instead of letting getAsString throw on
        // them.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** Vollduplex-Kanal – Named Pipe (Windows) oder Unix-Socket (Linux/macOS). */
    private interface Transport extends Closeable {
        void write(byte[] data) throws IOException;
        byte[] read(int len) throws IOException;

        /**
         * Tries discord-ipc-0 through discord-ipc-9 in order and returns the first channel that
         * opens: on Windows the named pipe, opened as a read-write file; elsewhere a Unix socket
         * found in one of the candidate directories. Returns null when none is reachable.
         */
        static Transport open() {
            String os = System.getProperty("os.name", "").toLowerCase();
            boolean windows = os.contains("win");
            for (int i = 0; i < 10; i++) {
                try {
                    if (windows) {
                        return new PipeTransport(new RandomAccessFile("\\\\.\\pipe\\discord-ipc-" + i, "rw"));
                    }
                    // Linux/macOS: mögliche Ablageorte von discord-ipc-N (klassisch,
                    // Flatpak oder Snap) der Reihe nach probieren.
                    for (Path dir : unixDirs()) {
                        Path sock = dir.resolve("discord-ipc-" + i);
                        // Absent socket files are skipped quietly; an existing file that refuses
                        // the connection throws, which abandons the remaining directories for this
                        // index and moves on to the next one.
                        if (!Files.exists(sock)) continue;
                        SocketChannel ch = SocketChannel.open(StandardProtocolFamily.UNIX);
                        ch.connect(UnixDomainSocketAddress.of(sock));
                        return new SocketTransport(ch);
                    }
                } catch (IOException ignored) { /* Discord läuft (noch) nicht */ }
            }
            return null;
        }

        /**
         * Candidate directories are every set base from the environment plus /tmp, each taken as
         * is, with the Flatpak subpath and with the Snap subpath; with only XDG_RUNTIME_DIR set
         * that gives 2 bases × 3 = 6 directories.
         */
        private static List<Path> unixDirs() {
            List<Path> bases = new ArrayList<>();
            for (String env : new String[]{"XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP"}) {
                String v = System.getenv(env);
                if (v != null && !v.isBlank()) bases.add(Path.of(v));
            }
            bases.add(Path.of("/tmp")); // Fallback
            List<Path> dirs = new ArrayList<>();
            for (Path b : bases) {
                dirs.add(b);                                   // klassisch, ohne Sandbox
                dirs.add(b.resolve("app/com.discordapp.Discord")); // Flatpak
                dirs.add(b.resolve("snap.discord"));           // Snap
            }
            return dirs;
        }
    }

    private record PipeTransport(RandomAccessFile file) implements Transport {
        @Override public void write(byte[] data) throws IOException { file.write(data); }
        /**
         * readFully blocks until exactly len bytes arrive, or throws EOFException when the pipe
         * ends first.
         */
        @Override public byte[] read(int len) throws IOException {
            byte[] out = new byte[len];
            file.readFully(out);
            return out;
        }
        @Override public void close() throws IOException { file.close(); }
    }

    private record SocketTransport(SocketChannel ch) implements Transport {
        @Override public void write(byte[] data) throws IOException {
            ByteBuffer buf = ByteBuffer.wrap(data);
            while (buf.hasRemaining()) ch.write(buf);
        }
        @Override public byte[] read(int len) throws IOException {
            ByteBuffer buf = ByteBuffer.allocate(len);
            // A socket read may return fewer bytes than requested, so it loops; -1 means Discord
            // closed the socket.
            while (buf.hasRemaining()) {
                if (ch.read(buf) < 0) throw new EOFException();
            }
            return buf.array();
        }
        @Override public void close() throws IOException { ch.close(); }
    }
}
