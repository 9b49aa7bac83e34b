/*
 * Each get call returns Stub.of for the class given at construction.
 */
package com.zaldevik.bl.util.suppliers;

import com.zaldevik.bl.util.reflect.Stub;
import com.google.common.base.Supplier;

public class StubSupplier<T> implements Supplier<T> {

  private final Class<T> cls;

  public StubSupplier(Class<T> cls) {
    this.cls = cls;
  }

  @Override
  public T get() {
    return Stub.of(cls);
  }
}
