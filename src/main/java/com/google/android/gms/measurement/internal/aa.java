/*
 * Runnable that, when run, passes the long it captured at construction to b() on the given u.
 */
package com.google.android.gms.measurement.internal;

class aa implements Runnable
{
    final u b;
    final long a;

    aa(u owner, long delay)
    {
        this.b = owner;
        this.a = delay;
    }

    @Override
    public void run()
    {
        b.b(a);
    }
}
