// Stand-in for Google's ads SDK (not served by any registry here): only what TranslateActivity calls.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }
}
