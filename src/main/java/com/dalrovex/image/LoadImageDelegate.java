/*
 * Receives either the loaded bytes or a failure for a requested URL.
 */
package com.dalrovex.image;

public interface LoadImageDelegate {
    void imageReceived(String url_str, byte[] imgb);

    void errorNotify(String url_str);
}
