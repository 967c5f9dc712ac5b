package com.dorviza.wcr.tunnel.tcp.impl;

/*
 * Request to the parent actor to send a signal.
 */
class SignalTransferRequestMsg {

    final Protocol.Signal msg;

    public SignalTransferRequestMsg( Protocol.Signal msg ) {
        this.msg = msg;
    }
}
