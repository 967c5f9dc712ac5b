/*
 * Exposes one tunnel through the Tunnel API and holds the state that its TunnelActor writes and
 * other threads read, which is why most fields are volatile. Each constructor validates the
 * settings, builds the policy and then starts the actor under the given parent context. One form
 * gives the actor a transport factory and so allows reconnects; the other gives it a single fixed
 * transport. Binding creation sends a BindingRequestMsg to the actor and blocks for the result.
 * Policy checks run the manager's policy first and then this tunnel's custom policy.
 */
package com.dorviza.wcr.tunnel.tcp.impl;

import com.dorviza.util.actors.Actor;
import com.dorviza.util.actors.ActorContext;
import com.dorviza.util.actors.ActorGenerator;
import com.dorviza.util.actors.ActorRef;
import com.dorviza.util.actors.ID;
import com.dorviza.util.log.LogFactory;
import com.dorviza.wcr.tunnel.tcp.api.Binding;
import com.dorviza.wcr.tunnel.tcp.api.BindingSettings;
import com.dorviza.wcr.tunnel.tcp.api.PolicyRefusalException;
import com.dorviza.wcr.tunnel.tcp.api.TransportFactory;
import com.dorviza.wcr.tunnel.tcp.api.Tunnel;
import com.dorviza.wcr.tunnel.tcp.api.TunnelException;
import com.dorviza.wcr.tunnel.tcp.api.TunnelManger;
import com.dorviza.wcr.tunnel.tcp.api.TunnelPolicy;
import com.dorviza.wcr.tunnel.tcp.api.TunnelPolicyCustom;
import com.dorviza.wcr.tunnel.tcp.api.TunnelSettings;
import com.dorviza.wcr.tunnel.tcp.api.TunnelTransport;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

class TunnelImpl implements Tunnel {
    private static final Logger log = LogFactory.getLogger(TunnelImpl.class);
    final TunnelManagerImpl tunnelManager;
    private final  ActorRef tunnelActor;
    /**
     * Combines the manager-wide policy with this tunnel's custom one. A refusal from the manager
     * call is thrown before the custom policy is consulted and without the warning log. A custom
     * refusal is logged and then rethrown unchanged.
     */
    private final class TunnelPolicyImpl implements TunnelPolicy {
        
        final TunnelPolicyCustom customTunnelPolicy;
        
        public TunnelPolicyImpl(TunnelPolicyCustom customTunnelPolicy) {
            super();
            this.customTunnelPolicy = customTunnelPolicy;
        }

        @Override
        public void allowBinding(final BindingSettings settings)
                throws PolicyRefusalException {
            TunnelImpl.this.tunnelManager.policy().allowBinding(TunnelImpl.this.settings,settings);
            try {
                customTunnelPolicy.allowBinding(tunnelManager,TunnelImpl.this.settings,settings);
                log.log(Level.FINE,"allowing binding: ({0},{1})",new Object[]{TunnelImpl.this.settings,settings});
            }
            catch (PolicyRefusalException e) {
                log.log(Level.WARNING,"binding refused: (" + TunnelImpl.this.settings +"," + settings+")",e);
                throw e;
            }
        }

        @Override
        public void allowConnection(final BindingSettings settings)
                throws PolicyRefusalException {
            TunnelImpl.this.tunnelManager.policy().allowConnection(TunnelImpl.this.settings,settings);                        
            try {
                customTunnelPolicy.allowConnection(tunnelManager,TunnelImpl.this.settings,settings);
                log.log(Level.FINE,"allowing connection: ({0},{1})",new Object[]{TunnelImpl.this.settings,settings});
            }
            catch (PolicyRefusalException e) {
                log.log(Level.WARNING,"connection refused: (" + TunnelImpl.this.settings +"," + settings+")",e);
                throw e;
            }
        }
        
    }
    /**
     * Set by TunnelActor when an instance starts and cleared when it stops; null means no
     * instance.
     */
    volatile ID tunnelInstanceID=null;
    /**
     * Only read here, by toString.
     */
    volatile PairingState paringState = PairingState.NONE;
    volatile ID pairID = null;
    /**
     * Null for fixed-transport tunnels; TunnelActor uses this to choose between retrying and
     * closing.
     */
    final TransportFactory transportFactory; 
	final TunnelSettings settings;
	private final TunnelPolicy policy;
    volatile TunnelStatus status = TunnelStatus.DISCONNECTED;
    /**
     * Starts as an empty unmodifiable list; TunnelActor replaces it whole on every binding life
     * change.
     */
    volatile List<Binding> bindings = Collections.unmodifiableList(new ArrayList<Binding>());
	/**
	 * Empty once an instance starts; set to a failure text when the factory fails to supply a
	 * transport.
	 */
	volatile String errorMessage="";

    /**
     * Factory form: the actor gets a null transport, so its preStart turns to the factory. The
     * actor is created last because its preStart and receive read transportFactory and policy,
     * which must already be set. A null custom policy throws before any actor exists.
     */
    public TunnelImpl(final TunnelManagerImpl tunnelManager,
            final ActorContext parentCtx,
            final TransportFactory transportFactory,
            TunnelSettings settings) {
        super();
        this.tunnelManager = tunnelManager;
        this.transportFactory = transportFactory;
        this.settings = settings;
        TunnelPolicyCustom customTunnelPolicy = settings.customTunnelPolicy();
        if (customTunnelPolicy == null) {
            throw new IllegalArgumentException("customTunnelPolicy cannot be null");
        }
        this.policy = new TunnelPolicyImpl(customTunnelPolicy);
        this.tunnelActor = parentCtx.newActor(new ActorGenerator() {
            
            @Override
            public Actor generate(ID id) {
                return new TunnelActor(TunnelImpl.this, null);
            }
        });
    }

