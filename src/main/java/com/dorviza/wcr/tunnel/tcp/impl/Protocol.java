/*
 * Defines the TCP tunnel's signal types, the versioned codecs that turn signals into
 * length-prefixed byte frames and back, and the choice of a version both ends accept. The static
 * initializer builds version 1 from a copy of an empty base map, registers one SignalCodec per
 * type ID, and then takes the highest and lowest registered keys as this side's version range.
 * getCodec intersects both ranges and returns the codec of the highest common version. Codec.write
 * frames a signal as an int size, the type ID, the three header IDs written by SignalCodec, and
 * then the type-specific body; Codec.read reverses those steps. Actor helpers unwrap a WrappedSig
 * for a child and hand outgoing signals to the parent.
 */
package com.dorviza.wcr.tunnel.tcp.impl;

import com.dorviza.util.actors.Actor;
import com.dorviza.util.actors.ActorContext;
import com.dorviza.util.actors.ID;
import com.dorviza.util.log.LogFactory;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.CheckForNull;

/*
 * Wire protocol of the TCP tunnel: signal types, the signals themselves, their encoding/decoding per protocol
 * version and the selection of a codec version both sides support.
 */
public final class Protocol {


    private static final Logger log = LogFactory.getLogger(Protocol.class);

    /**
     * Both bounds are set at the end of the static block from the TreeMap's keys; with only
     * version 1 registered, both are 1.
     */
    private static final long MY_PROTOCOL_VERION;     // latest version
    private static final long MIN_SUPPORTED_PROTOCOL_VERION;  // oldest supported version

    ////////////////// protocol ID's ///////////////////////////////////////////////////

    static final ID HELLO = ID.exact(1L);
    /**
     * Each type ID is written first in a frame, after the size, and is the key for the codec
     * lookup on both ends, so the values must stay distinct and unchanged.
     */
    static final ID DATA = ID.exact(2L);
    static final ID WRAPPED = ID.exact(3L); // encapsulation of another Signal
    static final ID ACK = ID.exact(4L);
    static final ID REQUEST_BINDING = ID.exact(5L);
    static final ID BOUND = ID.exact(6L);
    static final ID FAILURE = ID.exact(7L);  // message indicates failure, can be for a connection or for a binding
    static final ID CONNECTION_OPEN = ID.exact(8L);

    ///////////////// codecs ///////////////////////////////////////////////////////////////

    private static final TreeMap<Long, Codec> verionCodecMap = new TreeMap<>();

