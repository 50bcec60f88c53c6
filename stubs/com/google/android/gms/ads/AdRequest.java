// Stand-in for AdMob's AdRequest, which can't be had here: it carries nothing to AdView.
package com.google.android.gms.ads;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

public class AdRequest {

    public static class Builder {

        public Builder addNetworkExtras(AdMobExtras extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
