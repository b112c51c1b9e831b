// Stand-in for the maker's ad SDK (CMS) loading manager, which is not rebuilt here: it shows no
// loading screen and no consent form. It only keeps the activity that asked to withdraw consent.
package utilities;

import android.app.Activity;

public class LoadingManagerNEW {

    private static final LoadingManagerNEW instance = new LoadingManagerNEW();
    public Activity consentWithdrawnFrom;

    public static LoadingManagerNEW getInstance() {
        return instance;
    }

    public void onCreate(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void cmsStarted(Activity activity, boolean showLoading, String actionID) {
    }

    public void showConsent(Activity activity, String privacyPolicyUrl) {
    }

    public void withdrawConsent(Activity activity, Activity listener) {
        consentWithdrawnFrom = activity;
    }

    public void startInterstitialAvaiableForActionID(Activity activity) {
    }

    public void startInterstitialUnavaiableForActionID(Activity activity) {
    }
}