    static {
        // version 0 is the base, it is not registered itself
        Codec v0 = new Codec(0L, new HashMap<ID, SignalCodec>());

        // now version 1, starting from a copy of the base codecs
        HashMap<ID, SignalCodec> clone = (HashMap<ID, SignalCodec>) v0.signalCodecMap.clone();
        // Cloning gives v1 its own map, so the registrations below do not touch v0's map; v0 is
        // never put into verionCodecMap, so getCodec can never return it.
        Codec v1 = new Codec(1L, clone);
        // The map is keyed by version and kept sorted, which lets lastKey and firstKey give the
        // newest and oldest supported versions.
        verionCodecMap.put(v1.codecVersion, v1);

        // HELLO has no body; reading uses the private constructor so the received msgID is kept
        // instead of a new random one.
        v1.signalCodecMap.put(HELLO,
                new SignalCodec() {
                    @Override
                    protected Signal subRead(ID type, ID msgID, ID senderID, ID destinationID, ByteBuffer content,
                            Codec codec) {
                        return new HelloSig(msgID, senderID, destinationID);
                    }

                    @Override
                    protected void subWrite(Signal sig, ByteBuffer buffer, Codec codec) {
                        // nothing special
                    }
                });
        v1.signalCodecMap.put(ACK,
                new SignalCodec() {
                    @Override
                    protected Signal subRead(ID type, ID msgID, ID senderID, ID destinationID, ByteBuffer content,
                            Codec codec) {
                        return new AckSig(msgID, senderID, destinationID);
                    }

                    @Override
                    protected void subWrite(Signal sig, ByteBuffer buffer, Codec codec) {
                        // nothing special
                    }
                });
        v1.signalCodecMap.put(BOUND,
                new SignalCodec() {

                    @Override
                    protected Signal subRead(ID type, ID msgID, ID senderID, ID destinationID, ByteBuffer content,
                            Codec codec) {
                        // Java evaluates arguments left to right, so the host string is read
                        // before the port int, matching the write order below.
                        return new BoundSig(msgID, senderID, destinationID,
                                InetSocketAddress.createUnresolved(readString(content), content.getInt()));
                    }

                    @Override
                    protected void subWrite(Signal sig, ByteBuffer buffer, Codec codec) {
                        if (sig instanceof BoundSig) {
                            BoundSig big = (BoundSig) sig;
                            // getHostString gives the hostname or literal address without a
                            // reverse lookup; the address must not be null here or writing fails.
                            writeString(big.finalAddress.getHostString(), buffer);
                            buffer.putInt(big.finalAddress.getPort());
                        }
                        else {
                            String msg = "Illegal State, BoundSig codec called with non BoundSig signal: " + sig;
                            log.log(Level.SEVERE, msg);
                            throw new IllegalStateException(msg);
                        }
                    }
                });
        // The body of a WRAPPED frame is a complete nested frame (size, type, header, body)
        // encoded with the same codec, so wrapping can nest.
        v1.signalCodecMap.put(WRAPPED,
                new SignalCodec() {

                    @Override
                    protected Signal subRead(ID type, ID msgID, ID senderID, ID destinationID, ByteBuffer content,
                            Codec codec) {
                        // The inner read returns null for an empty or unknown inner frame, and the
                        // whole wrapper then decodes to null too.
                        Signal wrapped = codec.read(content);
                        return wrapped == null ? null : new WrappedSig(msgID, senderID, destinationID, wrapped);
                    }

                    @Override
                    protected void subWrite(Signal sig, ByteBuffer buffer, Codec codec) {
                        if (sig instanceof WrappedSig) {
                            // The inner write reserves and fills its own size slot inside the
                            // outer frame, so the outer size covers the whole nested frame.
                            codec.write(((WrappedSig) sig).wrapped, buffer);
                        }
                        else {
                            String msg = "Illegal State, Wrapped codec called with non wrapped signal: " + sig;
                            log.log(Level.SEVERE, msg);
                            throw new IllegalStateException(msg);
                        }
                    }
                });

        v1.signalCodecMap.put(REQUEST_BINDING,
                new SignalCodec() {
                    @Override
                    protected Signal subRead(ID type, ID msgID, ID senderID, ID destinationID, ByteBuffer content,
                            Codec codec) {
                        // The body layout is entirely up to BindInstanceRequestMsg's own read and
                        // write, which must stay symmetric.
                        return new BindInstanceRequestSig(msgID, senderID, destinationID,
                                BindInstanceRequestMsg.read(content));
                    }

                    @Override
                    protected void subWrite(Signal sig, ByteBuffer buffer, Codec codec) {
                        if (sig instanceof BindInstanceRequestSig) {
                            BindInstanceRequestSig birs = (BindInstanceRequestSig) sig;
                            BindInstanceRequestMsg.write(birs.bir, buffer);
                        }
                        else {
                            String msg = "Illegal State, BindInstanceRequestSig codec called with non BindInstanceRequestSig: "
                                    + sig;
                            log.log(Level.SEVERE, msg);
                            throw new IllegalStateException(msg);
                        }
                    }
                });

        v1.signalCodecMap.put(FAILURE,
                new SignalCodec() {

                    @Override
                    protected Signal subRead(ID type, ID msgID, ID senderID, ID destinationID, ByteBuffer content,
                            Codec codec) {
                        // Arguments are evaluated left to right: message string, then error code,
                        // then subject, the same order the write below uses.
                        return new FailureSig(msgID, senderID, destinationID, readString(content), ID.readFrame(content),
                                ID.readFrame(content));
                    }

                    @Override
                    protected void subWrite(Signal sig, ByteBuffer buffer, Codec codec) {
                        if (sig instanceof FailureSig) {
                            FailureSig fig = (FailureSig) sig;
                            writeString(fig.errorMsg, buffer);
                            ID.writeFrame(fig.errorCode, buffer);
                            ID.writeFrame(fig.subject, buffer);
                        }
                        else {
                            String msg = "Illegal State, Failure codec called with non Failure signal: " + sig;
                            log.log(Level.SEVERE, msg);
                            throw new IllegalStateException(msg);
                        }
                    }
                });

        v1.signalCodecMap.put(CONNECTION_OPEN,
                new SignalCodec() {
                    @Override
                    protected Signal subRead(ID type, ID msgID, ID senderID, ID destinationID, ByteBuffer content,
                            Codec codec) {
                        // Reads host, port and then the connection actor ID, in the order written
                        // by subWrite.
                        return new ConnectionOpenSig(msgID, senderID, destinationID,
                                InetSocketAddress.createUnresolved(readString(content), content.getInt()),
                                ID.readFrame(content));
                    }

                    @Override
                    protected void subWrite(Signal sig, ByteBuffer buffer, Codec codec) {
                        if (sig instanceof ConnectionOpenSig) {
                            ConnectionOpenSig cos = (ConnectionOpenSig) sig;
                            writeString(cos.finalAddress.getHostString(), buffer);
                            buffer.putInt(cos.finalAddress.getPort());
                            ID.writeFrame(cos.connectionActorID, buffer);
                        }
                        else {
                            String msg = "Illegal State, ConnectionOpenSig codec called with non ConnectionOpenSig signal: " + sig;
                            log.log(Level.SEVERE, msg);
                            throw new IllegalStateException(msg);
                        }
                    }
                });

        v1.signalCodecMap.put(DATA,
                new SignalCodec() {

                    @Override
                    protected Signal subRead(ID type, ID msgID, ID senderID, ID destinationID, ByteBuffer content,
                            Codec codec) {
                        // The body layout is sequence (8 bytes), ack (8 bytes), length (4 bytes)
                        // and the payload; 100 payload bytes give a 120-byte body.
                        long seq = content.getLong();
                        long ack = content.getLong();
                        int size = content.getInt();
                        // Checking against remaining before allocating stops a corrupt length,
                        // such as 1000 with 10 bytes left, from allocating a large array; the
                        // exception goes out of Codec.read after its finally block repositions the
                        // buffer.
                        if (size > content.remaining()) {
                            throw new BufferUnderflowException();
                        }
                        byte[] data = null;
                        // A length of -1 (any negative in fact) decodes to null data, and 0
                        // decodes to an empty array, so null and empty survive the round trip as
                        // distinct values.
                        if (size >= 0) {
                            data = new byte[size];
                        }
                        if (size > 0) {
                            // Copying into a fresh array keeps the DataSig independent of the
                            // receive buffer, which is reused and moved on after decoding.
                            content.get(data);  // we do not use slice
                        }
                        return new DataSig(msgID, senderID, destinationID, seq, ack, data);
                    }

                    @Override
                    protected void subWrite(Signal sig, ByteBuffer buffer, Codec codec) {
                        if (sig instanceof DataSig) {
                            DataSig ds = (DataSig) sig;
                            buffer.putLong(ds.sequence);
                            buffer.putLong(ds.ack);
                            if (ds.data != null) {
                                buffer.putInt(ds.data.length);
                                if (ds.data.length > 0) {
                                    buffer.put(ds.data);
                                }
                            }
                            else {
                                // The -1 length pairs with the negative check in subRead, which
                                // turns it back into null.
                                buffer.putInt(-1);  // -1 marks null data
                            }
                        }
                        else {
                            String msg = "Illegal State, DataSig codec called with non DataSig signal: " + sig;
                            log.log(Level.SEVERE, msg);
                            throw new IllegalStateException(msg);
                        }
                    }
                });
        // Running last in the static block means every version registered above counts toward the
        // range.
        MY_PROTOCOL_VERION = verionCodecMap.lastKey();
        MIN_SUPPORTED_PROTOCOL_VERION = verionCodecMap.firstKey();

    }

