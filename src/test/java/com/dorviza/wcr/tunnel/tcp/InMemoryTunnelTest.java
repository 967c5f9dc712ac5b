/*
 * Pairs a client tunnel with the server tunnel that InMemoryTranportFactory creates in the same
 * manager, with a local echo server as target. The tests check pairing, upstream, downstream and
 * dynamic bindings, smart names, bandwidth figures and closing at connection, binding, tunnel and
 * manager level. setUp gives each test a fresh echo server, manager and operational client;
 * tearDown closes the manager and the echo server.
 */
package com.dorviza.wcr.tunnel.tcp;

import static com.dorviza.wcr.tunnel.tcp.TunnelTestSupport.await;
import static com.dorviza.wcr.tunnel.tcp.TunnelTestSupport.readAll;
import static com.dorviza.wcr.tunnel.tcp.TunnelTestSupport.roundTrip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dorviza.wcr.tunnel.tcp.TunnelTestSupport.EchoServer;
import com.dorviza.wcr.tunnel.tcp.api.Binding;
import com.dorviza.wcr.tunnel.tcp.api.Connection;
import com.dorviza.wcr.tunnel.tcp.api.Tunnel;
import com.dorviza.wcr.tunnel.tcp.api.TunnelManger;
import com.dorviza.wcr.tunnel.tcp.api.TunnelTransport;
import com.dorviza.wcr.tunnel.tcp.impl.TunnelMgrFactory;
import com.dorviza.wcr.tunnel.tcp.impl.mem.InMemoryTranportFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class InMemoryTunnelTest {

    private EchoServer echo;
    private TunnelManger manager;
    private Tunnel client;

    @Before
    public void setUp() throws Exception {
        echo = new EchoServer();
        manager = TunnelMgrFactory.tunnelMananger();
        client = manager.clientTunnel(new InMemoryTranportFactory(manager), "client");
        // Every test starts after the handshake has finished.
        await("tunnel operational", () -> client.status() == Tunnel.TunnelStatus.OPERATIONAL);
    }

    @After
    public void tearDown() throws Exception {
        manager.close();
        echo.close();
    }

    /**
     * Finds the paired server tunnel by its default name; null when it is not (yet) in the
     * manager's list.
     */
    private Tunnel server() {
        for (Tunnel t : manager.tunnels()) {
            if (t.name().equals(InMemoryTranportFactory.DEFAULT_NAME)) {
                return t;
            }
        }
        return null;
    }

    private static Binding operational(Binding binding) throws InterruptedException {
        await("binding operational", () -> binding.status() == Binding.BindingStatus.OPERATIONAL);
        return binding;
    }

    @Test
    public void aReadThatCannotTakeTheDataFailsInsteadOfHanging() throws Exception {
        ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
        try {
            // A bare transport without a client tunnel; the read future must fail with
            // ReadOnlyBufferException rather than never completing.
            TunnelTransport transport = new InMemoryTranportFactory(manager).transport(exec).get(10, TimeUnit.SECONDS);
            // the server tunnel writes its handshake into a buffer that cannot take it
            Future<Integer> read = transport.read(ByteBuffer.allocate(64).asReadOnlyBuffer());
            ExecutionException e = assertThrows(ExecutionException.class, () -> read.get(10, TimeUnit.SECONDS));
            assertTrue(e.getCause() instanceof ReadOnlyBufferException);
        } finally {
            exec.shutdownNow();
        }
    }

    @Test
    public void clientTunnelPairsWithServerTunnel() {
        // Two tunnels: the client and the server tunnel paired with it.
        assertEquals(2, manager.tunnels().size());
        assertTrue(manager.tunnels().contains(client));
        assertEquals("client", client.name());
        assertEquals(Tunnel.TunnelStatus.OPERATIONAL, server().status());
        // A healthy tunnel reports an empty error message.
        assertEquals("", client.errorMessage());
    }

    @Test
    public void upstreamBindingForwardsAndCountsItsConnection() throws Exception {
        Binding binding = operational(client.createUpStreamBinding(echo.address(), null, "echo"));
        assertTrue(binding.isUpstream());
        assertEquals("echo", binding.name());
        // With no listen address given, the binding listens on a loopback address.
        assertTrue(binding.localAddress().getAddress().isLoopbackAddress());
        assertEquals(echo.address(), binding.remoteAddress());

        byte[] data = new byte[1000];
        Arrays.fill(data, (byte) 'x');
        try (Socket socket = new Socket(binding.localAddress().getAddress(), binding.localAddress().getPort())) {
            socket.getOutputStream().write(data);
            // readNBytes blocks until all 1000 echoed bytes are back.
            assertTrue(Arrays.equals(data, socket.getInputStream().readNBytes(data.length)));
            await("connection listed", () -> binding.connections().size() == 1);
            Connection connection = binding.connections().get(0);
            assertEquals(binding, connection.binding());
            // 1000 bytes each way within the 10 s measuring interval: 100 bytes per second
            await("bandwidth figures", () -> connection.toString() != null && connection.getBandWidthUp() == 100
                    && connection.getBandWidthDown() == 100);
        }
        // Closing the socket removes the connection from both the binding and the server's evoked
        // binding.
        await("connection gone", () -> binding.connections().isEmpty());
        // The upstream binding caused one binding on the server tunnel, the first in its list.
        Binding evoked = server().bindings().get(0);
        await("evoked connection gone", () -> evoked.connections().isEmpty());
    }

    @Test
    public void connectionEndsWhenTheTargetCloses() throws Exception {
        // Port 0 picks a free loopback port; the thread accepts one connection and closes it at
        // once, so the target ends the stream.
        try (ServerSocket closing = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread closer = new Thread(() -> {
                try {
                    closing.accept().close();
                } catch (Exception e) {
                    // test ends
                }
            });
            closer.start();
            Binding binding = operational(client.createUpStreamBinding(
                    (InetSocketAddress) closing.getLocalSocketAddress(), null, "closing"));
            try (Socket socket = new Socket(binding.localAddress().getAddress(), binding.localAddress().getPort())) {
                // -1 shows the target's close travelled back through the tunnel and ended the
                // local socket.
                assertEquals(-1, socket.getInputStream().read());
            }
            await("connection gone", () -> binding.connections().isEmpty());
        }
    }

    @Test
    public void downstreamBindingListensOnTheOtherSide() throws Exception {
        // For a downstream binding the given address is the target on this side; the listener is
        // an evoked upstream binding on the server side, whose port is this binding's remote port.
        Binding binding = operational(client.createDownStreamBinding(echo.address(), null, "down"));
        assertFalse(binding.isUpstream());
        assertEquals(echo.address(), binding.localAddress());
        await("evoked binding", () -> server().bindings().size() == 1);
        Binding evoked = operational(server().bindings().get(0));
        assertEquals("down", evoked.name());
        assertTrue(evoked.isUpstream());
        assertEquals(evoked.localAddress().getPort(), binding.remoteAddress().getPort());
        // 200000 characters round trip from the evoked listener through the tunnel to the echo
        // server and back.
        String large = "0123456789".repeat(20000);
        assertEquals(large, roundTrip(evoked.localAddress(), large));
    }

    @Test
    public void dynamicTargetsResolveHostPortAndSmartNames() throws Exception {
        // The target is kept as a host:port string and resolved for each connection;
        // remoteAddressString returns it unchanged.
        Binding byHostPort = operational(client.createDynamicTargetUpStreamBinding(
                "127.0.0.1:" + echo.address().getPort(), "dyn"));
        assertEquals("host port", roundTrip(byHostPort.localAddress(), "host port"));
        assertEquals("127.0.0.1:" + echo.address().getPort(), byHostPort.remoteAddressString());

        Binding named = operational(client.createUpStreamBinding(echo.address(), null, "named"));
        InetSocketAddress namedAddress = named.localAddress();
        // [tunnel:client:named] resolves to the local address of binding "named" on tunnel
        // "client", and resolveSubString replaces it inside text with host:port.
        assertEquals(namedAddress, manager.resolve("[tunnel:client:named]"));
        assertEquals("http://" + namedAddress.getHostString() + ":" + namedAddress.getPort() + "/x",
                manager.resolveSubString("http://[tunnel:client:named]/x"));
        // An unknown binding resolves to null, and text without a smart name comes back unchanged.
        assertNull(manager.resolve("[tunnel:client:unknown]"));
        assertEquals("no smart name", manager.resolveSubString("no smart name"));

        // The target is itself a smart name, so the data cross the tunnel twice: through
        // "chained", then "named", then to the echo server.
        Binding chained = operational(client.createDynamicTargetUpStreamBinding("[tunnel:client:named]", "chained"));
        assertEquals("twice through", roundTrip(chained.localAddress(), "twice through"));
    }

    @Test
    public void closingConnectionBindingTunnelAndManager() throws Exception {
        Binding binding = operational(client.createUpStreamBinding(echo.address(), null, "closing"));
        try (Socket socket = new Socket(binding.localAddress().getAddress(), binding.localAddress().getPort())) {
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            out.write('a');
            assertEquals('a', in.read());
            await("connection listed", () -> binding.connections().size() == 1);
            // Closing the Connection object ends the local socket: the stream reaches its end with
            // no more data.
            binding.connections().get(0).close();
            assertEquals("", readAll(in));
            await("connection gone", () -> binding.connections().isEmpty());
        }

        await("evoked binding", () -> server().bindings().size() == 1);
        // Closing the client binding also removes the evoked binding on the server side and
        // empties the client's list.
        binding.close();
        await("binding closed", () -> binding.status() == Binding.BindingStatus.CLOSED);
        await("evoked binding ended", () -> server().bindings().isEmpty());
        assertTrue(client.bindings().isEmpty());

        Tunnel server = server();
        // Closing the client also closes the paired server tunnel, after which the manager lists
        // none.
        client.close();
        client.closeAwaitHandle().get(20, TimeUnit.SECONDS);
        assertEquals(Tunnel.TunnelStatus.CLOSED, client.status());
        server.closeAwaitHandle().get(20, TimeUnit.SECONDS);
        await("tunnels gone", () -> manager.tunnels().isEmpty());

        manager.close();
        manager.closeAwaitHandle().get(20, TimeUnit.SECONDS);
    }
}
