/*
 * Holds one binding's settings in final fields and serves them through the BindingSettings
 * getters. The two short constructors set either a target address or a smart name, leave the other
 * null, and delegate to the full constructor. BindInstanceRequestMsg uses the full constructor for
 * mirrored and wire-read copies.
 */
package com.dorviza.wcr.tunnel.tcp.impl;

import com.dorviza.wcr.tunnel.tcp.api.BindingSettings;

import java.net.InetSocketAddress;

/*
 * Settings of one binding: where it forwards to (a fixed address or a smart name resolved per connection),
 * where it listens, its name, its direction and whether it was evoked by the other side.
 */
class BindSettingsImpl implements BindingSettings {

    final InetSocketAddress targetAddress;
    final String targetAddressSmartName;
    final InetSocketAddress listenAddress;
    final String name;
    /**
     * True on the side that connects to the target for each connection; the other side listens.
     * mirror flips it, so the two sides differ.
     */
    final boolean downStream;
    final boolean remote;

    BindSettingsImpl(InetSocketAddress targetAddress, InetSocketAddress listenAddress, String name,
            boolean downStream, boolean remote) {
        // The smart name stays null, so connections go to this fixed address.
        this(targetAddress, null, listenAddress, name, downStream, remote);
    }

    BindSettingsImpl(String targetAddressSmartName, InetSocketAddress listenAddress, String name,
            boolean downStream, boolean remote) {
        // The target address stays null, so the name is resolved through the tunnel manager each
        // time a connection is opened.
        this(null, targetAddressSmartName, listenAddress, name, downStream, remote);
    }

    BindSettingsImpl(InetSocketAddress targetAddress, String targetAddressSmartName, InetSocketAddress listenAddress,
            String name, boolean downStream, boolean remote) {
        this.targetAddress = targetAddress;
        this.targetAddressSmartName = targetAddressSmartName;
        this.listenAddress = listenAddress;
        this.name = name;
        this.downStream = downStream;
        this.remote = remote;
    }

    @Override
    public InetSocketAddress targetAddress() {
        return targetAddress;
    }

    @Override
    public String targetAddressSmartName() {
        return targetAddressSmartName;
    }

    @Override
    public InetSocketAddress listenAddress() {
        return listenAddress;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public boolean downStream() {
        return downStream;
    }

    @Override
    public boolean remote() {
        return remote;
    }

}
