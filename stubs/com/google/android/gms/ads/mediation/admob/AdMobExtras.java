// Stand-in for AdMob's AdMobExtras, which can't be had here: it holds the ad's colour bundle.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public class AdMobExtras {

    private final Bundle extras;

    public AdMobExtras(Bundle extras) {
        this.extras = extras;
    }

    public Bundle getExtras() {
        return extras;
    }
}
