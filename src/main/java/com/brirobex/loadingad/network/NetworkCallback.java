/*
 * Receives an ad-server call's outcome on the main thread: the data on code 0, otherwise a
 * message.
 */
package com.brirobex.loadingad.network;

public interface NetworkCallback<T> {
    void onSuccess(T result);

    void onFail(String message);
}
