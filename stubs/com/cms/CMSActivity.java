// Stand-in for the maker's ad SDK (CMS), which is not rebuilt here: the activity base class with
// the callbacks the SDK calls, all empty.
package com.cms;

import android.app.Activity;

public class CMSActivity extends Activity {

    public void cmsStarted() {
    }

    public void optionsReady() {
    }

    public void onNeedConsent() {
    }

    public void bannerAvaiableForActionID(String actionID) {
    }

    public void bannerUnavaibleForActionID(String actionID) {
    }

    public void nativeAvaiableForActionID(String actionID) {
    }

    public void nativeDidClick(String actionID) {
    }

    public void startInterstitialAvaiableForActionID(String actionID) {
    }

    public void startInterstitialUnavaiableForActionID(String actionID) {
    }

    public void takeoverADdisplayedForActionID(String actionID) {
    }

    public void takeoverADhiddenForActionID(String actionID) {
    }
}
