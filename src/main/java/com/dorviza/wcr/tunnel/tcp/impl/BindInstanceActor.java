/*
 * Runs one binding instance as an actor. Signals from the peer come in as SignalReceivedMsg.
 * Results of the asynchronous accept and connect callbacks are posted back to the actor's own ref,
 * so their state changes happen in receive rather than on I/O threads. Connection children send
 * their outgoing signals through SignalTransferRequestMsg, and this actor wraps them with its own
 * id and the peer's id. Pairing sets the peer and must happen before connections are opened.
 * Status changes and failures go to the binding actor, and stopping closes the server socket and
 * reports DISCONNECTED.
 */
package com.dorviza.wcr.tunnel.tcp.impl;

import com.dorviza.util.SocketUtil;
import com.dorviza.util.actors.AbstractActor;
import com.dorviza.util.actors.ActorContext;
import com.dorviza.util.actors.ActorRef;
import com.dorviza.util.actors.ID;
import com.dorviza.util.log.LogFactory;
import com.dorviza.wcr.tunnel.tcp.api.Binding;
import com.dorviza.wcr.tunnel.tcp.api.PolicyRefusalException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.Channel;
import java.nio.channels.CompletionHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * The TCP work of one binding on one side of a tunnel instance, for as long as that instance lives. The side whose
 * settings are not downstream listens and announces each accepted socket to its peer (the binding instance on the
 * other side), which connects to the target. The signals of the connections travel wrapped between the two peers.
 */
class BindInstanceActor extends AbstractActor {

    /**
     * Static because the accept handler logs from a callback thread, where no ActorContext is at
     * hand.
     */
    private static final Logger log = LogFactory.getLogger(BindInstanceActor.class);

    /**
     * Hands a socket accepted on a callback thread to receive.
     */
    private static final class AcceptedMsg {
        final AsynchronousSocketChannel channel;

        AcceptedMsg(AsynchronousSocketChannel channel) {
            this.channel = channel;
        }
    }

    /**
     * Result of one outbound connect: a null failure means success, and the channel is null when
     * the socket could not even be opened.
     */
    private static final class ConnectedMsg {
        final Protocol.ConnectionOpenSig open;
        final AsynchronousSocketChannel channel;
        final Throwable failure;

        ConnectedMsg(Protocol.ConnectionOpenSig open, AsynchronousSocketChannel channel, Throwable failure) {
            this.open = open;
            this.channel = channel;
            this.failure = failure;
        }
    }

    private final BindInstanceRequestMsg bir;
    private final TunnelImpl tunnel;
    private final ID id;
    /**
     * Passed unchanged to every ConnectionImpl this actor creates.
     */
    private final int size;
    /**
     * Null until pair runs.
     */
    private volatile ID peer = null;
    /**
     * Set only by listen, so it stays null on the downstream side; postStop closes it, and close
     * skips a null channel.
     */
    private volatile AsynchronousServerSocketChannel server = null;

    BindInstanceActor(BindInstanceRequestMsg bir, TunnelImpl tunnel, ID id, int size) {
        this.bir = bir;
        this.tunnel = tunnel;
        this.id = id;
        this.size = size;
    }

    @Override
    public void preStart(ActorContext ctx) {
        ctx.log().info("starting");
        // ID.ZERO means the remote instance was not yet known when the request was built, so
        // pairing waits for a later BindInstanceRequestMsg.
        if (!ID.ZERO.equals(bir.remoteBindInstanceID)) {
            pair(ctx, bir.remoteBindInstanceID);
        }
    }

