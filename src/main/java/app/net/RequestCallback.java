/*
 * Receives a queued request's outcome; deliverDirectly chooses between an immediate call and a 500
 * ms deferral.
 */
package app.net;

public interface RequestCallback {

    public void onSuccess(HttpRequest request);

    public void onError(HttpRequest request, String errorMessage);

    public boolean deliverDirectly();

}
