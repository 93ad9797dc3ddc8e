// Stand-in for the Tapjoy ad SDK (an ad service, so plain): a request's error.
package com.tapjoy;

public class TJError {
    public final String message;

    public TJError(String message) {
        this.message = message;
    }
}
