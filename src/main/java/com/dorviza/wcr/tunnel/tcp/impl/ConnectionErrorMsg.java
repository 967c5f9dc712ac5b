/*
 * An IOException used as an actor message for socket read or write failures; ConnectionActor logs
 * it, sends a FailureSig with the cause's message, and stops.
 */
package com.dorviza.wcr.tunnel.tcp.impl;

import java.io.IOException;

public class ConnectionErrorMsg extends IOException {

    private static final long serialVersionUID = -5937207161308147832L;

    public ConnectionErrorMsg() {
    }

    public ConnectionErrorMsg(String message, Throwable cause) {
        super(message, cause);
    }

    public ConnectionErrorMsg(String message) {
        super(message);
    }

    public ConnectionErrorMsg(Throwable cause) {
        super(cause);
    }

}
