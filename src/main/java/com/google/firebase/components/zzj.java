/*
 * Lazily creates a component once and caches it, using double-checked locking around a provider
 * that calls the factory.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class zzj<T> implements Provider<T> {
  // Marker for "not created yet".
  private static final Object zza = new Object();
  private volatile Object zzb;
  private volatile Provider<T> zzc;

  zzj(ComponentFactory<T> factory, ComponentContainer container) {
    // The marker, rather than null, means "not created", so a factory returning null is cached
    // too.
    this.zzb = zza;
    this.zzc = zzk.zza(factory, container);
  }

  @Override
  public final T get() {
    Object value = this.zzb;
    if (value == zza) {
      synchronized (this) {
        value = this.zzb;
        if (value == zza) {
          value = zzc.get();
          this.zzb = value;
          // The provider is dropped after the first creation because zzb no longer equals the
          // marker and it is never read again.
          this.zzc = null;
        }
      }
    }

    return (T) value;
  }
}
