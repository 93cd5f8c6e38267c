// Stand-in for Tapjoy's TJPlacement: requestContent makes the content available and ready at once;
// showContent shows it, and it is dismissed when it closes.
package com.tapjoy;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private boolean ready;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    /**
     * Calls the listener at once on the caller's thread, while Tapjoy answers later after a
     * network request.
     */
    public void requestContent() {
        ready = true;
        listener.onRequestSuccess(this);
        listener.onContentReady(this);
    }

    public boolean isContentAvailable() {
        return ready;
    }

    public boolean isContentReady() {
        return ready;
    }

    public void showContent() {
        ready = false;
        listener.onContentShow(this);
        listener.onContentDismiss(this);
    }
}
