/*
 * Runnable that delivers one event to the handler held in one subscription entry. publish hands it
 * to that entry's executor.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.Map.Entry;
import java.util.concurrent.Executor;

final class zzi implements Runnable {
  private final Entry<EventHandler<Object>, Executor> zza;
  private final Event<?> zzb;

  private zzi(Entry<EventHandler<Object>, Executor> entry, Event<?> event) {
    this.zza = entry;
    this.zzb = event;
  }

  public static Runnable zza(Entry<EventHandler<Object>, Executor> entry, Event<?> event) {
    return new zzi(entry, event);
  }

  @Override
  public final void run() {
    // The unchecked cast holds because handlers are stored under the class matching the event's
    // type.
    zza.getKey().handle((Event<Object>) zzb);
  }
}
