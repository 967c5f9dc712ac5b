/*
 * Implementers expose an id; the shared comparator orders them by it.
 */
package com.dorviza.util.actors;

import java.util.Comparator;

public interface HasId {
  
  static Comparator<HasId> COMPARE = new Comparator<HasId>() {
    @Override
    public int compare(HasId o1, HasId o2) {
      // A null o1, or a null id from o1, throws NullPointerException.
      return o1.id().compareTo(o2.id());
    }
  };
  
  ID id();
}
