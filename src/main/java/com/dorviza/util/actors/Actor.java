/*
 * Defines an actor: a message handler given its context and sender, plus lifecycle and child-stop
 * hooks.
 */
package com.dorviza.util.actors;

public interface Actor {
    void receive(final ActorContext ctx, final Object msg, final ActorRef sender);

    void childStopped(final ActorContext ctx, final ActorRef child);

    void preStart(final ActorContext ctx);

    void postStop(final ActorContext ctx);
}