    @Override
    public void receive(ActorContext ctx, Object msg, ActorRef sender) {
        // While stopping, messages from the parent are dropped, but messages from children and
        // from self are still handled, so open connections can wind down.
        if (!ctx.self().running() && ctx.isParent(sender)) {
            // stopping: nothing from the tunnel instance counts any more
            return;
        }
        if (msg instanceof BindInstanceRequestMsg) {
            // Pairs only once; any later request for an already paired actor is ignored.
            if (peer == null) {
                pair(ctx, ((BindInstanceRequestMsg) msg).remoteBindInstanceID);
            }
        } else if (msg instanceof SignalReceivedMsg) {
            received(ctx, ((SignalReceivedMsg) msg).sig);
        } else if (msg instanceof SignalTransferRequestMsg) {
            if (ctx.isChild(sender)) {
                // The wrapped signal names this actor as sender and the peer as receiver, which
                // lets the other side unwrap it to the matching child.
                Protocol.sendSignal(ctx, new Protocol.WrappedSig(ctx.id(), peer, ((SignalTransferRequestMsg) msg).msg));
            } else {
                ctx.log().warning("ignoring SignalTransferRequest from non child: " + sender);
            }
        } else if (msg instanceof BindingImpl.BindingActor.ConnectionLifeMsg) {
            bir.bindingActor.send(msg, ctx.self());
        } else if (msg instanceof AcceptedMsg) {
            accepted(ctx, ((AcceptedMsg) msg).channel);
        } else if (msg instanceof ConnectedMsg) {
            connected(ctx, (ConnectedMsg) msg);
        } else if (msg instanceof TunnelActor.BindingLifeMsg) {
            TunnelActor.BindingLifeMsg bl = (TunnelActor.BindingLifeMsg) msg;
            // Only the end of this actor's own binding matters here; the peer is told
            // BINDING_CLOSED_REMOTELY first, and if pairing never happened nothing is sent.
            if (bl.binding == bir.binding && !bl.alive) {
                if (peer != null) {
                    Protocol.sendSignal(ctx, new Protocol.FailureSig(ctx.id(), peer, "binding closed remotely",
                            Protocol.FailureSig.BINDING_CLOSED_REMOTELY, peer));
                }
                ctx.self().stop();
            }
        } else {
            ctx.log().warning("unexpected message: " + msg);
        }
    }

    private void received(ActorContext ctx, Protocol.Signal sig) {
        if (sig instanceof Protocol.WrappedSig) {
            Protocol.unWrapAndSendToChild(ctx, (Protocol.WrappedSig) sig);
        } else if (sig instanceof Protocol.ConnectionOpenSig) {
            connect(ctx, (Protocol.ConnectionOpenSig) sig);
        } else if (sig instanceof Protocol.BoundSig) {
            // A BoundSig from the peer means the listening side has bound, so this connecting side
            // also reports OPERATIONAL.
            bir.bindingActor.send(sig, ctx.self());
            bir.bindingActor.send(Binding.BindingStatus.OPERATIONAL, ctx.self());
        } else if (sig instanceof Protocol.FailureSig) {
            Protocol.FailureSig fs = (Protocol.FailureSig) sig;
            // Connection failures go by their subject id to a single child. Any other failure ends
            // the whole binding instance after it is reported to the binding actor.
            if (Protocol.FailureSig.isConnectionFail(fs.errorCode)) {
                ctx.sendToChild(fs.subject, new SignalReceivedMsg(fs));
            } else {
                bir.bindingActor.send(fs, ctx.self());
                ctx.self().stop();
            }
        } else {
            ctx.log().warning("unexpected signal: " + sig);
        }
    }

    private void pair(ActorContext ctx, ID remote) {
        peer = remote;
        bir.binding.instance = id;
        bir.binding.pair = remote;
        // Only the side whose settings are not downstream listens; the other side waits for
        // ConnectionOpenSig and then connects.
        if (!bir.settings.downStream) {
            listen(ctx);
        }
    }

