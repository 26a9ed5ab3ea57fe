/*
 * Runs a small WebSocket server on the loopback interface for one client at a time, handing
 * received text and binary messages to a Listener and letting other threads send frames back. A
 * single daemon thread accepts a connection, performs the HTTP upgrade handshake with an optional
 * Origin check, then reads that client's frames until it closes or fails, so a second client waits
 * in the accept backlog meanwhile. Writers share the current output stream under a lock, and
 * disconnect clears the client fields before closing so that senders and the read loop both stop.
 * Listener callbacks run through safeRun, so their exceptions are logged and never end the loop.
 */
package stream.landmark.minecontrol.snapshot;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import stream.landmark.minecontrol.MineControl;
import stream.landmark.minecontrol.StringDecoder;

/**
 * Minimal RFC-6455 WebSocket SERVER.
 *
 * <p>Deliberately tiny: loopback-only, single client at a time, no extensions, no
 * fragmentation beyond what we need to reassemble incoming text/binary frames.
 * One daemon thread accepts clients and reads each client's frames. Blocking IO.
 */
public final class DistortBridge {

    /**
     * Callbacks run on the acceptor thread, except onClose when a failed send from another thread
     * triggers the disconnect.
     */
    public interface Listener {
        /** Fires when a WS client completes the handshake. */
        void onOpen();
        /** Fires on each text message from the client. */
        void onText(String json);
        /** Fires on each binary message from the client. */
        void onBinary(byte[] data);
        /** Fires when the WS connection closes (clean or error). */
        void onClose();
    }

    private static final String EMPTY = "";
    /**
     * Frames longer than this drop the connection before any buffer is allocated.
     */
    private static final int MAX_FRAME_BYTES = 8 * 1024 * 1024; // 8 MiB

    private final int port;
    private final Listener listener;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private volatile ServerSocket serverSocket;
    private volatile Socket client;
    private volatile OutputStream clientOut;
    /**
     * Serialises frame writes from multiple threads so that header and payload bytes of two frames
     * never interleave.
     */
    private final Object writeLock = new Object();
    /** Optional WebSocket-handshake Origin check. Returns false to reject (101 not sent). */
    private final Predicate<String> originFilter;
    /** Log label. */
    private final String label;

    public DistortBridge(int port, Listener listener) {
        // The default constructor applies DistortFeed::isAllowedUrl as the Origin filter.
        this(port, listener, DistortFeed::isAllowedUrl, "AI Distort bridge");
    }

    public DistortBridge(int port, Listener listener, Predicate<String> originFilter, String label) {
        this.port = port;
        this.listener = listener;
        this.originFilter = originFilter;
        this.label = label;
    }

