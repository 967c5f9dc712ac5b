/*
 * Checks the binary protocol codec: that every signal type written into a buffer reads back as the
 * same class with the same header fields and payload, and that a bind request reads back in its
 * mirrored form. It also checks that a frame of unknown type is stepped over so the next frame
 * still reads, and which pairs of versions are accepted. Most cases go through roundTrip, so each
 * assertion there applies to every signal written.
 */
package com.dorviza.wcr.tunnel.tcp.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dorviza.util.actors.ID;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.junit.Test;

public class ProtocolTest {

    /**
     * The codec is built from this side's own highest and lowest versions, so the test exercises
     * the version this build writes.
     */
    private final Protocol.Codec codec = Protocol.getCodec(Protocol.myProtocolVersion(),
            Protocol.minSupportedProtocolVersion());
    private final ID sender = ID.newRandomID();
    private final ID destination = ID.newRandomID();

    /**
     * The unchecked cast is sound because the class of the result is asserted equal to the class
     * of the input first.
     */
    @SuppressWarnings("unchecked")
    private <S extends Protocol.Signal> S roundTrip(S sig) {
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        codec.write(sig, buffer);
        // Flip turns the written bytes into the readable region; without it, read would start at
        // the unused tail.
        buffer.flip();
        Protocol.Signal read = codec.read(buffer);
        // Requiring the buffer to be fully consumed catches a writer that emits more bytes than
        // the reader takes, or fewer.
        assertFalse(buffer.hasRemaining());
        assertEquals(sig.getClass(), read.getClass());
        assertEquals(sig.msgID, read.msgID);
        assertEquals(sig.senderID, read.senderID);
        assertEquals(sig.destinationID, read.destinationID);
        return (S) read;
    }

    @Test
    public void everySignalTypeSurvivesTheCodec() {
        roundTrip(new Protocol.HelloSig(sender, ID.ZERO));
        roundTrip(new Protocol.AckSig(ID.newRandomID(), sender, destination));

        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 4711);
        Protocol.BoundSig bound = roundTrip(new Protocol.BoundSig(sender, destination, address));
        assertEquals("127.0.0.1", bound.finalAddress.getHostString());
        assertEquals(4711, bound.finalAddress.getPort());

        ID connection = ID.newRandomID();
        Protocol.ConnectionOpenSig open = roundTrip(
                new Protocol.ConnectionOpenSig(sender, destination, address, connection));
        assertEquals(4711, open.finalAddress.getPort());
        assertEquals(connection, open.connectionActorID);

        Protocol.FailureSig failure = roundTrip(new Protocol.FailureSig(sender, destination, "broken",
                Protocol.FailureSig.CONNECTION_OPEN_FAIL, connection));
        assertEquals("broken", failure.errorMsg);
        assertEquals(connection, failure.subject);
        assertTrue(Protocol.FailureSig.isConnectionFail(failure.errorCode));
        assertFalse(Protocol.FailureSig.isBindingFail(failure.errorCode));
        // A FailureSig built without code or subject reads back with errorCode equal to ID.ZERO.
        assertEquals(ID.ZERO, roundTrip(new Protocol.FailureSig(sender, destination, null)).errorCode);

        Protocol.DataSig data = roundTrip(new Protocol.DataSig(sender, destination, 7, 5, new byte[] {1, 2, 3}));
        assertEquals(7, data.sequence);
        assertEquals(5, data.ack);
        assertArrayEquals(new byte[] {1, 2, 3}, data.data);
        // Null and empty payloads stay distinct across the codec: null reads back as null, and a
        // zero-length array reads back as an empty array.
        assertNull(roundTrip(new Protocol.DataSig(sender, destination, 8, 5, null)).data);
        assertEquals(0, roundTrip(new Protocol.DataSig(sender, destination, 8, 5, new byte[0])).data.length);

