// Stand-in for the maker's ad SDK (CMS), which is not rebuilt here: a native ad from Facebook.
package com.cms.models.ads;

public class CMSAdFacebook extends CMSAd {
}
