/*
 * Serves an atomic reference as a Supplier, since AtomicReference.get satisfies it, returning
 * whatever was last set, or null with the no-argument constructor.
 */
package com.zaldevik.bl.util.suppliers;

import com.google.common.base.Supplier;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Returns the given object
 */
public class ReferenceSupplier<T> extends AtomicReference<T> implements Supplier<T> {

  public ReferenceSupplier(T initialValue) {
    super(initialValue);
  }

  public ReferenceSupplier() {
    super();
  }
}
