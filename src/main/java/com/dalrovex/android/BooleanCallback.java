package com.dalrovex.android;

// A simple callback taking a boolean result
public interface BooleanCallback {
    /**
     * This interface has a single method, so a lambda can implement it.
     */
    public abstract void callback(boolean result);
}
