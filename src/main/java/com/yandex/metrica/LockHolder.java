/*
 * Empty marker interface with no methods, so implementing it adds no behavior.
 */
package com.yandex.metrica;

public interface LockHolder {
}
