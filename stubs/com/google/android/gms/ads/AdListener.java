// Stand-in for the Mobile Ads SDK (ad services are not rebuilt here): load callbacks.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
