/*
 * Provider that calls factory.create(container) on every get, with no caching. zzj wraps it to
 * create the value once.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class zzk<T> implements Provider<T> {
  private final ComponentFactory<T> zza;
  private final ComponentContainer zzb;

  private zzk(ComponentFactory<T> factory, ComponentContainer container) {
    this.zza = factory;
    this.zzb = container;
  }

  public static <T> Provider<T> zza(ComponentFactory<T> factory, ComponentContainer container) {
    return new zzk<>(factory, container);
  }

  @Override
  public final T get() {
    return zza.create(zzb);
  }
}
