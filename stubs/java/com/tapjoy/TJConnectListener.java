// Stand-in for the Tapjoy ad SDK (an ad service, so plain): the connect listener.
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
