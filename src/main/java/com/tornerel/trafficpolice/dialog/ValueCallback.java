/*
 * Generic single-method callback that receives one value of type T.
 */
package com.tornerel.trafficpolice.dialog;

public interface ValueCallback<T> {
    void accept(T t);
}
