/*
 * Carries one binding-instance request as an immutable value. The fill methods return copies with
 * one more field set, and mirror builds the request as the other side sees it. read and write give
 * its wire form: three ids, both addresses, the smart name and the name, then two flag bytes. The
 * binding and its actor are never written, so a request that was read has both null until it is
 * filled locally.
 */
package com.dorviza.wcr.tunnel.tcp.impl;

import com.dorviza.util.actors.ActorRef;
import com.dorviza.util.actors.ID;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/*
 * Request for a binding instance on both sides of a tunnel instance. It travels from the binding actor to its
 * tunnel instance, and as REQUEST_BINDING signal to the other side, which sees it mirrored. Instance ids that are
 * not known yet are ID.ZERO.
 */
class BindInstanceRequestMsg {

    final ID initiatorID;
    final BindSettingsImpl settings;
    final ID localBindInstanceID;
    final ID remoteBindInstanceID;
    // the binding on this side and its actor; null when not known here
    final BindingImpl binding;
    final ActorRef bindingActor;

    BindInstanceRequestMsg(ID initiatorID, BindSettingsImpl settings) {
        // A fresh request: both instance ids are ID.ZERO and no local binding is attached yet.
        this(initiatorID, settings, ID.ZERO, ID.ZERO, null, null);
    }

    private BindInstanceRequestMsg(ID initiatorID, BindSettingsImpl settings, ID localBindInstanceID,
            ID remoteBindInstanceID, BindingImpl binding, ActorRef bindingActor) {
        this.initiatorID = initiatorID;
        this.settings = settings;
        this.localBindInstanceID = localBindInstanceID;
        this.remoteBindInstanceID = remoteBindInstanceID;
        this.binding = binding;
        this.bindingActor = bindingActor;
    }

    BindInstanceRequestMsg fillLocalBinding(BindingImpl localBinding, ActorRef localBindingActor) {
        return new BindInstanceRequestMsg(initiatorID, settings, localBindInstanceID, remoteBindInstanceID,
                localBinding, localBindingActor);
    }

    BindInstanceRequestMsg fillLocalInstance(ID localInstanceID) {
        return new BindInstanceRequestMsg(initiatorID, settings, localInstanceID, remoteBindInstanceID, binding,
                bindingActor);
    }

    // the request as the other side sees it
    BindInstanceRequestMsg mirror() {
        // downStream is flipped so that exactly one side listens, and remote is set to true. The
        // two instance ids swap places, and the local binding and actor are dropped because they
        // do not exist on the other side.
        BindSettingsImpl mirrored = new BindSettingsImpl(settings.targetAddress, settings.targetAddressSmartName,
                settings.listenAddress, settings.name, !settings.downStream, true);
        return new BindInstanceRequestMsg(initiatorID, mirrored, remoteBindInstanceID, localBindInstanceID, null, null);
    }

    static BindInstanceRequestMsg read(ByteBuffer buffer) {
        // The read order must match write field for field, or every later field is misread.
        ID initiatorID = ID.readFrame(buffer);
        ID localBindInstanceID = ID.readFrame(buffer);
        ID remoteBindInstanceID = ID.readFrame(buffer);
        InetSocketAddress targetAddress = readAddress(buffer);
        String targetAddressSmartName = Protocol.readString(buffer);
        InetSocketAddress listenAddress = readAddress(buffer);
        String name = Protocol.readString(buffer);
        // Any non-zero byte reads as true.
        boolean downStream = buffer.get() != 0;
        boolean remote = buffer.get() != 0;
        BindSettingsImpl settings = new BindSettingsImpl(targetAddress, targetAddressSmartName, listenAddress, name,
                downStream, remote);
        return new BindInstanceRequestMsg(initiatorID, settings, localBindInstanceID, remoteBindInstanceID, null,
                null);
    }

    static void write(BindInstanceRequestMsg msg, ByteBuffer buffer) {
        ID.writeFrame(msg.initiatorID, buffer);
        ID.writeFrame(msg.localBindInstanceID, buffer);
        ID.writeFrame(msg.remoteBindInstanceID, buffer);
        writeAddress(msg.settings.targetAddress, buffer);
        Protocol.writeString(msg.settings.targetAddressSmartName, buffer);
        writeAddress(msg.settings.listenAddress, buffer);
        Protocol.writeString(msg.settings.name, buffer);
        buffer.put((byte) (msg.settings.downStream ? 1 : 0));
        buffer.put((byte) (msg.settings.remote ? 1 : 0));
    }

    private static InetSocketAddress readAddress(ByteBuffer buffer) {
        String host = Protocol.readString(buffer);
        int port = buffer.getInt();
        // A null host string stands for a null address, but its port int is still read to keep the
        // stream aligned. A present address comes back unresolved and is resolved where it is
        // used.
        return host == null ? null : InetSocketAddress.createUnresolved(host, port);
    }

    private static void writeAddress(InetSocketAddress address, ByteBuffer buffer) {
        Protocol.writeString(address == null ? null : address.getHostString(), buffer);
        // A null address is written as a null string and port 0, so the field layout is the same
        // with or without an address.
        buffer.putInt(address == null ? 0 : address.getPort());
    }
}