    /** Start listening in a daemon thread. No-op if already running. */
    public void start() {
        // getAndSet makes the check and the claim one step, so two concurrent calls cannot start
        // two acceptor threads.
        if (running.getAndSet(true)) return;
        Thread acceptor = new Thread(this::acceptLoop, "minecontrol-distort-ws");
        // A daemon thread does not keep the JVM alive at shutdown.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Close listener + any connected client. */
    public void stop() {
        running.set(false);
        // Closing the server socket makes a blocked accept throw; with running already false the
        // loop then exits.
        disconnect();
        ServerSocket ss = serverSocket;
        if (ss != null) {
            try { ss.close(); } catch (IOException ignored) {}
        }
    }

    public boolean isConnected() {
        Socket c = client;
        // Checks the current socket is open, not that the peer is still reachable.
        return c != null && c.isConnected() && !c.isClosed();
    }

    // ---- Outbound ----

    /** Send an outbound text frame. No-op if no client is connected. */
    public void sendText(String json) {
        sendFrame((byte) 0x1, json.getBytes(StandardCharsets.UTF_8));
    }

    /** Send an outbound binary frame. No-op if no client is connected. */
    public void sendBinary(byte[] data) {
        sendFrame((byte) 0x2, data);
    }

    private void sendFrame(byte opcode, byte[] payload) {
        // Reads the field once so a concurrent disconnect cannot null it between the check and the
        // writes.
        OutputStream out = clientOut;
        if (out == null) return;
        try {
            synchronized (writeLock) {
                out.write(0x80 | opcode);          // FIN + opcode
                int len = payload.length;
                // Server-to-client frames are sent unmasked, so the second byte is the length
                // alone: 100 bytes is written as 100, 300 as 126 then 0x01 0x2C, and 70000 as 127
                // followed by eight bytes.
                if (len < 126) {
                    out.write(len); // no mask (server → client)
                } else if (len < 65536) {
                    out.write(126);
                    out.write((len >>> 8) & 0xFF);
                    out.write(len & 0xFF);
                } else {
                    out.write(127);
                    // len is an int, so the four high bytes of the 64-bit length are always zero.
                    for (int i = 7; i >= 0; i--) out.write((int) ((long) len >>> (i * 8)) & 0xFF);
                }
                out.write(payload);
                out.flush();
            }
        } catch (IOException e) {
            // Any write failure ends the session; the read loop then stops because client no
            // longer matches its socket.
            disconnect();
        }
    }

    // ---- Inbound loop ----

    private void acceptLoop() {
        // Backlog of 2 and the loopback address; try-with-resources closes the server socket when
        // the loop ends.
        try (ServerSocket ss = new ServerSocket(port, 2, InetAddress.getLoopbackAddress())) {
            serverSocket = ss;
            MineControl.LOGGER.info(StringDecoder.decode(""), label, port);
            while (running.get()) {
                Socket s;
                try {
                    s = ss.accept();
                } catch (IOException e) {
                    // An accept error after stop() ends the loop; otherwise the error is skipped
                    // and accepting continues.
                    if (!running.get()) break;
                    continue;
                }
                disconnect(); // drop any previous client; one session at a time
                try {
                    s.setTcpNoDelay(true);
                    // A 5-second read timeout bounds how long a silent client can stall the
                    // handshake on the single acceptor thread.
                    s.setSoTimeout(5000);
                    if (!handshake(s)) { try { s.close(); } catch (IOException ignored) {} continue; }
                    // Zero means no timeout, so an idle open session is not dropped.
                    s.setSoTimeout(0); // no read timeout once the session is open
                    client = s;
                    clientOut = s.getOutputStream();
                    safeRun(listener::onOpen);
                    // Blocks until this client closes or errors; no other client is accepted
                    // meanwhile.
                    readFrames(s);
                } catch (Exception e) {
                    MineControl.LOGGER.debug("distort ws client error: {}", e.toString());
                } finally {
                    // Only a session that became the current client gets disconnect and onClose; a
                    // rejected handshake just closes its socket.
                    if (client == s) disconnect();
                    else { try { s.close(); } catch (IOException ignored) {} }
                }
            }
        } catch (IOException e) {
            MineControl.LOGGER.warn(StringDecoder.decode(""), label, port, e.toString());
        } finally {
            // Resetting the flag lets start() launch a new acceptor after a bind failure or after
            // stop().
            running.set(false);
        }
    }

    private boolean handshake(Socket s) throws IOException {
        // Bytes the reader buffers beyond the blank header line stay in it and are never seen by
        // readFrames.
        BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
        String requestLine = r.readLine();
        if (requestLine == null || !requestLine.contains("GET")) return false;
        String secKey = null;
        String origin = null;
        String h;
        // Reads headers up to the blank line; names are matched case-insensitively, lines with no
        // name before the colon are skipped, and a repeated header keeps its last value.
        while ((h = r.readLine()) != null && !h.isEmpty()) {
            int colon = h.indexOf(':');
            if (colon <= 0) continue;
            String name = h.substring(0, colon).trim();
            if (name.equalsIgnoreCase("Sec-WebSocket-Key")) secKey = h.substring(colon + 1).trim();
            else if (name.equalsIgnoreCase("Origin")) origin = h.substring(colon + 1).trim();
        }
        if (secKey == null) return false;
        // Reject before the 101 response when an Origin filter is set and the
        // Origin is missing or refused; the caller then closes the socket.
        if (originFilter != null) {
            // With a filter set, a request lacking Origin is refused as well; a null filter skips
            // the check.
            if (origin == null || !originFilter.test(origin)) return false;
        }
        String accept;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest((secKey + EMPTY).getBytes(StandardCharsets.US_ASCII));
            accept = Base64.getEncoder().encodeToString(digest);
        } catch (Exception e) { return false; }
        OutputStream out = s.getOutputStream();
        String resp = "HTTP/1.1 101 Switching Protocols\r\n"
            + "Upgrade: websocket\r\n"
            + "Connection: Upgrade\r\n"
            + "Sec-WebSocket-Accept: " + accept + "\r\n"
            + "\r\n";
        out.write(resp.getBytes(StandardCharsets.US_ASCII));
        out.flush();
        return true;
    }