    ///////////////// final protocol definitions ///////////////////////

    public static long myProtocolVersion() {
        return MY_PROTOCOL_VERION;
    }

    public static long minSupportedProtocolVersion() {
        return MIN_SUPPORTED_PROTOCOL_VERION;
    }

    ////////////////// version negotiation ///////////////////////////////////////////////////

    public static boolean testVersion(long othersVersion, long othersMinSupportedVersion) {
        // The exception is caught and dropped, so this answers only whether the two version ranges
        // overlap; getCodec still logs the outcome either way.
        try {
            getCodec(othersVersion, othersMinSupportedVersion);
            return true;
        }
        catch (Exception e) {
        }
        return false;
    }

    static Codec getCodec(long othersVersion, long othersMinSupportedVersion) throws IllegalStateException {
        // Worked example: other [0,3], mine [1,1] gives upper = min(3,1) = 1 and lower = max(0,1)
        // = 1, so version 1 is chosen; other [2,3] gives lower 2 > upper 1 and throws.
        long upper = Math.min(othersVersion, myProtocolVersion());
        long lower = Math.max(othersMinSupportedVersion, minSupportedProtocolVersion());
        if (lower > upper) {
            String msg = "In compatible versions,[min,max]: mine [" + minSupportedProtocolVersion() + ','
                    + myProtocolVersion() + "], other [" + othersMinSupportedVersion + ',' + othersVersion + "].";
            log.severe(msg);
            throw new IllegalStateException(msg);
        }
        log.info("Selected protocol version: " + upper);
        // The highest common version is chosen, so both ends pick the same codec when each
        // computes the same intersection.
        return verionCodecMap.get(upper);
    }

