/*
 * Gives actors empty lifecycle and child-stop callbacks, so a subclass only has to implement
 * receive.
 */
package com.dorviza.util.actors;

public abstract class AbstractActor implements Actor {

    protected AbstractActor() {
        super();
    }

    @Override
    public void preStart(final ActorContext ctx) {
    }

    @Override
    public void postStop(final ActorContext ctx) {
    }

    @Override
    public void childStopped(final ActorContext ctx, final ActorRef child) {
    }
}
