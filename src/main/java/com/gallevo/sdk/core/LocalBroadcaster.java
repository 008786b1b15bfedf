package com.gallevo.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-process broadcast bus of the SDK. An intent sent through it reaches every receiver
 * registered with a matching filter, in registration order, asynchronously on the SDK looper
 * ("ZdHandler"). Nothing leaves the process.
 */
public class LocalBroadcaster {

  /**
   * Keyed by application context, so all contexts of one app share a bus; entries are never
   * removed.
   */
  private static final Map<Context, LocalBroadcaster> instances = new HashMap<>();

  private final Context appContext;

  private final List<Registration> registrations = new ArrayList<>();

  private static class Registration {
    final BroadcastReceiver receiver;
    final IntentFilter filter;

    Registration(BroadcastReceiver receiver, IntentFilter filter) {
      this.receiver = receiver;
      this.filter = filter;
    }
  }

  private LocalBroadcaster(Context appContext) {
    this.appContext = appContext;
  }

  /**
   * One bus per application.
   */
  public static synchronized LocalBroadcaster getInstance(Context context) {
    Context appContext = context.getApplicationContext();
    LocalBroadcaster instance = instances.get(appContext);
    if (instance == null) {
      instance = new LocalBroadcaster(appContext);
      instances.put(appContext, instance);
    }
    return instance;
  }

  public void register(BroadcastReceiver receiver, IntentFilter filter) {
    synchronized (registrations) {
      registrations.add(new Registration(receiver, filter));
    }
  }

  /**
   * Removes every registration of the receiver.
   */
  public void unregister(BroadcastReceiver receiver) {
    synchronized (registrations) {
      // Walks backwards so a removal does not shift entries not yet visited; duplicate
      // registrations all go.
      for (int i = registrations.size() - 1; i >= 0; i--) {
        if (registrations.get(i).receiver == receiver) {
          registrations.remove(i);
        }
      }
    }
  }

  /**
   * Queues the intent for the receivers registered now whose filter matches it.
   */
  public void sendBroadcast(final Intent intent) {
    // Receivers are collected under the lock and called outside it, so a receiver unregistered
    // later can still get an intent already queued.
    final List<BroadcastReceiver> receivers = new ArrayList<>();
    synchronized (registrations) {
      for (Registration registration : registrations) {
        int match = registration.filter.match(intent.getAction(),
            intent.resolveTypeIfNeeded(appContext.getContentResolver()), intent.getScheme(),
            intent.getData(), intent.getCategories(), "LocalBroadcaster");
        // IntentFilter.match returns a negative code when the intent does not match.
        if (match >= 0) {
          receivers.add(registration.receiver);
        }
      }
    }
    // Nothing is posted when no receiver matches.
    if (receivers.isEmpty()) {
      return;
    }
    ZdHandlers.post(appContext, new Runnable() {
      @Override
      public void run() {
        for (BroadcastReceiver receiver : receivers) {
          // An exception from one receiver stops the rest of this batch.
          receiver.onReceive(appContext, intent);
        }
      }
    });
  }
}
