/*
 * Checks the limits that policies place on tunnels. A client manager with a chosen
 * DefaultTunnelManagerPolicy runs on the server manager's executor and opens in-memory tunnels
 * with chosen DefaultTunnelSettings. The tests cover tunnels per manager, bindings per tunnel,
 * unique upstream names, bindings the other side refuses, a taken listen address, connections per
 * binding and a mux buffer minimum that cannot be met. clientManager is set only by tests that
 * need it, so tearDown closes it only when present.
 */
package com.dorviza.wcr.tunnel.tcp;

import static com.dorviza.wcr.tunnel.tcp.TunnelTestSupport.await;
import static com.dorviza.wcr.tunnel.tcp.TunnelTestSupport.roundTrip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dorviza.wcr.tunnel.tcp.TunnelTestSupport.EchoServer;
import com.dorviza.wcr.tunnel.tcp.api.Binding;
import com.dorviza.wcr.tunnel.tcp.api.Tunnel;
import com.dorviza.wcr.tunnel.tcp.api.TunnelException;
import com.dorviza.wcr.tunnel.tcp.api.TunnelManger;
import com.dorviza.wcr.tunnel.tcp.impl.DefaultTunnelManagerPolicy;
import com.dorviza.wcr.tunnel.tcp.impl.DefaultTunnelPolicy;
import com.dorviza.wcr.tunnel.tcp.impl.DefaultTunnelSettings;
import com.dorviza.wcr.tunnel.tcp.impl.TunnelMgrFactory;
import com.dorviza.wcr.tunnel.tcp.impl.mem.InMemoryTranportFactory;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TunnelPolicyTest {

    private EchoServer echo;
    private TunnelManger serverManager;
    private TunnelManger clientManager;

    @Before
    public void setUp() throws Exception {
        echo = new EchoServer();
        serverManager = TunnelMgrFactory.tunnelMananger();
    }

    @After
    public void tearDown() throws Exception {
        if (clientManager != null) {
            clientManager.close();
        }
        serverManager.close();
        echo.close();
    }

    private Tunnel operationalClient(DefaultTunnelManagerPolicy managerPolicy, DefaultTunnelSettings settings,
            InMemoryTranportFactory transport) throws Exception {
        // The client manager shares the server manager's executor, so both sides run on the same
        // threads.
        clientManager = TunnelMgrFactory.tunnelMananger(serverManager.exec(), managerPolicy);
        Tunnel client = clientManager.clientTunnel(transport, settings);
        await("tunnel operational", () -> client.status() == Tunnel.TunnelStatus.OPERATIONAL);
        return client;
    }

    private static Binding failed(Binding binding) throws InterruptedException {
        await("binding failed", () -> binding.status() == Binding.BindingStatus.FAILED);
        return binding;
    }

    @Test
    public void managerLimitsTunnels() throws Exception {
        // As the refusal message below shows, this policy allows a single tunnel, and the first
        // one already uses it.
        operationalClient(new DefaultTunnelManagerPolicy(1, 10, 10), new DefaultTunnelSettings("first"),
                new InMemoryTranportFactory(serverManager));
        TunnelException refused = assertThrows(TunnelException.class,
                () -> clientManager.clientTunnel(new InMemoryTranportFactory(serverManager), "second"));
        // The refusal is wrapped: the limit text is on the cause of the TunnelException.
        assertTrue(refused.getCause().getMessage().contains("not more than 1 tunnels allowed"));
    }

    @Test
    public void bindingsAreLimitedAndUpstreamNamesUnique() throws Exception {
        // As the other tests show, DefaultTunnelPolicy's first value limits bindings and the
        // second limits connections per binding; here two bindings are allowed.
        Tunnel client = operationalClient(new DefaultTunnelManagerPolicy(10, 3, 10),
                new DefaultTunnelSettings("limited", new DefaultTunnelPolicy(2, 10)),
                new InMemoryTranportFactory(serverManager));
        client.createUpStreamBinding(echo.address(), null, "same");
        // A duplicate upstream name is refused at once by an exception, not by a FAILED status,
        // and the refused binding does not count.
        assertThrows(TunnelException.class, () -> client.createUpStreamBinding(echo.address(), null, "same"));
        // the name rule holds for upstream bindings only
        client.createDownStreamBinding(echo.address(), null, "same");
        // The upstream and downstream bindings named "same" use both allowed bindings, so a third
        // is refused.
        assertThrows(TunnelException.class, () -> client.createUpStreamBinding(echo.address(), null, "third"));
    }

    @Test
    public void bindingRefusedByTheOtherSideFails() throws Exception {
        Tunnel client = operationalClient(new DefaultTunnelManagerPolicy(),
                new DefaultTunnelSettings("client"), new InMemoryTranportFactory(serverManager,
                        new DefaultTunnelSettings("strict", new DefaultTunnelPolicy(0, 10))));
        Binding binding = failed(client.createUpStreamBinding(echo.address(), null, "refused"));
        assertEquals("not more than 0 bindings allowed", binding.errorMessage());
    }

    @Test
    public void bindingFailsWhenItsListenAddressIsTaken() throws Exception {
        Tunnel client = operationalClient(new DefaultTunnelManagerPolicy(), new DefaultTunnelSettings("client"),
                new InMemoryTranportFactory(serverManager));
        // Holding this port keeps both bindings from listening: the upstream one listens here, the
        // downstream one through the server side in the same process.
        try (ServerSocket taken = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            InetSocketAddress address = (InetSocketAddress) taken.getLocalSocketAddress();
            Binding here = failed(client.createUpStreamBinding(echo.address(), address, "here"));
            assertTrue(here.errorMessage().startsWith("failed to listen on"));
            Binding there = failed(client.createDownStreamBinding(echo.address(), address, "there"));
            assertTrue(there.errorMessage().startsWith("failed to listen on"));
        }
    }

    @Test
    public void connectionOverTheLimitIsClosed() throws Exception {
        // One connection per binding.
        Tunnel client = operationalClient(new DefaultTunnelManagerPolicy(),
                new DefaultTunnelSettings("client", new DefaultTunnelPolicy(10, 1)),
                new InMemoryTranportFactory(serverManager));
        Binding binding = client.createUpStreamBinding(echo.address(), null, "one");
        await("binding operational", () -> binding.status() == Binding.BindingStatus.OPERATIONAL);
        InetSocketAddress local = binding.localAddress();
        try (Socket first = new Socket(local.getAddress(), local.getPort())) {
            first.getOutputStream().write('a');
            assertEquals('a', first.getInputStream().read());
            await("first connection counted", () -> binding.connections().size() == 1);
            try (Socket second = new Socket(local.getAddress(), local.getPort())) {
                // The 20 s timeout turns a hang into a test failure; -1 shows the second
                // connection was closed.
                second.setSoTimeout(20000);
                assertEquals(-1, second.getInputStream().read());
            }
        }
        await("connection gone", () -> binding.connections().isEmpty());
        // Once the first connection is gone a new one is served again, so the limit counts open
        // connections.
        assertEquals("again", roundTrip(local, "again"));
    }

    @Test
    public void muxSizeBelowTheMinimumEndsTheTunnelInstance() throws Exception {
        // A minimum of twice the buffer size can never be met, so the tunnel ends DISCONNECTED
        // with the refusal in its error message.
        DefaultTunnelSettings demanding = new DefaultTunnelSettings("demanding") {
            @Override
            public int muxBufferMinSize() {
                return 2 * muxBufferSize();
            }
        };
        // A manager with its own defaults here, not one sharing the server manager's executor.
        clientManager = TunnelMgrFactory.tunnelMananger();
        Tunnel client = clientManager.clientTunnel(new InMemoryTranportFactory(serverManager), demanding);
        await("size refused", () -> client.errorMessage().contains("below mux buffer mininmum"));
        assertEquals(Tunnel.TunnelStatus.DISCONNECTED, client.status());
    }
}
