// Stand-in for the maker's ad SDK (CMS), which is not rebuilt here: a native ad from AdMob.
package com.cms.models.ads;

public class CMSAdAdmob extends CMSAd {
}