    private void listen(ActorContext ctx) {
        // With no listen address configured, it binds to loopback on port 0, so the OS picks a
        // free port; the real port comes from getLocalAddress and goes into BoundSig.
        InetSocketAddress listenAddress = bir.settings.listenAddress == null
                ? new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)
                : SocketUtil.resolve(bir.settings.listenAddress);
        try {
            server = AsynchronousServerSocketChannel.open(tunnel.tunnelManager.group);
            server.bind(listenAddress);
            Protocol.BoundSig bound = new Protocol.BoundSig(ctx.id(), peer, (InetSocketAddress) server.getLocalAddress());
            // The local binding actor gets BoundSig and OPERATIONAL before the peer is told and
            // before the first accept is started.
            bir.bindingActor.send(bound, ctx.self());
            bir.bindingActor.send(Binding.BindingStatus.OPERATIONAL, ctx.self());
            Protocol.sendSignal(ctx, bound);
            accept(ctx.self());
        } catch (IOException e) {
            String error = "failed to listen on " + listenAddress + ": " + e.getMessage();
            ctx.log().log(Level.SEVERE, error, e);
            // The same BINDING_EVOKE_FAIL goes to the binding actor and to the peer, then this
            // actor stops.
            Protocol.FailureSig fail = new Protocol.FailureSig(ctx.id(), peer, error,
                    Protocol.FailureSig.BINDING_EVOKE_FAIL, peer);
            bir.bindingActor.send(fail, ctx.self());
            Protocol.sendSignal(ctx, fail);
            ctx.self().stop();
        }
    }

    private void accept(ActorRef self) {
        server.accept(self, new CompletionHandler<AsynchronousSocketChannel, ActorRef>() {
            @Override
            public void completed(AsynchronousSocketChannel channel, ActorRef self) {
                self.send(new AcceptedMsg(channel), self);
                // Re-arms after each accepted socket, so at most one accept is pending at a time;
                // the loop ends only through failed, for example when postStop closes the server.
                server.accept(self, this);
            }

            @Override
            public void failed(Throwable exc, ActorRef self) {
                log.log(Level.FINE, "stopped accepting", exc);
            }
        });
    }

    private void accepted(ActorContext ctx, AsynchronousSocketChannel channel) {
        try {
            // The policy is checked for each accepted socket; a refusal or I/O error closes the
            // socket and nothing is sent to the peer.
            tunnel.policy().allowConnection(bir.settings);
            ConnectionImpl connection = new ConnectionImpl(bir.binding, ctx, bir.settings.targetAddress, channel, size);
            // Carries the client's address and the new connection's id; the peer returns that id
            // as subject if its connect fails.
            Protocol.sendSignal(ctx, new Protocol.ConnectionOpenSig(ctx.id(), peer,
                    (InetSocketAddress) channel.getRemoteAddress(), connection.id()));
        } catch (PolicyRefusalException | IOException e) {
            ctx.log().log(Level.WARNING, "connection not opened", e);
            close(ctx, channel);
        }
    }

    private void connect(ActorContext ctx, final Protocol.ConnectionOpenSig open) {
        // A fixed target address wins over the smart name, which is resolved again for each
        // connection; a null result is turned into the IOException path below.
        InetSocketAddress target = bir.settings.targetAddress != null ? bir.settings.targetAddress
                : tunnel.tunnelManager().resolve(bir.settings.targetAddressSmartName);
        try {
            if (target == null) {
                throw new IOException("cannot resolve " + bir.settings.targetAddressSmartName);
            }
            final AsynchronousSocketChannel channel = AsynchronousSocketChannel.open(tunnel.tunnelManager.group);
            channel.connect(SocketUtil.resolve(target), ctx.self(), new CompletionHandler<Void, ActorRef>() {
                @Override
                public void completed(Void result, ActorRef self) {
                    self.send(new ConnectedMsg(open, channel, null), self);
                }

                @Override
                public void failed(Throwable exc, ActorRef self) {
                    self.send(new ConnectedMsg(open, channel, exc), self);
                }
            });
        } catch (IOException e) {
            // A failure to open the channel takes the same path as a failed asynchronous connect,
            // only synchronously.
            connected(ctx, new ConnectedMsg(open, null, e));
        }
    }

    private void connected(ActorContext ctx, ConnectedMsg cm) {
        Throwable failure = cm.failure;
        if (failure == null) {
            try {
                // The open signal is passed on to the new connection actor, which takes over from
                // here.
                ConnectionImpl connection = new ConnectionImpl(bir.binding, ctx, cm.open.finalAddress, cm.channel, size);
                connection.connectionActor.send(cm.open, ctx.self());
                return;
            } catch (IOException e) {
                // A ConnectionImpl that cannot be set up is treated like a failed connect.
                failure = e;
            }
        }
        ctx.log().log(Level.WARNING, "failed to connect to the target", failure);
        close(ctx, cm.channel);
        // The failure is addressed to the sender of the open signal, with the connection id it
        // sent as subject, so the other side can route it to that connection.
        Protocol.sendSignal(ctx, new Protocol.FailureSig(ctx.id(), cm.open.senderID,
                "failed to connect: " + failure.getMessage(), Protocol.FailureSig.CONNECTION_OPEN_FAIL,
                cm.open.connectionActorID));
    }

    private static void close(ActorContext ctx, Channel channel) {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                ctx.log().log(Level.WARNING, "issue when closing channel", e);
            }
        }
    }

    @Override
    public void postStop(ActorContext ctx) {
        // Closing the server makes the pending accept fail, which ends the accept loop.
        close(ctx, server);
        bir.bindingActor.send(Binding.BindingStatus.DISCONNECTED, ctx.self());
        ctx.log().info("stopped");
    }
}
