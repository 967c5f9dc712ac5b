package com.dorviza.wcr.tunnel.tcp.impl;

/*
 * Hands a received signal to the actor it is addressed to.
 */
class SignalReceivedMsg {

    final Protocol.Signal sig;

    public SignalReceivedMsg( Protocol.Signal msg ) {
        this.sig = msg;
    }
}
