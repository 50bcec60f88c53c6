// Stand-in for AdMob's AdMobExtras, which can't be had here: it takes the ad's colour bundle.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public class AdMobExtras {

    public AdMobExtras(Bundle extras) {
    }
}
