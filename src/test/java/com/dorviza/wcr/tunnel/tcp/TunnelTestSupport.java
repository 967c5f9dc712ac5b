/*
 * Test helpers for the tunnel tests: a loopback echo server, a wait that polls until a condition
 * holds, and a client round trip. The round trip relies on the echo side stopping at end of input.
 * It half-closes its own side so that transferTo in the echo thread returns, and the echo socket
 * then closes, which ends the client's readAll.
 */
package com.dorviza.wcr.tunnel.tcp;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/*
 * Test helpers: an echo server on 127.0.0.1, port 0, a polling wait and a socket round trip.
 */
public final class TunnelTestSupport {

    /**
     * Each accepted socket gets its own daemon thread, so several round trips can be in flight at
     * once.
     */
    public static final class EchoServer implements AutoCloseable {
        private final ServerSocket server;

        public EchoServer() throws IOException {
            // Port 0 lets the OS pick a free port on the loopback address only, with a backlog of
            // 50; address() reports the chosen port.
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread acceptor = new Thread(() -> {
                // After close(), accept() throws and the exception is swallowed, and then
                // isClosed() is true, so the loop ends.
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        Thread echo = new Thread(() -> echo(socket));
                        echo.setDaemon(true);
                        echo.start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            });
            // Daemon threads keep leftover acceptors and echoes from holding the JVM open after
            // the tests.
            acceptor.setDaemon(true);
            acceptor.start();
        }

        private static void echo(Socket socket) {
            try (Socket s = socket) {
                // Copies until the peer shuts its output; leaving the try block then closes the
                // socket, which is the end of stream the client waits for.
                s.getInputStream().transferTo(s.getOutputStream());
            } catch (IOException e) {
                // the peer went away
            }
        }

        public InetSocketAddress address() {
            return (InetSocketAddress) server.getLocalSocketAddress();
        }

        @Override
        public void close() throws IOException {
            // Only stops accepting; echo connections already open stay open until their peers end
            // them.
            server.close();
        }
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so a condition that becomes true just
            // in time still passes; otherwise the test fails with the given label after 20
            // seconds.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    // sends the text, closes the sending side and returns all that comes back
    public static String roundTrip(InetSocketAddress address, String text) throws IOException {
        try (Socket socket = new Socket(address.getHostString(), address.getPort())) {
            // A read that stalls for 20 seconds throws instead of hanging the test.
            socket.setSoTimeout(20000);
            OutputStream out = socket.getOutputStream();
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Without this half-close the echo never sees end of stream, and readAll would block
            // until the timeout.
            socket.shutdownOutput();
            return readAll(socket.getInputStream());
        }
    }

    public static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream collected = new ByteArrayOutputStream();
        in.transferTo(collected);
        // Reads to end of stream, so it returns only once the peer closes; the bytes are decoded
        // as UTF-8, matching the encoding used in roundTrip.
        return new String(collected.toByteArray(), StandardCharsets.UTF_8);
    }

    private TunnelTestSupport() {
    }
}
