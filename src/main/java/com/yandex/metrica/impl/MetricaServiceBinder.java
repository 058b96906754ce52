/*
 * Manages a connection to a bound IMetricaService. bind() asks the application context to bind,
 * and the ServiceConnection callbacks fill in or clear the service proxy and the bound flag,
 * passing each change to an optional listener. scheduleUnbind() posts a delayed disconnect on the
 * given Handler, which cancelUnbind() or a later scheduleUnbind() can remove. Connection state is
 * shared between the binder callbacks, the handler thread and callers, and isConnected() reads the
 * proxy, not the bound flag.
 */
package com.yandex.metrica.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.yandex.metrica.IMetricaService;

import java.util.concurrent.TimeUnit;

public class MetricaServiceBinder {
    /**
     * Delay before a scheduled disconnect; with calls to scheduleUnbind at 0 s and 4 s, the first
     * post is removed and disconnect runs at 14 s.
     */
    public static final long UNBIND_DELAY_MS = TimeUnit.SECONDS.toMillis(10);
    private final Context context;
    private final Handler handler;
    boolean bound = false;
    IMetricaService service = null;
    MetricaServiceListener listener = null;
    private boolean autoBind = true;
    private final Runnable unbindTask = new Runnable() {
        @Override
        public void run() {
            disconnect();
        }
    };
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            bound = true;
            // Turns the raw binder into the AIDL proxy that getService returns; isConnected only
            // becomes true from here.
            service = IMetricaService.Stub.asInterface(binder);
            if (listener != null) {
                listener.onConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bound = false;
            service = null;
            if (listener != null) {
                listener.onDisconnected();
            }
        }
    };

    public MetricaServiceBinder(Context context, Handler handler) {
        this.context = context.getApplicationContext();
        this.handler = handler;
    }

    public synchronized void bind() {
        // bound only turns true in onServiceConnected, so a second call before that callback calls
        // bindService again; an exception from bindService is dropped and leaves the state
        // unchanged.
        if (!this.bound) {
            Intent serviceIntent = PackageQueryHelper.buildServiceIntent(this.context);
            try {
                this.context.bindService(serviceIntent, this.serviceConnection, 1);
            } catch (Exception e) {
            }
        }
    }

    public void unbind() {
        // The flag is cleared here because unbindService does not deliver onServiceDisconnected.
        if (this.bound) {
            this.context.unbindService(this.serviceConnection);
            this.bound = false;
        }
    }

    public void scheduleUnbind() {
        this.handler.removeCallbacks(this.unbindTask);
        this.handler.postDelayed(this.unbindTask, UNBIND_DELAY_MS);
    }

    void cancelUnbind() {
        this.handler.removeCallbacks(this.unbindTask);
    }

    public boolean isConnected() {
        return this.service != null;
    }

    public IMetricaService getService() {
        return this.service;
    }

    synchronized void disconnect() {
        // Unbinds only while a proxy is held, but the proxy is cleared and onUnbound fires even
        // when nothing was bound.
        if (!(this.context == null || this.serviceConnection == null || !isConnected())) {
            try {
                unbind();
            } catch (Exception e) {
            }
        }
        this.service = null;
        if (this.listener != null) {
            this.listener.onUnbound();
        }
    }

    public void setListener(MetricaServiceListener serviceConnectionListener) {
        this.listener = serviceConnectionListener;
    }

    public void setAutoBind(boolean autoBind) {
        this.autoBind = autoBind;
    }

    public boolean getAutoBind() {
        return this.autoBind;
    }

    public boolean isConnectedManually() {
        return !getAutoBind() && isConnected();
    }

    interface MetricaServiceListener {
        void onConnected();

        void onDisconnected();

        void onUnbound();
    }
}
