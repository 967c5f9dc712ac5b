/*
 * Factory that builds an Actor for the ID it is given.
 */
package com.dorviza.util.actors;

public interface ActorGenerator {
    public Actor generate(final ID id);
}
