package com.google.firebase.components;

// Factory that always hands out the same, already created instance.
final class zzc<T> implements ComponentFactory<T> {
  private final T zza;

  private zzc(T value) {
    this.zza = value;
  }

  /**
   * Returns a factory whose create() ignores the container and yields this value on every call.
   */
  public static <T> ComponentFactory<T> zza(T value) {
    return new zzc<>(value);
  }

  @Override
  public final T create(ComponentContainer container) {
    return zza;
  }
}
