package com.alsavio.bcrop.util;

/**
 * The pair type used by the crop task.
 */
public class Pair2<F, S> extends Pair<F, S> {

    public Pair2(F first, S second) {
        super(first, second);
    }
}
