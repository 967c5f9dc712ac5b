/*
 * Exposes one tunnel binding's state to outside callers. All of that state is written by the
 * nested BindingActor, which is created in the parent actor context and handles one message at a
 * time. The getters only read volatile fields. A tunnel-instance life message moves the binding to
 * CONNECTING and sends or re-sends the bind request. BoundSig records the peer address, and
 * FailureSig ends a remote binding or marks a local one FAILED. Connection life messages keep a
 * set that is republished as a read-only list. The actor announces its start and stop to the
 * parent.
 */
package com.dorviza.wcr.tunnel.tcp.impl;

import com.dorviza.util.actors.AbstractActor;
import com.dorviza.util.actors.Actor;
import com.dorviza.util.actors.ActorContext;
import com.dorviza.util.actors.ActorGenerator;
import com.dorviza.util.actors.ActorRef;
import com.dorviza.util.actors.HasId;
import com.dorviza.util.actors.ID;
import com.dorviza.wcr.tunnel.tcp.api.Binding;
import com.dorviza.wcr.tunnel.tcp.api.Connection;
import com.dorviza.wcr.tunnel.tcp.api.Tunnel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

class BindingImpl implements Binding {

    final TunnelImpl tunnel;
    final BindSettingsImpl settings;
    final ActorRef bindingActor;

    /**
     * Never changed in place: the actor swaps in a fresh unmodifiable snapshot after each
     * connection change, so readers get a consistent list without locking.
     */
    private volatile List<Connection> connections = Collections.unmodifiableList(new ArrayList<Connection>());
    /**
     * Filled from BoundSig.finalAddress and reset to null on tunnel loss, failure or DISCONNECTED.
     * It is the local or the remote end depending on settings.downStream.
     */
    volatile InetSocketAddress otherAddress = null;
    private volatile BindingStatus status = BindingStatus.DISCONNECTED;
    /**
     * Only cleared here, on a DISCONNECTED status; otherwise shown in toString.
     */
    volatile ID instance = null, pair = null;
    /**
     * Set from FailureSig for local bindings and reset to "" whenever a status other than FAILED
     * is applied.
     */
    private volatile String errerMsg = "";

    BindingImpl(final TunnelImpl tunnel, final BindSettingsImpl settings, ActorContext parentCtx) {
        this.tunnel = tunnel;
        this.settings = settings;
        // The generator ignores the id and builds an actor bound to this facade, so the actor can
        // write the facade's volatile fields.
        bindingActor = parentCtx.newActor(new ActorGenerator() {
            public Actor generate(ID id) { return new BindingActor(BindingImpl.this); }
        });
    }

    /**
     * Builds the binding from an incoming BindInstanceRequestMsg. The request is sent straight to
     * the new actor with the parent as sender, where it is stored and forwarded once a tunnel
     * instance is known.
     */
    BindingImpl(final TunnelImpl tunnel, final BindInstanceRequestMsg bir, ActorContext parentCtx) {
        this.tunnel = tunnel;
        this.settings = bir.settings;
        bindingActor = parentCtx.newActor(new ActorGenerator() {
            public Actor generate(ID id) { return new BindingActor(BindingImpl.this); }
        });
        bindingActor.send(bir, parentCtx.self());
    }

    public void close() throws IOException {
        // The status turns CLOSED in postStop when the actor stops, not here.
        bindingActor.finish();
    }

    @Override
    public ID id() {
        return bindingActor.id();
    }

    @Override
    public BindingStatus status() {
        return status;
    }


    @Override
    public Tunnel tunnel() {
        return tunnel;
    }

    public List<Connection> connections() {
        return connections;
    }

    public InetSocketAddress localAddress() {
        // Downstream: the target is local and the bound address is remote. Upstream swaps the two.
        // otherAddress is null until a BoundSig arrives.
        if (settings.downStream) return settings.targetAddress;
        return otherAddress;
    }

    public InetSocketAddress remoteAddress() {
        if (settings.downStream)
            return otherAddress;
        else
            return settings.targetAddress;
    }


    @Override
    public String localAddressString() {
        // The smart name, when present, replaces the target address. Concatenating with "" turns a
        // null otherAddress into "null" instead of throwing.
        if (settings.downStream) {
            if (settings.targetAddressSmartName != null) return settings.targetAddressSmartName;
            return "" + settings.targetAddress;
        }
        return "" + otherAddress;
    }


    @Override
    public String remoteAddressString() {
        if (settings.downStream) {
            return "" + otherAddress;
        }
        if (settings.targetAddressSmartName != null) return settings.targetAddressSmartName;
        return "" + settings.targetAddress;
    }

    @Override
    public String toString() {
        return "Binding " + id() + "; "
        + "name: " + settings.name + "; "
        + "status: " + status() + "; "
        + "#connections: " + connections.size() + "; "
        + "local: " + localAddressString() + "; "
        + "remote: " + remoteAddressString() + "; "
        + (settings.downStream ? "downstream" : "upstream") + "; "
        + "instance: " + instance + "; "
        + "pair: " + pair
        ;
    }

    @Override
    public String errorMessage() {
        return errerMsg;
    }

    public String name() {
        return settings.name;
    }


    @Override
    public boolean isUpstream() {
        return !settings.downStream;
    }


    static class BindingActor extends AbstractActor {
        private final BindingImpl binding;

        public static class ConnectionLifeMsg {
            final ConnectionImpl connection;
            final boolean alive;

