package com.dorviza.util;

import java.net.InetSocketAddress;

public class SocketUtil {

    private static final int EPHEMERAL_BOTTOM = 49152;
    private static final int EPHEMERAL_TOP = 65535;
    private static final int EPHEMERAL_DELTA = EPHEMERAL_TOP - EPHEMERAL_BOTTOM;

    /**
     * This will generate a random port number.
     *
     * @return the port number
     */
    public static int getRandomEphemeralPort() {
        // nextInt excludes its bound, so the +1 lets 65535 appear. Ports span 49152 to 65535,
        // 16384 values, not checked for being free.
        return EPHEMERAL_BOTTOM + ThreadLocalResources.getLocalSecureRandom().nextInt(EPHEMERAL_DELTA + 1);
    }

    /**
     * @param in - the address to be resolved
     * @return input if its resolved; new one if not
     */
    public static InetSocketAddress resolve(InetSocketAddress in) {
        if (in.isUnresolved()) {
            return new InetSocketAddress(in.getHostString(), in.getPort());
        }
        return in;
    }

}