    /**
     * Only static members and nested types are used, so no instance is ever created.
     */
    private Protocol() {
    }

    /**
     * One protocol version's table from signal type ID to SignalCodec; the same instance is handed
     * to each SignalCodec, so nested signals use the same version.
     */
    static final class Codec {

        private final long codecVersion;
        private final HashMap<ID, SignalCodec> signalCodecMap;

        public Codec(long codecVersion, HashMap<ID, SignalCodec> signalCodecMap) {
            this.codecVersion = codecVersion;
            this.signalCodecMap = signalCodecMap;
        }

        public void write(Signal sig, ByteBuffer buffer) {
            SignalCodec sigcodec = signalCodecMap.get(sig.type);
            // An unknown type only logs a warning: nothing is written, the buffer position does
            // not move and the caller gets no error.
            if (sigcodec == null) {
                log.warning("codec-" + codecVersion + ": no signal codec available for sig, sig will be ignored: " + sig);
            }
            else {
                // The duplicate shares the bytes but has its own position, so the real buffer
                // stays at the frame start and can later fill the size slot there.
                ByteBuffer dupe = buffer.duplicate();
                // Reserves four bytes for the size, which is known only after the body is written.
                dupe.putInt(0);
                int pos = dupe.position();

                ID.writeFrame(sig.type, dupe);
                sigcodec.write(sig, dupe, this);

                // The size counts the type ID, header and body but not the 4-byte size field
                // itself, matching read, which takes pos after getInt.
                int delta = dupe.position() - pos;
                // Written at the real buffer's unchanged position, this overwrites the
                // placeholder; for example, a frame starting at 0 and ending at 40 stores 36
                // there.
                buffer.putInt(delta);
                // Moves the real buffer past the whole frame, to 40 in the example, ready for the
                // next write.
                buffer.position(dupe.position());  // move real buffer
            }
        }

        @CheckForNull  // will ignore non properly encoded signals.
        public Signal read(ByteBuffer buffer) {
            int size = buffer.getInt();
            int pos = buffer.position();
            if (size > 0) {
                try {
                    ID type = ID.readFrame(buffer);
                    SignalCodec sigcodec = signalCodecMap.get(type);

                    if (sigcodec == null) {
                        log.warning("codec-" + codecVersion + ": no signal codec available for sig type " + type
                                + ", signal will be ignored");
                    }
                    else {
                        return sigcodec.read(type, buffer, this);
                    }
                }
                finally {
                    // Whether the signal decoded, was unknown, consumed fewer bytes or threw, the
                    // position is set to the frame's end so the next read starts on a frame
                    // boundary.
                    buffer.position(pos + size);
                }
            }
            else {
                // A size of zero or less reads nothing more and leaves the position just after the
                // size int.
                log.warning("codec-" + codecVersion + ": empyt message?");
            }
            return null;
        }
    }