    private void readFrames(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        ByteArrayOutputStream scratch = null; // accumulates continuation frames
        int continuationOpcode = 0;
        // The client == s check ends reading once disconnect has replaced or cleared the client.
        while (running.get() && client == s) {
            int b0 = in.read();
            if (b0 < 0) break; // EOF
            int b1 = in.read();
            if (b1 < 0) break;
            boolean fin  = (b0 & 0x80) != 0;
            int opcode   = b0 & 0x0F;
            boolean masked = (b1 & 0x80) != 0;
            // The low seven bits give the length directly up to 125; 126 and 127 signal a 16-bit
            // or 64-bit big-endian length in the next bytes.
            long len = b1 & 0x7F;
            if (len == 126) {
                len = (readByte(in) << 8) | readByte(in);
            } else if (len == 127) {
                len = 0;
                for (int i = 0; i < 8; i++) len = (len << 8) | readByte(in);
            }
            if (len > MAX_FRAME_BYTES) break; // refuse oversized frames, drop connection
            byte[] mask = new byte[4];
            if (masked) {
                for (int i = 0; i < 4; i++) mask[i] = (byte) readByte(in);
            }
            // The earlier size check keeps this cast within the 8 MiB limit.
            byte[] payload = new byte[(int) len];
            int off = 0;
            // read may return fewer bytes than asked, so it loops until the payload is full and
            // treats end of stream as an error.
            while (off < payload.length) {
                int n = in.read(payload, off, payload.length - off);
                if (n < 0) throw new IOException("eof mid-frame");
                off += n;
            }
            if (masked) {
                for (int i = 0; i < payload.length; i++) {
                    // Each byte is XORed with mask byte i mod 4, i & 3 standing for i % 4 here.
                    payload[i] ^= mask[i & 3];
                }
            }
            switch (opcode) {
                case 0x0 -> { // continuation
                    // A continuation with no message in progress is dropped.
                    if (scratch == null) break;
                    scratch.write(payload, 0, payload.length);
                    if (fin) {
                        byte[] full = scratch.toByteArray();
                        scratch = null;
                        // The reassembled message is dispatched under the opcode of its first
                        // frame.
                        dispatch(continuationOpcode, full);
                    }
                }
                case 0x1, 0x2 -> {
                    if (fin) dispatch(opcode, payload);
                    else {
                        // A non-final text or binary frame starts a new buffer, replacing any
                        // unfinished message.
                        scratch = new ByteArrayOutputStream();
                        scratch.write(payload, 0, payload.length);
                        continuationOpcode = opcode;
                    }
                }
                case 0x8 -> { // close
                    // Answers with an empty close frame and returns; the caller's finally block
                    // then disconnects.
                    sendFrame((byte) 0x8, new byte[0]);
                    return;
                }
                // The pong echoes the ping's payload.
                case 0x9 -> sendFrame((byte) 0xA, payload); // ping → pong
                case 0xA -> { /* pong; ignore */ }
                default -> { /* unknown opcode; ignore */ }
            }
        }
    }

    private void dispatch(int opcode, byte[] payload) {
        if (opcode == 0x1) {
            String text = new String(payload, StandardCharsets.UTF_8);
            safeRun(() -> listener.onText(text));
        } else {
            // The listener receives the payload array itself.
            byte[] copy = payload;
            safeRun(() -> listener.onBinary(copy));
        }
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new IOException("eof");
        return b;
    }

    private void disconnect() {
        Socket c = client;
        // Fields are cleared before closing so concurrent senders see no client and the read loop
        // stops.
        client = null;
        clientOut = null;
        if (c != null) {
            try { c.close(); } catch (IOException ignored) {}
            // onClose fires only when a client was present; a call with no client does nothing.
            safeRun(listener::onClose);
        }
    }

    private static void safeRun(Runnable r) {
        // Catches Exception but not Error, so a failing listener is logged at debug level and the
        // caller carries on.
        try { r.run(); } catch (Exception e) {
            MineControl.LOGGER.debug("distort ws listener error: {}", e.toString());
        }
    }
}