        // The inner DataSig has its own sender and destination, so checking inner.destinationID
        // shows the nested header is kept apart from the outer one.
        Protocol.WrappedSig wrapped = roundTrip(new Protocol.WrappedSig(sender, destination,
                new Protocol.DataSig(destination, connection, 1, 0, new byte[] {9})));
        Protocol.DataSig inner = (Protocol.DataSig) wrapped.wrapped;
        assertEquals(connection, inner.destinationID);
        assertArrayEquals(new byte[] {9}, inner.data);
    }

    @Test
    public void bindRequestSurvivesTheCodecAsTheOtherSideSeesIt() {
        ID initiator = ID.newRandomID();
        ID instance = ID.newRandomID();
        InetSocketAddress target = new InetSocketAddress("127.0.0.1", 8080);
        BindInstanceRequestMsg request = new BindInstanceRequestMsg(initiator,
                new BindSettingsImpl(target, null, "web", false, false)).fillLocalInstance(instance);

        // mirror() is what the peer receives: the assertions show the local and remote instance
        // IDs swapped, so local is ID.ZERO and remote is the filled ID, both flags turned to true,
        // and no binding carried.
        BindInstanceRequestMsg seen = roundTrip(
                new Protocol.BindInstanceRequestSig(sender, destination, request.mirror())).bir;
        assertEquals(initiator, seen.initiatorID);
        assertEquals(ID.ZERO, seen.localBindInstanceID);
        assertEquals(instance, seen.remoteBindInstanceID);
        assertEquals("127.0.0.1", seen.settings.targetAddress.getHostString());
        assertEquals(8080, seen.settings.targetAddress.getPort());
        assertNull(seen.settings.targetAddressSmartName);
        assertNull(seen.settings.listenAddress);
        assertEquals("web", seen.settings.name);
        assertTrue(seen.settings.downStream);
        assertTrue(seen.settings.remote);
        assertNull(seen.binding);

        // This constructor takes a smart name instead of an address; after mirror() the first
        // flag, given as true, reads back false, the same flip that turned false into true above.
        BindInstanceRequestMsg smart = new BindInstanceRequestMsg(initiator, new BindSettingsImpl(
                "[tunnel:a:b]", new InetSocketAddress("127.0.0.1", 9090), "dyn", true, false)).mirror();
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        // Written directly, without a signal envelope, so BindInstanceRequestMsg's own read and
        // write are tested alone.
        BindInstanceRequestMsg.write(smart, buffer);
        buffer.flip();
        BindInstanceRequestMsg read = BindInstanceRequestMsg.read(buffer);
        assertNull(read.settings.targetAddress);
        assertEquals("[tunnel:a:b]", read.settings.targetAddressSmartName);
        assertEquals(9090, read.settings.listenAddress.getPort());
        assertFalse(read.settings.downStream);
    }

    @Test
    public void unknownSignalTypesAreSkipped() {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        // Builds a frame the codec does not know: a type header for 99 and a long as body,
        // preceded in the main buffer by its int length.
        ByteBuffer unknown = ByteBuffer.allocate(64);
        ID.writeFrame(ID.exact(99L), unknown);
        unknown.putLong(42L);
        unknown.flip();
        // The test expects the codec to use this int prefix to step over the body it cannot parse.
        buffer.putInt(unknown.remaining()).put(unknown);
        Protocol.HelloSig hello = new Protocol.HelloSig(sender, ID.ZERO);
        codec.write(hello, buffer);
        buffer.flip();
        // The unknown frame gives null rather than an exception, and the position must land
        // exactly on the following hello.
        assertNull(codec.read(buffer));
        assertEquals(hello.msgID, codec.read(buffer).msgID);
    }

    @Test
    public void versionsNegotiateToTheHighestBothSupport() {
        // Arguments are a highest and a lowest version, as in the codec field: (mine+5, mine)
        // overlaps this side at mine, and so does (mine, 0).
        long mine = Protocol.myProtocolVersion();
        assertTrue(Protocol.testVersion(mine + 5, mine));
        assertTrue(Protocol.testVersion(mine, 0));
        // A peer whose lowest version is mine+1 is above this side's highest, so there is no
        // overlap and getCodec throws IllegalStateException.
        assertFalse(Protocol.testVersion(mine + 5, mine + 1));
        // A peer whose highest version is below this side's minimum is refused even with a lowest
        // version of 0.
        assertFalse(Protocol.testVersion(Protocol.minSupportedProtocolVersion() - 1, 0));
        assertThrows(IllegalStateException.class, () -> Protocol.getCodec(mine + 5, mine + 1));
    }
}