            public ConnectionLifeMsg(ConnectionImpl connection, boolean alive) {
                super();
                this.connection = connection;
                this.alive = alive;
            }
        }

        /**
         * Ordered by HasId.COMPARE, so adding the same connection twice keeps one entry, and
         * removal matches by that comparator.
         */
        private final TreeSet<ConnectionImpl> connections = new TreeSet<ConnectionImpl>(HasId.COMPARE);
        /**
         * The bind request last built or received. It stays null until a local binding sees a live
         * tunnel instance or a request message arrives.
         */
        volatile BindInstanceRequestMsg bindInstancReq = null;
        volatile ActorRef tunnelInstance = null;

        private BindingActor(BindingImpl binding) {
            super();
            this.binding = binding;
        }

        @SuppressWarnings("fallthrough")
        public void receive(ActorContext ctx, Object msg, ActorRef sender) {
            if (msg instanceof TunnelInstanceActor.TunnelInstanceLifeMsg) {
                TunnelInstanceActor.TunnelInstanceLifeMsg til = (TunnelInstanceActor.TunnelInstanceLifeMsg) msg;
                if (til.alive) {
                    tunnelInstance = til.actor;
                    binding.status = BindingStatus.CONNECTING;
                    // A local binding builds a new request, with its own id as initiator, each
                    // time an instance comes alive. A remote binding can only re-send the request
                    // it was given.
                    if (!binding.settings.remote) {
                        bindInstancReq = new BindInstanceRequestMsg(ctx.id(), binding.settings).fillLocalBinding(binding,
                                ctx.self());
                        til.actor.send(bindInstancReq, ctx.self());
                    } else if (bindInstancReq != null) {
                        // re-send
                        til.actor.send(bindInstancReq, ctx.self());
                    }
                } else {
                    // On instance loss everything tied to that instance is reset. Remote bindings
                    // exist only for one instance, so they finish.
                    binding.status = BindingStatus.DISCONNECTED;
                    bindInstancReq = null;
                    tunnelInstance = null;
                    binding.otherAddress = null;
                    if (binding.settings.remote) {
                        ctx.self().finish();
                    }
                }
            } else if (msg instanceof BindInstanceRequestMsg) {
                BindInstanceRequestMsg bir = (BindInstanceRequestMsg) msg;
                // The first request is kept. It is forwarded now if an instance is known;
                // otherwise the next alive message sends it.
                if (bindInstancReq == null) {
                    bindInstancReq = bir.fillLocalBinding(binding, ctx.self());
                    if (tunnelInstance != null) {
                        tunnelInstance.send(bindInstancReq, ctx.self());
                    }
                } else if (bindInstancReq.initiatorID.equals(bir.initiatorID)) {
                    bindInstancReq = bir.fillLocalBinding(binding, ctx.self());
                } else {
                    // we don't do dynamic update of rules...
                }
            } else if (msg instanceof Protocol.BoundSig) {
                Protocol.BoundSig big = (Protocol.BoundSig) msg;
                binding.otherAddress = big.finalAddress;
            } else if (msg instanceof Protocol.FailureSig) {
                // A remote binding just ends. A local one keeps the error text and stays FAILED
                // until a later status message other than DISCONNECTED replaces it.
                if (binding.settings.remote) {
                    ctx.self().finish();
                } else {
                    Protocol.FailureSig fig = (Protocol.FailureSig) msg;
                    binding.errerMsg = fig.errorMsg;
                    binding.status = BindingStatus.FAILED;
                    binding.otherAddress = null;
                }
            } else if (msg instanceof ConnectionLifeMsg) {
                ConnectionLifeMsg cl = (ConnectionLifeMsg) msg;
                if (cl.alive) {
                    connections.add(cl.connection);
                } else {
                    connections.remove(cl.connection);
                }
                binding.connections = Collections.unmodifiableList(new ArrayList<Connection>(connections));
            } else if (msg instanceof BindingStatus) {
                BindingStatus s = (BindingStatus) msg;
                // DISCONNECTED falls through into the shared assignment after clearing instance,
                // pair and otherAddress. While FAILED, a DISCONNECTED is dropped entirely, keeping
                // the error. For example, FAILED followed by OPERATIONAL gives OPERATIONAL with an
                // empty error, and FAILED followed by DISCONNECTED stays FAILED.
                switch (s) {
                case DISCONNECTED:
                    if (binding.status == BindingStatus.FAILED)
                        break;
                    binding.instance = null;
                    binding.pair = null;
                    binding.otherAddress = null;
                case OPERATIONAL:
                case CONNECTING:
                default:
                    binding.status = s;
                    if (binding.status != BindingStatus.FAILED)
                        binding.errerMsg = "";
                    break;
                }
            } else {
                ctx.log().warning("unexpected message " + msg);
            }
        }

        @Override
        public void postStop(ActorContext ctx) {
            binding.status = BindingStatus.CLOSED;
            // Tells the parent the binding is gone, after marking it CLOSED.
            ctx.parent().send(new TunnelActor.BindingLifeMsg(binding, false), ctx.self());
            ctx.log().info("stopped");
        }

        @Override
        public void preStart(ActorContext ctx) {
            ctx.log().info("starting");
            // Registers the binding with the parent before any message is handled.
            ctx.parent().send(new TunnelActor.BindingLifeMsg(binding, true), ctx.self());
        }

    }
}
