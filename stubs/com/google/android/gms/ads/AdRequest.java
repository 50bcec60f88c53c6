// Stand-in for AdMob's AdRequest, which can't be had here: it only carries the extras to AdView.
package com.google.android.gms.ads;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

public class AdRequest {

    final AdMobExtras extras;

    AdRequest(AdMobExtras extras) {
        this.extras = extras;
    }

    public static class Builder {
        private AdMobExtras extras;

        public Builder addNetworkExtras(AdMobExtras extras) {
            this.extras = extras;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(extras);
        }
    }
}
