package com.dorviza.webcenter.client;

import static com.dorviza.wcr.tunnel.tcp.TunnelTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dorviza.stubs.JmsBrokerStub;
import com.dorviza.stubs.WebCenterServerStub;
import com.dorviza.wcr.tunnel.tcp.api.TunnelManger;

import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// runs from the packaged jar, whose /dependencies the approval client unpacks
public class ApprovalClientIT {

    private static final String TOPIC = "approvals";
    private static JmsBrokerStub broker;
    private static WebCenterServerStub webCenter;

    @BeforeClass
    public static void start() throws Exception {
        // The folder must be set before any client is built; a fresh temp directory keeps runs
        // apart.
        System.setProperty("wcr.approvalclient", Files.createTempDirectory("approvalclient").toString());
        broker = new JmsBrokerStub(TOPIC);
        // Both port properties point at the same broker, so clients for either version reach it.
        System.setProperty("esko.wcr.approvalclient.wildfly.port", "" + broker.port());
        System.setProperty("esko.wcr.approvalclient.jboss.port", "" + broker.port());
        webCenter = new WebCenterServerStub(Map.of("operator", "s3cret"));
    }

    @AfterClass
    public static void stop() throws Exception {
        webCenter.close();
        broker.close();
    }

    private static void assertMessageRoundTrip(ApprovalClient client) throws Exception {
        TopicConnection connection = client.getTopicConnection();
        TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        // The subscriber is created and the connection started before publishing, because a
        // non-durable topic subscriber receives only messages published after it exists.
        TopicSubscriber subscriber = session.createSubscriber(client.getTopic());
        connection.start();
        TopicSession publishing = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        publishing.createPublisher(client.getTopic()).publish(publishing.createTextMessage("approved"));
        // Waits up to 20 seconds; receive returns null if nothing arrives in that time.
        TextMessage received = (TextMessage) subscriber.receive(20000);
        assertEquals("approved", received.getText());
    }

    private static void assertClosed(ApprovalClient client) throws Exception {
        client.close();
        // After close() the connection must refuse to create a session.
        assertThrows(JMSException.class,
                () -> client.getTopicConnection().createTopicSession(false, Session.AUTO_ACKNOWLEDGE));
    }

    @Test
    public void sameLanWildfly() throws Exception {
        ApprovalClient client = new WCRApprovalClientSameLan("127.0.0.1", TOPIC, "18.1");
        assertMessageRoundTrip(client);
        assertClosed(client);
    }

    @Test
    public void sameLanJBoss() throws Exception {
        ApprovalClient client = new WCRApprovalClientSameLan("127.0.0.1", TOPIC, "16.0");
        assertMessageRoundTrip(client);
        assertClosed(client);
    }

    private static void assertThroughTheTunnel(String wcrVersion) throws Exception {
        ApprovalClient client = new WCRApprovalClientDifferentLAN(new URL(webCenter.url()), TOPIC, "operator",
                "s3cret", wcrVersion);
        assertMessageRoundTrip(client);
        TunnelManger server = webCenter.tunnelManager();
        // Exactly one server tunnel, and its first binding has at least one connection, shows the
        // JMS traffic actually went through the tunnel.
        assertEquals(1, server.tunnels().size());
        assertTrue(server.tunnels().get(0).bindings().get(0).connections().size() > 0);
        assertClosed(client);
        // Closing the client must also end the tunnel on the server, within the 20 second wait.
        await("server tunnel ended", () -> server.tunnels().isEmpty());
    }

    @Test
    public void differentLanWildfly() throws Exception {
        assertThroughTheTunnel("18.1");
    }

    @Test
    public void differentLanJBoss() throws Exception {
        assertThroughTheTunnel("16.0");
    }
}
