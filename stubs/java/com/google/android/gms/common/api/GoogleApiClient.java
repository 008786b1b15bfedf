// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient. The
// stand-in services are always there, so a connection always succeeds: connect() reports
// onConnected asynchronously on the looper of the thread that connects (on the stand-in's own
// thread when that thread has none), and the blocking forms return at once.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class GoogleApiClient {

  public interface ConnectionCallbacks {
    void onConnected(Bundle connectionHint);

    void onConnectionSuspended(int cause);
  }

  public interface OnConnectionFailedListener {
    void onConnectionFailed(ConnectionResult result);
  }

  public static final class Builder {
    private final Context context;
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

    public Builder(Context context) {
      this.context = context;
    }

    // The stand-in serves every API, so which ones are asked for changes nothing.
    public Builder addApi(Api<?> api) {
      return this;
    }

    public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
      callbacks.add(listener);
      return this;
    }

    // The stand-in never fails to connect, so the listener is never called.
    public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
      return this;
    }

    public GoogleApiClient build() {
      return new GoogleApiClient(context, callbacks);
    }
  }

  private static HandlerThread servicesThread;

  private final Context context;
  private final List<ConnectionCallbacks> callbacks;
  private volatile boolean connected;

  private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
    this.context = context;
    this.callbacks = callbacks;
  }

  public Context getContext() {
    return context;
  }

  public boolean isConnected() {
    return connected;
  }

  public void connect() {
    if (connected) {
      return;
    }
    // Set before onConnected runs, so isConnected() is true at once, where Play services reports
    // connecting until the connection completes.
    connected = true;
    Handler handler = Looper.myLooper() != null ? new Handler(Looper.myLooper()) : servicesHandler();
    handler.post(() -> {
      if (!connected) {
        return;
      }
      for (ConnectionCallbacks callback : callbacks) {
        callback.onConnected(null);
      }
    });
  }

  public ConnectionResult blockingConnect() {
    connected = true;
    return new ConnectionResult(ConnectionResult.SUCCESS);
  }

  public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
    return blockingConnect();
  }

  public void disconnect() {
    connected = false;
  }

  private static synchronized Handler servicesHandler() {
    if (servicesThread == null || !servicesThread.isAlive()) {
      servicesThread = new HandlerThread("GooglePlayServices");
      servicesThread.start();
    }
    return new Handler(servicesThread.getLooper());
  }
}