    ///////////////// abstract Signals /////////////////////

    /*
     * Signal to be sent across sockets. Each signal carries its type, a message id, a sender and a destination.
     */
    abstract static class Signal {

        final ID type;
        final ID msgID;
        final ID senderID;
        final ID destinationID;

        protected Signal(ID type, ID msgID, ID senderID, ID destinationID) {
            // All four IDs are required, since each is written as an ID frame by
            // SignalCodec.write.
            if (type == null || msgID == null || senderID == null || destinationID == null) {
                throw new IllegalArgumentException("ID's for type, msgID, senderID, destinationID cannot be null");
            }
            this.type = type;
            this.msgID = msgID;
            this.senderID = senderID;
            this.destinationID = destinationID;
        }

        protected Signal(ID type, ID senderID, ID destinationID) {
            // Outgoing signals get a fresh random msgID; decoded signals use the four-argument
            // constructor to keep the sender's msgID.
            this(type, ID.newRandomID(), senderID, destinationID);
        }
    }

    ////////////////////////// codex abstract ////////////////////

    //// Abstract class /////

    abstract static class SignalCodec {

        /**
         * The type ID has already been consumed by Codec.read; the header order msgID, sender,
         * destination must match write below.
         */
        protected final Signal read(ID type, ByteBuffer content, Codec codec) {
            ID msgID = ID.readFrame(content);
            ID senderID = ID.readFrame(content);
            ID destinationID = ID.readFrame(content);
            return subRead(type, msgID, senderID, destinationID, content, codec);
        }

        /**
         * Receives content positioned just after the header and must read exactly the fields its
         * subWrite writes, in the same order.
         */
        protected abstract Signal subRead(ID type, ID msgID, ID senderID, ID destinationID, ByteBuffer content,
                Codec codec);

        protected final void write(Signal sig, ByteBuffer buffer, Codec codec) {
            ID.writeFrame(sig.msgID, buffer);
            ID.writeFrame(sig.senderID, buffer);
            ID.writeFrame(sig.destinationID, buffer);
            subWrite(sig, buffer, codec);
        }

        /**
         * Called after the header is written; each implementation checks the signal's class and
         * throws IllegalStateException on a mismatch.
         */
        protected abstract void subWrite(Signal sig, ByteBuffer buffer, Codec codec);

    }

    //////////////////// Main Signal classes /////////////////////

    // every signal extends Signal and has a public constructor plus a private one used by its codec.

    static final class HelloSig extends Signal {

        /**
         * Used when sending; the message ID is generated by Signal.
         */
        public HelloSig(ID senderID, ID destinationID) {
            super(HELLO, senderID, destinationID);
        }

        // for codec
        private HelloSig(ID msgID, ID senderID, ID destinationID) {
            super(HELLO, msgID, senderID, destinationID);
        }
    }

    ////////////////////// basic actor socket Signals /////////////////

    static final class AckSig extends Signal {

        /**
         * AckSig has only the constructor that takes a msgID, so the caller supplies it and the
         * codec calls the same constructor.
         */
        public AckSig(ID msgID, ID senderID, ID destinationID) {
            super(ACK, msgID, senderID, destinationID);
        }

    }

    static final class BoundSig extends Signal {

        /**
         * Must be non-null when sent, since the codec reads its host and port.
         */
        final InetSocketAddress finalAddress;

        public BoundSig(ID senderID, ID destinationID, InetSocketAddress finalAddress) {
            super(BOUND, senderID, destinationID);
            this.finalAddress = finalAddress;
        }

        // for codec
        private BoundSig(ID msgID, ID senderID, ID destinationID, InetSocketAddress finalAddress) {
            super(BOUND, msgID, senderID, destinationID);
            this.finalAddress = finalAddress;
        }
    }