	/**
	 * Fixed-transport form: transportFactory is null, so when the instance ends the tunnel becomes
	 * CLOSED instead of reconnecting.
	 */
	public TunnelImpl(final TunnelManagerImpl tunnelManager,
            final ActorContext parentCtx,
            final TunnelTransport transport,
            TunnelSettings settings) {
        super();
        this.tunnelManager = tunnelManager;
        this.transportFactory = null;
        this.settings = settings;
        TunnelPolicyCustom customTunnelPolicy = settings.customTunnelPolicy();
        if (customTunnelPolicy == null) {
            throw new IllegalArgumentException("customTunnelPolicy cannot be null");
        }
        this.policy = new TunnelPolicyImpl(customTunnelPolicy);
        this.tunnelActor = parentCtx.newActor(new ActorGenerator() {
            
            @Override
            public Actor generate(ID id) {
                return new TunnelActor(TunnelImpl.this, transport);
            }
        });
    }
    
    @Override
	public List<Binding> bindings() {
		return bindings;
	}
	
	@Override
	public TunnelManger tunnelManager() {
		return tunnelManager;
	}

	@Override
	public ID id() {
		return tunnelActor.id();
	}
	
	/**
	 * Waits at most one minute for the actor to complete msg.result. Interruption, timeout, and a
	 * policy or construction exception (wrapped as ExecutionException) all surface as
	 * TunnelException.
	 */
	private Binding bindingImpl(BindSettingsImpl settings) throws TunnelException {
	    TunnelActor.BindingRequestMsg msg = new TunnelActor.BindingRequestMsg(settings);
	    try {
            return tunnelActor.send(msg,msg.result).get(1, TimeUnit.MINUTES);
        }
        catch (InterruptedException | TimeoutException
                | ExecutionException e) {
            String fail = "Failed to create binding";
            log.log(Level.SEVERE, fail, e);
            throw new TunnelException(fail,e);
        }
	}

	@Override
	public Binding createDownStreamBinding(
			InetSocketAddress targetAddress, String name) throws TunnelException {
		// A null listen address delegates to the three-argument form.
		return createDownStreamBinding(targetAddress,null,name);
	}
	
	@Override
	public Binding createUpStreamBinding(
			InetSocketAddress targetAddress, String name) throws TunnelException {
		return createUpStreamBinding(targetAddress,null,name);
	}
	
	@Override
	public Binding createDownStreamBinding(InetSocketAddress targetAddress,
			InetSocketAddress listenAddress, String name) throws TunnelException {
		// Down-stream passes true as the fourth BindSettingsImpl argument and up-stream passes
		// false; both pass false as the fifth.
		return bindingImpl(new BindSettingsImpl(targetAddress,listenAddress,name,true,false));
	}
	
	@Override
	public Binding createUpStreamBinding(InetSocketAddress targetAddress,
			InetSocketAddress listenAddress, String name) throws TunnelException {
		return bindingImpl(new BindSettingsImpl(targetAddress,listenAddress,name,false,false));
	}

    @Override
    public Binding createDynamicTargetDownStreamBinding(
            String targetAddressSmartName, String name) throws TunnelException {
        // The target is given as a smart-name string instead of a socket address; the two forms
        // differ only in the listen address, which here is null.
        return createDynamicTargetDownStreamBinding(targetAddressSmartName,null,name);
    }

    @Override
    public Binding createDynamicTargetUpStreamBinding(
            String targetAddressSmartName, String name) throws TunnelException {
        return createDynamicTargetUpStreamBinding(targetAddressSmartName,null,name);
    }

    @Override
    public Binding createDynamicTargetDownStreamBinding(
            String targetAddressSmartName, InetSocketAddress listenAddress,
            String name) throws TunnelException {
        return bindingImpl(new BindSettingsImpl(targetAddressSmartName,listenAddress,name,true,false));
    }

    @Override
    public Binding createDynamicTargetUpStreamBinding(
            String targetAddressSmartName, InetSocketAddress listenAddress,
            String name) throws TunnelException {
        return bindingImpl(new BindSettingsImpl(targetAddressSmartName,listenAddress,name,false,false));
    }
    
    @Override
	public void close() throws IOException {
		// Only asks the actor to finish and returns without waiting; closeAwaitHandle gives the
		// future for completion.
		tunnelActor.finish();
	}

	@Override
	public TunnelStatus status() {
		// Once the actor has stopped, this reports CLOSED whatever the stored status says.
		if (tunnelActor.running()) {
			return status;
		}
		else {
			return TunnelStatus.CLOSED;
		}
	}
	
	@Override
	public String toString() {
		// Calls status() rather than reading the field, so a stopped tunnel prints as CLOSED.
		return "Tunnel " + id() + "; name: " + settings.name() + "; status: " + status() + "; #bindings: "
				+ bindings.size() + "; instance: " + tunnelInstanceID + "; pair: " + pairID + "; paring state: "
				+ paringState;
	}

	@Override
	public ListenableFuture<Void> closeAwaitHandle() {
		return tunnelActor.awaitHandle();
	}

	@Override
	public String errorMessage() {
		return errorMessage;
	}

    @Override
    public String name() {
        return settings.name();
    }

    @Override
    public TunnelPolicy policy() {
        return policy;
    }
}
