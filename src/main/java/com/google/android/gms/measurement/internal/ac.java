/*
 * Stopwatch on the clock's elapsed realtime. a() records a start, a(long) reports whether the
 * interval has passed, and b() clears the start so the next check returns true.
 */
package com.google.android.gms.measurement.internal;

import com.google.android.gms.common.internal.Preconditions;

// Tracks whether a given interval has passed since the last start.
class ac
{
    private final com.google.android.gms.common.util.Clock a;
    private long b;

    public ac(com.google.android.gms.common.util.Clock clock)
    {
        Preconditions.checkNotNull(clock);
        this.a = clock;
    }

    public void a()
    {
        b = a.elapsedRealtime();
    }

    public boolean a(long elapsedTime)
    {
        // A zero start means the watch was never started or has been cleared, which counts as
        // elapsed.
        return (b == 0) || (a.elapsedRealtime() - b >= elapsedTime);
    }

    public void b()
    {
        b = 0;
    }

}
