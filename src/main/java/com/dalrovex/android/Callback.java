package com.dalrovex.android;

// A simple generic callback
public interface Callback<T> {
    /**
     * CloseDialog always passes null here, so implementations must accept a null result.
     */
    public abstract void callback(T result);
}
