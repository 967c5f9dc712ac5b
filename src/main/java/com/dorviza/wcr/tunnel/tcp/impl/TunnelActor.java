/*
 * Runs the actor that owns one tunnel's connection life cycle and its bindings, and publishes its
 * state into the shared TunnelImpl fields that callers read from other threads. At start it uses a
 * fixed transport if one was given, or else asks the tunnel's transport factory. Each transport
 * arrives back at the actor as a TransportConnectMsg, and the actor starts a single
 * TunnelInstanceActor child for it. When that child stops, a factory-backed tunnel retries after
 * RETRY_INTERVAL_S, while a fixed-transport tunnel closes. Binding children report alive or dead
 * here; the actor keeps the set current and relays instance life reports between bindings and the
 * instance.
 */
package com.dorviza.wcr.tunnel.tcp.impl;

import com.dorviza.util.actors.AbstractActor;
import com.dorviza.util.actors.Actor;
import com.dorviza.util.actors.ActorContext;
import com.dorviza.util.actors.ActorGenerator;
import com.dorviza.util.actors.ActorRef;
import com.dorviza.util.actors.HasId;
import com.dorviza.util.actors.ID;
import com.dorviza.wcr.tunnel.tcp.api.Tunnel;
import com.dorviza.wcr.tunnel.tcp.api.TunnelTransport;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeSet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TunnelActor extends AbstractActor {
    
    /**
     * Seconds between reconnect attempts, read once from the system property; Integer.getInteger
     * falls back to 120 when the property is unset or not an integer.
     */
    private static final int RETRY_INTERVAL_S = Integer.getInteger("esko.wcr.tunnel.retryinterval",120);
    
    /**
     * Caller-side request for a new binding: receive completes result with the BindingImpl, or
     * with the exception thrown by the policy check or the constructor.
     */
    static class BindingRequestMsg {
        final SettableFuture<BindingImpl> result = SettableFuture.create();
        final BindSettingsImpl settings;
        
        public BindingRequestMsg(BindSettingsImpl settings) {
            super();
            this.settings = settings;
        }
    }
    
    /**
     * A binding child's life report: alive adds it to the bindings set, dead removes it and
     * forwards the report to the current tunnel instance.
     */
    public static class BindingLifeMsg {
        final BindingImpl binding;
        final boolean alive;
        
        public BindingLifeMsg(BindingImpl binding, boolean alive) {
            super();
            this.binding = binding;
            this.alive = alive;
        }
    }
    
    /**
     * Returned to the sender of a BindInstanceRequestMsg when the policy check or binding creation
     * fails, carrying the original request, the exception message and the cause.
     */
    public static class BindingFailMsg {
        final BindInstanceRequestMsg inResponseTo;
        final String msg;
        final Throwable cause;
        
        public BindingFailMsg(BindInstanceRequestMsg inResponseTo,
                String msg, Throwable cause) {
            super();
            this.inResponseTo = inResponseTo;
            this.msg = msg;
            this.cause = cause;
        }
    }
    
    /**
     * Sentinel matched by identity (==) in receive, so only this exact object triggers a connect
     * attempt.
     */
    private static final Object ATTEMPT_CONNECT_MSG = new Object();
    /**
     * Carries a freshly obtained transport through the mailbox, so that the tunnel instance is
     * always created on the actor's own thread.
     */
    private static final class TransportConnectMsg {
        final TunnelTransport transport;

        public TransportConnectMsg(TunnelTransport transport) {
            super();
            this.transport = transport;
        }
    }

    private final TunnelImpl tunnel;
    /**
     * Ordered by HasId.COMPARE; a binding that reports alive twice compares equal and stays a
     * single entry.
     */
    private final TreeSet<BindingImpl> bindings = new TreeSet<>(HasId.COMPARE);
    private volatile ActorRef tunnelInstance = null;
    /**
     * Last alive report from the current instance, replayed to bindings that register later; null
     * while no instance is alive.
     */
    private volatile TunnelInstanceActor.TunnelInstanceLifeMsg tunnelInstanceLife = null;
    private final TunnelTransport transport;
    
    public TunnelActor(TunnelImpl tunnel, TunnelTransport transport) {
        super();
        this.tunnel = tunnel;
        this.transport = transport;

    }

    @Override
    public void preStart(final ActorContext ctx) {
        ctx.log().info("starting");
        if (transport != null) {
            connect(transport, ctx.self(), ctx.exec(), ctx.log());
        }
        else if (tunnel.transportFactory != null) {
            ctx.self().send(ATTEMPT_CONNECT_MSG);
        }
        else {
            ctx.log().severe("Tunnel " + ctx.id() + " started witout Transport or Transport factory, will shutdown");
            ctx.self().finish();
        }

    }

    @Override
    public void receive(final ActorContext ctx,Object msg, final ActorRef sender) {
        if (msg instanceof BindingRequestMsg) {
            BindingRequestMsg br = (BindingRequestMsg)msg;
            try {
                tunnel.policy().allowBinding(br.settings);
                BindingImpl out = new BindingImpl(tunnel, br.settings, ctx);
                br.result.set(out);
            }
            catch (Exception e) {
                ctx.log().log(Level.SEVERE, "issue when trying to create binding", e);
                br.result.setException(e);
            }
        }
        else if (msg instanceof BindInstanceRequestMsg) {
            BindInstanceRequestMsg bir = (BindInstanceRequestMsg)msg;
            // only create a new binding when no existing child binding handles the request
            if (! ctx.sendToChild(bir.initiatorID, bir, BindingImpl.BindingActor.class)) {
                try {
                    tunnel.policy().allowBinding(bir.settings);
                    new BindingImpl(tunnel, bir, ctx);
                }
                catch (Exception e) {
                    ctx.log().log(Level.SEVERE, "issue when creatin evoked binding", e);
                    // The failure goes to the requester, with this actor as sender, so it can
                    // match it through inResponseTo.
                    sender.send(new BindingFailMsg(bir, e.getMessage(), e), ctx.self());
                }
            }
        }
        else if (msg instanceof BindingLifeMsg) {
            BindingLifeMsg bl = (BindingLifeMsg)msg;
            if (bl.alive) {
                bindings.add(bl.binding);
                if (tunnelInstanceLife != null) {
                    // Without this replay, a binding created after the instance came up would not
                    // learn of the live instance until its next life change.
                    sender.send(tunnelInstanceLife, ctx.self());
                }
            }
            else {
                bindings.remove(bl.binding);
                if (tunnelInstance != null) {
                    tunnelInstance.send(bl, ctx.self());
                }
            }
            // Publishes a fresh unmodifiable copy into the volatile field, so Tunnel.bindings()
            // readers never touch the TreeSet that only this actor mutates.
            tunnel.bindings = Collections.unmodifiableList(new ArrayList<>(bindings));
        }
        else if (msg == ATTEMPT_CONNECT_MSG) {
            if (tunnel.transportFactory != null) {
                ListenableFuture<TunnelTransport> result = tunnel.transportFactory.transport(ctx.exec());
                // Self, executor and logger are captured now because the listener runs later on
                // the executor, outside this receive call. Success posts the transport back via
                // connect; failure records the error and schedules another attempt.
                final ActorRef self = ctx.self();
                final ScheduledExecutorService exec = ctx.exec();
                final Logger localLog = ctx.log();
                result.addListener(new Runnable() {
                    
                    @Override
                    public void run() {
                        try {
                            connect(result.get(), self, exec, localLog);
                        }
                        catch (Exception e) {
                            String msg = "Failed to get tunnel transport";
                            localLog.log(Level.WARNING,msg,e);
                            tunnel.errorMessage = msg;
                            scheduleAttemptconnect(self, exec, localLog);
                        }
                    }
                }, ctx.exec());
            }
            else {
                ctx.log().severe("unexcpected ATTEMPT_CONNECT");
            }
        }
        else if (msg instanceof TunnelInstanceActor.TunnelInstanceLifeMsg) {
            TunnelInstanceActor.TunnelInstanceLifeMsg til = (TunnelInstanceActor.TunnelInstanceLifeMsg)msg;
            // Reports from any actor other than the current instance, such as one already
            // replaced, are only logged. Accepted reports update tunnelInstanceLife and are
            // forwarded to every BindingActor child.
            if (tunnelInstance != null && tunnelInstance.equals(til.actor)) {
                if (til.alive) {
                    tunnelInstanceLife = til;
                }
                else {
                    tunnelInstanceLife = null;
                }
                for (ActorRef child : ctx.childeren()) {
                    if (child.instanceOf(BindingImpl.BindingActor.class)) {
                        child.send(til, ctx.self());
                    }
                }
            }
            else {
                ctx.log().severe("inexpected tunnel instance reporting " + til.actor);                
            }

        }
        else if (msg instanceof TransportConnectMsg) {
            startTunnelInstance(ctx, (TransportConnectMsg)msg);
        }

    }
    
    /**
     * One-shot retry: after RETRY_INTERVAL_S (120 s by default) it posts ATTEMPT_CONNECT_MSG,
     * which asks the factory again.
     */
    private void scheduleAttemptconnect(final ActorRef self, final ScheduledExecutorService exec,
            Logger localLog) {
        localLog.info("will connect in " + RETRY_INTERVAL_S + " seconds");
        exec.schedule(new Runnable() {
            
            @Override
            public void run() {
                self.send(ATTEMPT_CONNECT_MSG);
            }
        }, RETRY_INTERVAL_S, TimeUnit.SECONDS);
    }

    private void startTunnelInstance(final ActorContext ctx, final TransportConnectMsg connect) {
        // Only one instance runs at a time: a transport that arrives while one is running is
        // closed rather than used.
        if (tunnelInstance != null && tunnelInstance.running()) {
            ctx.log().log(Level.SEVERE, "unexpected connect recieved: " + connect.transport);
            try {
                connect.transport.close();
            }
            catch (IOException e) {
                ctx.log().log(Level.WARNING, "issue when closing unexepcted connect", e);
            }
        }
        else {
            tunnelInstance = ctx.newActor(new ActorGenerator() {
                
                @Override
                public Actor generate(ID id) {
                    return new TunnelInstanceActor(tunnel, connect.transport);
                }
            });
            // Recording the id and clearing the error makes the tunnel's public state reflect the
            // new connection.
            tunnel.tunnelInstanceID = tunnelInstance.id();
            tunnel.errorMessage = "";
        }
    }
    
    @Override
    public void childStopped(ActorContext ctx, ActorRef sender) {
        // Compares by reference; only the loss of the current instance matters. A factory tunnel
        // can get a new transport and so goes DISCONNECTED and retries, while a fixed-transport
        // tunnel cannot and so becomes CLOSED and finishes.
        if (tunnelInstance == sender) {
            tunnelInstance = null;
            tunnelInstanceLife = null;
            tunnel.tunnelInstanceID = null;
            if (tunnel.transportFactory != null) {
                tunnel.status = Tunnel.TunnelStatus.DISCONNECTED;
                ctx.log().info("tunnel instance ended, will attempt reconnect");
                scheduleAttemptconnect(ctx.self(), ctx.exec(), ctx.log());
            }
            else {
                tunnel.status = Tunnel.TunnelStatus.CLOSED;
                ctx.log().info("tunnel instance ended, will terminate");
                ctx.self().finish();
            }
        }
    }

    /**
     * Static, because it is called from preStart and from factory listener threads. If the
     * delivery future fails, the transport is closed, since no actor will ever own it.
     */
    private static void connect(final TunnelTransport transport, final ActorRef self, final ScheduledExecutorService exec,final Logger localLog) {
        TransportConnectMsg connect  = new TransportConnectMsg(transport);
        final ListenableFuture<Void> delivery = self.send(connect);
        delivery.addListener(new Runnable() {
            
            @Override
            public void run() {
                try {
                    delivery.get();
                }
                catch (Exception e) {
                    localLog.log(Level.WARNING,"Failed to deliver tunnel transport, will close and do nothing further",e);
                    try {
                        connect.transport.close();
                    }
                    catch (IOException e1) {
                        localLog.log(Level.WARNING, "issue when closing undeliverd connection", e1);
                    }
                }
                
            }
        }, exec);
    }

    @Override
    public void postStop(ActorContext ctx) {
        // Tells the parent this tunnel is gone, with alive false.
        ctx.parent().send(new TunnelManagerActor.TunnelLife(tunnel,false),ctx.self());
        
        ctx.log().info("stopped");        
    }

}
