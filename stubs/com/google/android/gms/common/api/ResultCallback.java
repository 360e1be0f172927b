// Stand-in for Google Play services' Drive client (Drive is a server that cannot be had here):
// receives a result on the main thread.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}
