// Stand-in for the WebCenter server's HTTP tunnel servlet (httptunnel.wcr), which belongs to the WebCenter server and
// cannot be had here: speaks HttpProtocol on 127.0.0.1, a free port, for the users and passwords it is given, and
// serves each session with a WCRServerController and a server tunnel of its own tunnel manager.
package com.dorviza.stubs;

import com.dorviza.util.HashUtil;
import com.dorviza.util.ThreadLocalResources;
import com.dorviza.util.actors.ActorFactory;
import com.dorviza.util.actors.ActorRef;
import com.dorviza.util.actors.ID;
import com.dorviza.wcr.tunnel.tcp.api.TunnelManger;
import com.dorviza.wcr.tunnel.tcp.impl.Protocol;
import com.dorviza.wcr.tunnel.tcp.impl.TunnelMgrFactory;
import com.dorviza.wcr.tunnel.tcp.impl.actor.ActorTransport;
import com.dorviza.wcr.tunnel.tcp.wcrhttp.HttpProtocol;
import com.dorviza.wcr.tunnel.tcp.wcrhttp.S2;
import com.dorviza.wcr.tunnel.tcp.wcrhttp.WCRServerController;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebCenterServerStub implements Closeable {

    private static final class Session {
        final String user;
        final byte[] challenge = new byte[32];
        final int maxContentLength;
        final int maxSendWindow;
        volatile Key key = null;
        volatile ActorRef controller = null;

        Session(String user, int maxContentLength, int maxSendWindow) {
            this.user = user;
            this.maxContentLength = maxContentLength;
            this.maxSendWindow = maxSendWindow;
            ThreadLocalResources.getLocalSecureRandom().nextBytes(challenge);
        }
    }

    private final Map<String, String> passwords;
    private final Map<ID, Session> sessions = new ConcurrentHashMap<>();
    private final TunnelManger manager;
    private final ExecutorService requests = Executors.newCachedThreadPool();
    private final HttpServer server;

    public WebCenterServerStub(Map<String, String> passwords) throws IOException {
        this.passwords = passwords;
        this.manager = TunnelMgrFactory.tunnelMananger();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/" + HttpProtocol.SERVLET, this::handle);
        // data requests are long polls: each holds a thread
        server.setExecutor(requests);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public TunnelManger tunnelManager() {
        return manager;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String cmd = query.get(HttpProtocol.P_CMD);
            if (HttpProtocol.CMD_HELLO.equals(cmd)) {
                hello(exchange, query);
                return;
            }
            String id = query.get(HttpProtocol.P_ID);
            Session session = id == null ? null : sessions.get(ID.fromFrameBytes(HashUtil.hex2Bin(id)));
            if (session == null) {
                answer(exchange, 404);
            } else if (HttpProtocol.CMD_AUTH.equals(cmd)) {
                auth(exchange, session, ID.fromFrameBytes(HashUtil.hex2Bin(id)));
            } else if (session.key == null) {
                answer(exchange, 403);
            } else {
                HttpProtocol.Data in = HttpProtocol.readData(session.key, reader(exchange));
                if (HttpProtocol.CMD_INIT.equals(cmd)) {
                    init(session);
                    answer(exchange, 200);
                } else if (HttpProtocol.CMD_DATA.equals(cmd) && session.controller != null) {
                    WCRServerController.DataExchangeMsg dx = new WCRServerController.DataExchangeMsg(in);
                    session.controller.send(dx, dx.out);
                    HttpProtocol.writeData(session.key, writer(exchange), dx.out.get());
                } else if (HttpProtocol.CMD_CLOSE.equals(cmd)) {
                    sessions.values().remove(session);
                    if (session.controller != null) {
                        session.controller.send(ActorTransport.CLOSE);
                    }
                    answer(exchange, 200);
                } else {
                    answer(exchange, 400);
                }
            }
        } catch (Exception e) {
            answer(exchange, 403);
        }
    }

    private void hello(HttpExchange exchange, Map<String, String> query) throws IOException {
        String user = query.get(HttpProtocol.P_USER);
        long httpVersion = Long.parseLong(query.get(HttpProtocol.P_HTTPV));
        long httpMinVersion = Long.parseLong(query.get(HttpProtocol.P_HTTPMINV));
        boolean tunnelVersion = Protocol.testVersion(Long.parseLong(query.get(HttpProtocol.P_TUNNELV)),
                Long.parseLong(query.get(HttpProtocol.P_TUNNELMINV)));
        if (user == null || !passwords.containsKey(user) || !tunnelVersion
                || httpMinVersion > HttpProtocol.VERSION || httpVersion < HttpProtocol.VERSION) {
            answer(exchange, 403);
            return;
        }
        Session session = new Session(user,
                Math.min(HttpProtocol.MAX_CONTENT_LENGTH, Integer.parseInt(query.get(HttpProtocol.P_MAX_CONTENT_LENGHT))),
                Math.min(HttpProtocol.MAX_SEND_WINDOW, Integer.parseInt(query.get(HttpProtocol.P_MAX_SEND_WINDOW))));
        ID id = ID.newRandomID();
        sessions.put(id, session);
        HttpProtocol.writeChallenge(writer(exchange), new HttpProtocol.Challenge(id, session.challenge,
                HttpProtocol.VERSION, session.maxContentLength, session.maxSendWindow));
    }

    private void auth(HttpExchange exchange, Session session, ID id) throws IOException {
        byte[] answer = exchange.getRequestBody().readAllBytes();
        String password = S2.passwordMD5Base64Str(passwords.get(session.user));
        if (Arrays.equals(answer, S2.computeAnswer(session.user, password, session.challenge))) {
            session.key = S2.computeKey(session.user, password, session.challenge, answer);
            answer(exchange, 200);
        } else {
            sessions.remove(id);
            answer(exchange, 403);
        }
    }

    private void init(Session session) throws IOException {
        ActorRef controller = ActorFactory.newActor(manager.exec(),
                id -> new WCRServerController(session.maxContentLength, session.maxSendWindow));
        manager.serverTunnel(new ActorTransport(controller, controller, manager.exec(), controller.awaitHandle()),
                session.user);
        session.controller = controller;
    }

    // answers with a status and no body
    private static void answer(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static HttpProtocol.ProtoReader reader(HttpExchange exchange) {
        return new HttpProtocol.ProtoReader() {
            @Override
            public String readHeader(String key) {
                return exchange.getRequestHeaders().getFirst(key);
            }

            @Override
            public int readBody(byte[] buffer, int offset, int length) throws IOException {
                return exchange.getRequestBody().read(buffer, offset, length);
            }

            @Override
            public void close() {
            }
        };
    }

    private static HttpProtocol.ProtoWriter writer(HttpExchange exchange) {
        return new HttpProtocol.ProtoWriter() {
            @Override
            public void writeHeader(String key, String value) {
                exchange.getResponseHeaders().set(key, value);
            }

            @Override
            public void writeBody(byte[] body) throws IOException {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }

            @Override
            public void close() {
                exchange.close();
            }
        };
    }

    @Override
    public void close() throws IOException {
        manager.close();
        server.stop(0);
        requests.shutdownNow();
    }
}
