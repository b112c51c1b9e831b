/*
 * Feeds a RecyclerView from one mixed list: plain objects become rows built by the subclass, and
 * the two marker types become bare FrameLayout slots. getItemViewType picks the type from each
 * entry's class, and onCreateViewHolder hands only TYPE_ITEM to the subclass. onBindViewHolder
 * fills a TYPE_NATIVE slot by fetching an ad from CMSMain, wrapping the inflated layout in the
 * container that ad's class needs, styling it from NativeAdSettings and reporting the ad as used.
 * The list is held by reference, so the caller's edits to it are what the adapter reads.
 */
package com.lorveto;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cms.CMSMain;
import com.cms.helpers.CMSHelperFunctions;
import com.cms.models.ads.CMSAd;
import com.cms.models.ads.CMSAdAdmob;
import com.cms.models.ads.CMSAdFacebook;
import com.facebook.ads.NativeAdLayout;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter base: ringtone rows are made and bound by the subclass, an EmptyItem is an empty
 * slot and a NativeAdItem is a native ad row, styled from NativeAdSettings.
 */
public abstract class AdapterWithNative extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types returned by getItemViewType; only TYPE_ITEM rows reach the subclass, and the
     * other two share the bare slot holder.
     */
    static final int TYPE_ITEM = 0, TYPE_EMPTY = 1, TYPE_NATIVE = 2;

    protected Activity mActivity;
    /**
     * Entries may be any object; only EmptyItem and NativeAdItem instances get their own view
     * types.
     */
    protected ArrayList<Object> mData;
    private NativeAdSettings mSettings;

    AdapterWithNative(Activity activity, ArrayList<Object> data, NativeAdSettings settings, boolean height24) {
        mActivity = activity;
        mData = data;
        mSettings = settings;
    }

    /**
     * Called only for TYPE_ITEM, with an inflater from the parent's context; the holder it returns
     * is later passed to bind.
     */
    public abstract RecyclerView.ViewHolder createViewHolder(LayoutInflater li, ViewGroup parent, int viewType);

    /**
     * Receives the adapter position, which also counts the ad and empty slots, so it indexes mData
     * directly.
     */
    public abstract void bind(RecyclerView.ViewHolder holder, int position);

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry fails both instanceof checks and so counts as TYPE_ITEM.
        Object item = mData.get(position);
        if (item instanceof EmptyItem) return TYPE_EMPTY;
        if (item instanceof NativeAdItem) return TYPE_NATIVE;
        return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) return createViewHolder(LayoutInflater.from(parent.getContext()), parent, viewType);
        // Empty and native slots get the same full-width, wrap-content FrameLayout. An empty slot
        // is never filled, and a native slot is filled in bindNative.
        FrameLayout slot = new FrameLayout(parent.getContext());
        slot.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(slot) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        // TYPE_EMPTY binds nothing, so its slot stays childless.
        if (type == TYPE_ITEM) bind(holder, position);
        else if (type == TYPE_NATIVE) bindNative((ViewGroup) holder.itemView);
    }

    private void bindNative(ViewGroup slot) {
        // Clears any ad left from an earlier bind of this recycled slot, so a null ad below leaves
        // the slot empty rather than stale.
        slot.removeAllViews();
        CMSAd ad = CMSMain.getNativeAdForActionID(mActivity, mActivity.getString(R.string.cms_native));
        if (ad == null) return;

        View view = LayoutInflater.from(mActivity).inflate(R.layout.native_ad_item_small, slot, false);
        ViewGroup nativeAdView;
        // The wrapper must match the ad network: NativeAdLayout for Facebook ads,
        // UnifiedNativeAdView for AdMob, and a plain RelativeLayout for any other ad class. The
        // view ids below are looked up through this wrapper.
        if (ad instanceof CMSAdFacebook) nativeAdView = new NativeAdLayout(mActivity);
        else if (ad instanceof CMSAdAdmob) nativeAdView = new UnifiedNativeAdView(mActivity);
        else nativeAdView = new RelativeLayout(mActivity);
        nativeAdView.addView(view);

        RelativeLayout mediaContainer = nativeAdView.findViewById(R.id.mediaContainer);
        TextView title = nativeAdView.findViewById(R.id.nativeTitle);
        TextView cta = nativeAdView.findViewById(R.id.nativeCTA);

        GradientDrawable ctaBackground = new GradientDrawable();
        ctaBackground.setShape(GradientDrawable.RECTANGLE);
        // The 5 dp corner radius and the 3 dp stroke width are converted to pixels for this
        // screen; with radius and stroke both false, the button is square and has no border.
        if (mSettings.radius) ctaBackground.setCornerRadius(CMSHelperFunctions.convertDpToPixel(5f, mActivity));
        ctaBackground.setColor(mSettings.ctaBgdColor);
        if (mSettings.stroke) ctaBackground.setStroke((int) CMSHelperFunctions.convertDpToPixel(3f, mActivity), mSettings.ctaStrokeColor);
        cta.setBackground(ctaBackground);
        cta.setTextColor(mSettings.ctaTextColor);
        title.setTextColor(mSettings.titleColor);
        nativeAdView.setBackgroundColor(mSettings.bgdColor);

        // The title, the call-to-action and the media area are the views handed to the ad as
        // clickable.
        List<View> clickedViews = new ArrayList<>();
        clickedViews.add(title);
        clickedViews.add(cta);
        clickedViews.add(mediaContainer);
        ad.prepareNativeAdView(mActivity, nativeAdView, null, mediaContainer, title, cta,
                (RelativeLayout) nativeAdView.findViewById(R.id.nativeAdLabelContainer),
                (RelativeLayout) nativeAdView.findViewById(R.id.nativeMustIncludeContainer), clickedViews);

        // The filled view is attached only after prepareNativeAdView has run, and then the ad's id
        // is reported as used.
        slot.addView(nativeAdView);
        CMSMain.nativeAdUsed(mActivity, ad.getAdID());
    }

    /** A slot that stays empty until a native ad fills it. */
    public static class EmptyItem {
    }

    /** A slot that shows the native ad. */
    public static class NativeAdItem {
    }

    /** Colours and shape of a native ad row. */
    public static class NativeAdSettings {
        /**
         * Colour ints default to 0, which is fully transparent, until a setter runs; radius and
         * stroke default to false.
         */
        int bgdColor, ctaBgdColor, ctaStrokeColor, ctaTextColor, titleColor;
        boolean radius, stroke;

        public void setBgdColor(int color) {
            bgdColor = color;
        }

        public void setCtaBgdColor(int color) {
            ctaBgdColor = color;
        }

        public void setCtaStrokeColor(int color) {
            ctaStrokeColor = color;
        }

        public void setCtaTextColor(int color) {
            ctaTextColor = color;
        }

        public void setTitleColor(int color) {
            titleColor = color;
        }

        public void setRadius(boolean radius) {
            this.radius = radius;
        }

        public void setStroke(boolean stroke) {
            this.stroke = stroke;
        }
    }
}
