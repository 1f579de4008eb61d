/*
 * Stand-in for the indoor-positioning SDK's IndoorsServiceCallback (the SDK cannot be had): told
 * when the SDK is connected (after its licence check passed) or why it could not connect.
 */
package com.norlavik.library.callbacks;

import com.norlavik.library.IndoorsException;

public interface IndoorsServiceCallback {

    void connected();

    void onError(IndoorsException e);
}
