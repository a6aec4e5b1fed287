// Stand-in for Google Mobile Ads' InterstitialAd (no ad network here): a request is taken, but an
// ad never loads, so the app's own waiting decides what follows.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(context: Context) {

    var adUnitId: String? = null
    var adListener: AdListener? = null

    val isLoaded: Boolean
        get() = false

    fun loadAd(request: AdRequest) {}

    fun show() {}
}
