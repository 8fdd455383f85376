/*
 * Receives the result of one ServerApi request, together with its request id, so the caller can
 * tell answers apart.
 */
package ru.calbeto.maximaclient.app.server;

public interface RequestCallback {
    void onFailure(long requestId, String message, Object data);

    void onSuccess(long requestId, Object data);
}