    static final class WrappedSig extends Signal {

        /**
         * Its own destinationID, not the wrapper's, picks the child in unWrapAndSendToChild.
         */
        final Signal wrapped;

        public WrappedSig(ID senderID, ID destinationID, Signal wrapped) {
            super(WRAPPED, senderID, destinationID);
            this.wrapped = wrapped;
        }

        /// for codec
        private WrappedSig(ID msgID, ID senderID, ID destinationID, Signal wrapped) {
            super(WRAPPED, msgID, senderID, destinationID);
            this.wrapped = wrapped;
        }
    }

    static final class BindInstanceRequestSig extends Signal {

        final BindInstanceRequestMsg bir;

        public BindInstanceRequestSig(ID senderID, ID destinationID, BindInstanceRequestMsg bir) {
            super(REQUEST_BINDING, senderID, destinationID);
            this.bir = bir;
        }

        /// for codec
        private BindInstanceRequestSig(ID msgID, ID senderID, ID destinationID, BindInstanceRequestMsg bir) {
            super(REQUEST_BINDING, msgID, senderID, destinationID);
            this.bir = bir;
        }
    }

    static final class FailureSig extends Signal {

        /**
         * Error codes are grouped into ranges: 10000 to 19999 for connection failures and 20000 to
         * 29999 for binding failures, with the LOWER and UPPER IDs as bounds.
         */
        public static final ID CONNECTION_LOWER = ID.exact(10000L);
        public static final ID CONNECTION_OPEN_FAIL = ID.exact(10001L);
        public static final ID CONNECTION_UPPER = ID.exact(19999L);

        public static final ID BINDING_LOWER = ID.exact(20000L);
        public static final ID BINDING_EVOKE_FAIL = ID.exact(20001L);
        public static final ID BINDING_CLOSED_REMOTELY = ID.exact(20002L);
        public static final ID BINDING_UPPER = ID.exact(29999L);

        final ID errorCode;
        final String errorMsg;
        final ID subject;

        /**
         * Both bounds are inclusive under ID's compareTo ordering; isBindingFail below applies the
         * same test to the binding range.
         */
        public static boolean isConnectionFail(ID errorcode) {
            return errorcode.compareTo(CONNECTION_LOWER) >= 0 && CONNECTION_UPPER.compareTo(errorcode) >= 0;
        }

        public static boolean isBindingFail(ID errorcode) {
            return errorcode.compareTo(BINDING_LOWER) >= 0 && BINDING_UPPER.compareTo(errorcode) >= 0;
        }

        /**
         * Without a code or subject, both fields become ID.ZERO.
         */
        public FailureSig(ID senderID, ID destinationID, String errorMsg) {
            this(senderID, destinationID, errorMsg, null, null);
        }

        /*
         * senderID = indicates sender actor id
         *
         * destinationID = indicates destination actor id
         *
         * errorMsg may be anything, often used in logging
         *
         * errorCode = error code, ID.ZERO when null
         *
         * subject  = error is related to some subject (e.g. connection ID), ID.ZERO when null
         */
        public FailureSig(ID senderID, ID destinationID, String errorMsg, ID errorCode, ID subject) {
            super(FAILURE, senderID, destinationID);
            // Replacing null with ID.ZERO keeps ID.writeFrame from ever getting a null code or
            // subject; errorMsg may stay null because writeString encodes null as -1 and
            // readString restores it.
            this.errorCode = (errorCode == null) ? ID.ZERO : errorCode;
            this.subject = (subject == null) ? ID.ZERO : subject;
            this.errorMsg = errorMsg;
        }

        // for Codec
        private FailureSig(ID msgID, ID senderID, ID destinationID, String errorMsg, ID errorCode, ID subject) {
            super(FAILURE, msgID, senderID, destinationID);
            this.errorCode = (errorCode == null) ? ID.ZERO : errorCode;
            this.subject = (subject == null) ? ID.ZERO : subject;
            this.errorMsg = errorMsg;
        }

    }

    static final class ConnectionOpenSig extends Signal {

