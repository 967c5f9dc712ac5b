/*
 * Runs a client tunnel over HTTP against an in-process server stub that knows one user. It checks
 * that check() accepts only the right credentials, that an upstream binding forwards bytes to a
 * local echo server, and that closing the client ends the server-side tunnel. Each test gets a
 * fresh stub and manager from setUp, and tearDown closes the manager before the stub.
 */
package com.dorviza.wcr.tunnel.tcp.wcrhttp;

import static com.dorviza.wcr.tunnel.tcp.TunnelTestSupport.await;
import static com.dorviza.wcr.tunnel.tcp.TunnelTestSupport.roundTrip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorviza.stubs.WebCenterServerStub;
import com.dorviza.wcr.tunnel.tcp.TunnelTestSupport.EchoServer;
import com.dorviza.wcr.tunnel.tcp.api.Binding;
import com.dorviza.wcr.tunnel.tcp.api.Tunnel;
import com.dorviza.wcr.tunnel.tcp.api.TunnelManger;
import com.dorviza.wcr.tunnel.tcp.impl.TunnelMgrFactory;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WCRHttpTunnelTest {

    private WebCenterServerStub webCenter;
    private TunnelManger manager;

    @Before
    public void setUp() throws Exception {
        // The one account the stub accepts; the other tests log in as it.
        webCenter = new WebCenterServerStub(Map.of("operator", "s3cret"));
        manager = TunnelMgrFactory.tunnelMananger();
    }

    @After
    public void tearDown() throws Exception {
        manager.close();
        webCenter.close();
    }

    @Test
    public void checkAcceptsOnlyTheRightPassword() {
        // Only the matching name and password pass; a wrong password and an unknown user both give
        // false.
        assertTrue(WCRTransportFactory.newTransportFactory(webCenter.url(), "operator", "s3cret").check());
        assertFalse(WCRTransportFactory.newTransportFactory(webCenter.url(), "operator", "wrong").check());
        assertFalse(WCRTransportFactory.newTransportFactory(webCenter.url(), "nobody", "s3cret").check());
    }

    /**
     * Waits until the client reports OPERATIONAL and the stub's manager holds exactly one tunnel,
     * so the callers can take that tunnel with get(0).
     */
    private Tunnel operationalClient() throws Exception {
        Tunnel client = manager.clientTunnel(
                WCRTransportFactory.newTransportFactory(webCenter.url(), "operator", "s3cret"), "http-client");
        await("client tunnel operational", () -> client.status() == Tunnel.TunnelStatus.OPERATIONAL);
        await("server tunnel", () -> webCenter.tunnelManager().tunnels().size() == 1);
        return client;
    }

    @Test
    public void upstreamBindingForwardsOverHttp() throws Exception {
        Tunnel client = operationalClient();
        Tunnel server = webCenter.tunnelManager().tunnels().get(0);
        // The server-side tunnel carries the name of the user who logged in, not the client
        // tunnel's name.
        assertEquals("operator", server.name());
        await("server tunnel operational", () -> server.status() == Tunnel.TunnelStatus.OPERATIONAL);
        try (EchoServer echo = new EchoServer()) {
            // A null listen address is passed; the local port the binding chose is read back
            // through binding.localAddress().
            Binding binding = client.createUpStreamBinding(echo.address(), null, "echo");
            await("binding operational", () -> binding.status() == Binding.BindingStatus.OPERATIONAL);
            assertEquals("over http", roundTrip(binding.localAddress(), "over http"));
            // 2,000,000 characters, which is 2,000,000 bytes in UTF-8; the round trip checks that
            // a large stream arrives whole and in order through the HTTP transport.
            String large = "0123456789".repeat(200000);
            assertEquals(large, roundTrip(binding.localAddress(), large));
        }
    }

    @Test
    public void closingTheClientTunnelEndsTheServerTunnel() throws Exception {
        Tunnel client = operationalClient();
        Tunnel server = webCenter.tunnelManager().tunnels().get(0);
        try (EchoServer echo = new EchoServer()) {
            Binding binding = client.createUpStreamBinding(echo.address(), null, "echo");
            await("binding operational", () -> binding.status() == Binding.BindingStatus.OPERATIONAL);
            assertEquals("before close", roundTrip(binding.localAddress(), "before close"));
        }
        // Both close handles are awaited for up to 20 seconds each; the server side must reach
        // CLOSED and then drop out of the manager's list.
        client.close();
        client.closeAwaitHandle().get(20, TimeUnit.SECONDS);
        server.closeAwaitHandle().get(20, TimeUnit.SECONDS);
        assertEquals(Tunnel.TunnelStatus.CLOSED, server.status());
        await("server tunnel gone", () -> webCenter.tunnelManager().tunnels().isEmpty());
    }
}
