// Stand-in for the Tapjoy ad SDK (an ad service, so plain): a purchase or reward action of a placement.
package com.tapjoy;

public interface TJActionRequest {
    void completed();
}