        final ID connectionActorID;
        final InetSocketAddress finalAddress;

        public ConnectionOpenSig(ID senderID, ID destinationID, InetSocketAddress finalAddress,
                ID connectionActorID) {
            super(CONNECTION_OPEN, senderID, destinationID);
            this.finalAddress = finalAddress;
            this.connectionActorID = connectionActorID;
        }

        // for codec
        private ConnectionOpenSig(ID msgID, ID senderID, ID destinationID, InetSocketAddress finalAddress,
                ID connectionActorID) {
            super(CONNECTION_OPEN, msgID, senderID, destinationID);
            this.finalAddress = finalAddress;
            this.connectionActorID = connectionActorID;
        }
    }

    //// data transfer ////

    static final class DataSig extends Signal {

        /**
         * Sender's sequence and ack values, carried unchanged as two longs.
         */
        final long sequence;
        final long ack;
        /**
         * May be null, which is encoded as length -1 and is kept distinct from an empty array.
         */
        final byte[] data;

        public DataSig(ID senderID, ID destinationID, long sequence, long ack, byte[] data) {
            super(DATA, senderID, destinationID);
            this.sequence = sequence;
            this.ack = ack;
            this.data = data;
        }

        // for Codec
        private DataSig(ID msgID, ID senderID, ID destinationID, long sequence, long ack, byte[] data) {
            super(DATA, msgID, senderID, destinationID);
            this.sequence = sequence;
            this.ack = ack;
            this.data = data;
        }
    }

    ///////////////// functions or fixed/generic classes and interfaces /////////////////////

    static String readString(ByteBuffer buffer) {
        // The length prefix counts UTF-8 bytes, not characters; -1 means null and 0 means the
        // empty string.
        int length = buffer.getInt();
        if (length == -1) {
            return null;
        }
        if (length == 0) {
            return "";
        }
        // Checks before allocating, so a length beyond the remaining bytes fails without reading.
        if (length > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] data = new byte[length];
        buffer.get(data);

        try {
            return new String(data, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            log.log(Level.SEVERE, "unexpected", e); // will never happen
            throw new IllegalStateException(e); // will never happen
        }
    }

    static void writeString(String string, ByteBuffer buffer) {

        // Null is written as length -1, the value readString maps back to null.
        if (string == null) {
            buffer.putInt(-1);
        }
        else {
            if (string.length() == 0) {
                buffer.putInt(0);
            }
            else {
                try {
                    byte[] bytes = string.getBytes("UTF-8"); // guaranteed to work.
                    // The prefix is the byte count: "é" gives 2 bytes, so the prefix is 2, not its
                    // character count of 1.
                    buffer.putInt(bytes.length);
                    buffer.put(bytes);
                }
                catch (UnsupportedEncodingException e) {
                    log.log(Level.SEVERE, "unexpected", e); // will never happen
                    throw new IllegalStateException(e); // will never happen
                }
            }
        }
    }

    ///////////////////////// inter-actor ///////////////////////////////////////////////

    static boolean unWrapAndSendToChild(ActorContext ctx, WrappedSig msg) {
        // Passes Actor.class as the child type.
        return unWrapAndSendToChild(ctx, msg, Actor.class);
    }

    static boolean unWrapAndSendToChild(ActorContext ctx, WrappedSig msg, Class<?> childType) {
        // Unwraps only when the wrapper is addressed to this actor; otherwise it logs a warning
        // and returns false.
        if (!ctx.self().id().equals(msg.destinationID)) {
            ctx.log().warning("ignoring message, wrong destination: " + msg);
        }
        else {
            Signal sub = msg.wrapped;
            // The inner signal is handed over inside a SignalReceivedMsg, and the result of
            // sendToChild is returned.
            return ctx.sendToChild(sub.destinationID, new SignalReceivedMsg(sub), childType);
        }
        return false;
    }

    static void sendSignal(ActorContext ctx, Signal msg) {
        // The signal is not encoded here; it goes to the parent inside a SignalTransferRequestMsg,
        // with this actor as sender.
        ctx.parent().send(new SignalTransferRequestMsg(msg), ctx.self());
    }
}
