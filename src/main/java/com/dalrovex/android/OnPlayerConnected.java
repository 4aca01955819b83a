/*
 * Single-method callback interface; implementers supply onConnected, which takes no arguments.
 */
package com.dalrovex.android;

public interface OnPlayerConnected {
    public void onConnected();
}
