// Stand-in for Google Play services' Drive client (Drive is a server that cannot be had here):
// the outcome of one call; code 0 is success.
package com.google.android.gms.common.api;

public class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }
}
