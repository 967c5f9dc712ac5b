package com.dorviza.util.actors;

/*
 * Fails the future of a message that an actor did not take: it was not running, or its queue was flushed.
 */
public class DeliveryException extends Exception {

    private static final long serialVersionUID = 3541587069512437212L;

    /**
     * Carries only a message text; no cause is ever chained by this constructor.
     */
    public DeliveryException(String message) {
        super(message);
    }
}
