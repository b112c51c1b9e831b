// Stand-in for the maker's ad SDK (CMS), which is not rebuilt here: a native ad, which only a
// test makes. It writes its title and call-to-action into the views it is given.
package com.cms.models.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class CMSAd {

    public String adID, title, callToAction, iconLink;

    public String getAdID() {
        return adID;
    }

    public String iconLink() {
        return iconLink;
    }

    public void prepareNativeAdView(Activity activity, ViewGroup nativeAdView, ImageView icon,
            RelativeLayout mediaContainer, TextView title, TextView cta, RelativeLayout labelContainer,
            RelativeLayout mustIncludeContainer, List<View> clickableViews) {
        title.setText(this.title);
        cta.setText(callToAction);
    }
}
