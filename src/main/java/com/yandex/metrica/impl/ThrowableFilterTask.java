/*
 * An ExceptionFilter over the given storage that ignores throwables for which
 * ConnectionTypes.checkThrowable returns true.
 */
package com.yandex.metrica.impl;

public class ThrowableFilterTask extends ExceptionFilter {
    ThrowableFilterTask(EventStorage storage) {
        super(storage);
    }

    @Override
    boolean shouldIgnore(Throwable t) {
        return ConnectionTypes.checkThrowable(t);
    }
}
