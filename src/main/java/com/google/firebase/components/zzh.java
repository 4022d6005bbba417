/*
 * Dispatches events to handlers registered per event class, running each handler on the executor
 * given at subscription, or on the default executor held in zzc. Events published before zza() is
 * called are held in a queue instead of being dispatched. zza() replays that queue in order and
 * switches publish to direct dispatch. The subscription map and the queue are shared state, and
 * both are only touched under the instance lock. Handlers are invoked outside that lock.
 */
package com.google.firebase.components;

import android.support.annotation.GuardedBy;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class zzh implements Subscriber, Publisher {
  /**
   * Keys are exact event classes, and each value maps a handler to its executor. A handler
   * therefore holds one executor per type.
   */
  @GuardedBy("this")
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> zza;

  /**
   * Executor used by the two-argument subscribe.
   */
  private final Executor zzc;
  // Events published before zza() is called are queued here; null once drained.
  @GuardedBy("this")
  private Queue<Event<?>> zzb;

  zzh(Executor executor) {
    this.zza = new HashMap<>();
    this.zzb = new ArrayDeque<>();
    this.zzc = executor;
  }

  @Override
  public void publish(Event<?> event) {
    Preconditions.checkNotNull(event);
    // The queue check and the add happen under the same lock as zza() nulling the queue. An event
    // is therefore either queued before the swap or dispatched after it, never dropped.
    synchronized (this) {
      if (this.zzb != null) {
        this.zzb.add(event);
        return;
      }
    }

    // Lookup uses the event's exact type. An event whose type only subclasses a subscribed class
    // reaches no handlers.
    Set<Entry<EventHandler<Object>, Executor>> handlers = this.zza(event);

    // The set is a live view of a ConcurrentHashMap, iterated outside the lock. Concurrent
    // subscribe or unsubscribe calls do not throw here, but they may or may not be seen by this
    // loop.
    for (Entry<EventHandler<Object>, Executor> entry : handlers) {
      entry.getValue().execute(zzi.zza(entry, event));
    }
  }

  private synchronized Set<Entry<EventHandler<Object>, Executor>> zza(Event<?> event) {
    Map<EventHandler<Object>, Executor> handlers = this.zza.get(event.getType());
    return handlers == null
        ? Collections.<Entry<EventHandler<Object>, Executor>>emptySet()
        : handlers.entrySet();
  }

  @Override
  public synchronized <T> void subscribe(
      Class<T> type, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);

    // The per-type map is created lazily on the first subscription for a type.
    if (!this.zza.containsKey(type)) {
      this.zza.put(type, new ConcurrentHashMap<EventHandler<Object>, Executor>());
    }

    // Subscribing the same handler twice for one type keeps a single entry, with the later
    // executor replacing the earlier one.
    this.zza.get(type).put((EventHandler<Object>) handler, executor);
  }

  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    this.subscribe(type, this.zzc, handler);
  }

  @Override
  public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);

    if (!this.zza.containsKey(type)) {
      return;
    }

    ConcurrentHashMap<EventHandler<Object>, Executor> handlers = this.zza.get(type);
    handlers.remove(handler);
    // An emptied type map is removed, so publish for that type falls back to the shared empty set.
    if (handlers.isEmpty()) {
      this.zza.remove(type);
    }
  }

  // Stops queueing and publishes everything queued so far.
  final void zza() {
    // The queue is swapped out under the lock and replayed outside it. Because zzb is already
    // null, each publish below dispatches directly instead of re-queuing. A second call finds null
    // and does nothing.
    Queue<Event<?>> pendingEvents = null;
    synchronized (this) {
      if (this.zzb != null) {
        pendingEvents = this.zzb;
        this.zzb = null;
      }
    }

    if (pendingEvents != null) {
      for (Event<?> e : pendingEvents) {
        this.publish(e);
      }
    }
  }
}
