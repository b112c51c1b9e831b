// Stand-in for the maker's ad SDK (CMS), which is not rebuilt here. It answers "no ad": no banner,
// no native ad, no interstitial, no withdraw row. Only a test's own call may set the fields below
// to change what it answers.
package com.cms;

import android.app.Activity;
import android.view.ViewGroup;

import com.cms.models.ads.CMSAd;

public class CMSMain {

    public static ViewGroup banner;
    public static CMSAd nativeAd;
    public static boolean interstitial, removeNativeAd, showWithdraw;

    public static void startCMS(boolean fromServer, boolean crossPromotion) {
    }

    public static ViewGroup bannerViewForActionID(Activity activity, String actionID) {
        return banner;
    }

    public static CMSAd getNativeAdForActionID(Activity activity, String actionID) {
        return nativeAd;
    }

    public static void nativeAdUsed(Activity activity, String adID) {
    }

    public static boolean shouldRemoveNativeAd() {
        return removeNativeAd;
    }

    public static boolean shouldShowWithdraw() {
        return showWithdraw;
    }

    public static boolean showInterstitialForActionID(Activity activity, String actionID) {
        return interstitial;
    }

    public static boolean showExitInterstitialForActionID(Activity activity, String actionID) {
        return interstitial;
    }
}
