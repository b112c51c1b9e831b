// Stand-in for the maker's ad SDK (CMS), which is not rebuilt here: its dp to pixel helper.
package com.cms.helpers;

import android.content.Context;

public class CMSHelperFunctions {

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
