/*
 * Receives the outcome of a preference request: an error and a typed value.
 */
package de.pelnotro.tinycontrol;

public interface TinyCallback<T> {
    public void onCompleted(Exception e, T result);
}
