/*
 * Sets and cancels an inexact repeating alarm that broadcasts the upload action to
 * AppMeasurementReceiver. Each call builds the same PendingIntent, so a cancel finds the alarm
 * that was set earlier.
 */
package com.google.android.gms.measurement.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.AppMeasurementReceiver;
import com.google.android.gms.measurement.AppMeasurementService;

// Schedules the repeating upload broadcast.
public class ad extends cl
{
    private boolean a;
    private final AlarmManager b;

    protected ad(bx context)
    {
        super(context);
        b = (AlarmManager)m().getSystemService("alarm");
    }

    private PendingIntent c()
    {
        Intent intent = new Intent(m(), AppMeasurementReceiver.class);
        intent.setAction("com.google.android.gms.measurement.UPLOAD");
        // Request code 0 and no flags give an equal PendingIntent on every call, which
        // AlarmManager.cancel needs to match the alarm.
        return PendingIntent.getBroadcast(m(), 0, intent, 0);
    }

    @Override
    protected void a()
    {
        b.cancel(c());
    }

    public void a(long delay)
    {
        G();
        Preconditions.checkArgument(delay > 0);
        Preconditions.checkState(AppMeasurementReceiver.a(m()), "Receiver not registered/enabled");
        Preconditions.checkState(AppMeasurementService.a(m()), "Service not registered/enabled");
        // Cancels any earlier alarm before setting the new one.
        b();
        // The first alarm fires delay after l().b(); the repeat interval is the larger of u().Z()
        // and delay.
        long time = l().b() + delay;
        a = true;
        // 2 = ELAPSED_REALTIME_WAKEUP
        b.setInexactRepeating(2, time, Math.max(u().Z(), delay), c());
    }

    public void b()
    {
        G();
        a = false;
        b.cancel(c());
    }
}
