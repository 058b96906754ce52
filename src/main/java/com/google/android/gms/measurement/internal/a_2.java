/*
 * Walks an EventParams' keys by taking the bundle's key-set iterator once, at construction, and
 * passing hasNext and next through to it.
 */
package com.google.android.gms.measurement.internal;

import java.util.Iterator;

// Read-only iterator over the keys of an EventParams bundle.
class a_2 implements Iterator
{
    final EventParams b;
    Iterator<String> a;

    a_2(EventParams params)
    {
        this.b = params;
        a = this.b.b.keySet().iterator();
    }

    /**
     * Typed form of next; like the underlying iterator, it throws NoSuchElementException once the
     * keys are used up.
     */
    public String a()
    {
        return a.next();
    }

    @Override
    public boolean hasNext()
    {
        return a.hasNext();
    }

    @Override
    public Object next()
    {
        return a();
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException("Remove not supported");
    }
}
