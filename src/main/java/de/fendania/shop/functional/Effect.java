/*
 * Callback that consumes a value for its side effect only.
 */
package de.fendania.shop.functional;

public interface Effect<T> {
    void run(T value);
}
