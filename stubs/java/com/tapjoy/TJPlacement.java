// Stand-in for the Tapjoy ad SDK (an ad service, so plain): a placement; its content is ready once
// requested, and showing it plays a video when a video listener is set.
package com.tapjoy;

import android.util.Log;

public class TJPlacement {

    private final String name;
    private final TJPlacementListener listener;
    private TJPlacementVideoListener videoListener;
    private boolean ready;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public void setVideoListener(TJPlacementVideoListener videoListener) {
        this.videoListener = videoListener;
    }

    /**
     * Ready at once and never fails; Tapjoy first fetches content over the network.
     */
    public void requestContent() {
        Log.i(Tapjoy.TAG, "content requested " + name);
        listener.onRequestSuccess(this);
        ready = true;
        listener.onContentReady(this);
    }

    public boolean isContentAvailable() {
        return ready;
    }

    public boolean isContentReady() {
        return ready;
    }

    public void showContent() {
        Log.i(Tapjoy.TAG, "content shown " + name);
        ready = false;
        listener.onContentShow(this);
        if (videoListener != null) {
            videoListener.onVideoStart(this);
            videoListener.onVideoComplete(this);
        }
        listener.onContentDismiss(this);
    }
}
