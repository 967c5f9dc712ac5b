// Stand-in for the WebCenter server's JMS broker, which cannot be had here: an embedded ActiveMQ Artemis broker on
// 127.0.0.1 and a free port, with one acceptor for Artemis (CORE) and HornetQ clients and its topics created up front.
package com.dorviza.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.activemq.artemis.api.core.RoutingType;
import org.apache.activemq.artemis.core.config.Configuration;
import org.apache.activemq.artemis.core.config.CoreAddressConfiguration;
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;

public class JmsBrokerStub implements Closeable {

    private final int port;
    private final EmbeddedActiveMQ broker = new EmbeddedActiveMQ();

    public JmsBrokerStub(String... topics) throws Exception {
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Configuration config = new ConfigurationImpl()
                .setPersistenceEnabled(false)
                .setSecurityEnabled(false)
                .addAcceptorConfiguration("jms", "tcp://127.0.0.1:" + port
                        + "?protocols=CORE,HORNETQ;anycastPrefix=jms.queue.;multicastPrefix=jms.topic.");
        config.setBrokerInstance(Files.createTempDirectory("broker").toFile());
        for (String topic : topics) {
            config.addAddressConfiguration(new CoreAddressConfiguration().setName(topic)
                    .addRoutingType(RoutingType.MULTICAST));
        }
        broker.setConfiguration(config);
        broker.start();
    }

    public int port() {
        return port;
    }

    @Override
    public void close() throws IOException {
        try {
            broker.stop();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
