/*
 * Lets the user assign a sound bundled under the app's assets as the default ringtone,
 * notification sound or alarm, or as one contact's custom ringtone. The screen also offers share,
 * more-apps and privacy-policy rows, and hosts a banner and a single native ad driven by CMSMain
 * callbacks. A ringtone row click stores the chosen type in currentRingtoneType and calls
 * setRingtoneFromExternalStorage. That method passes the write-settings and storage gates, copies
 * the asset to external files, then registers it in MediaStore and hands the resulting content URI
 * to RingtoneManager. When a gate asks the user, the flow pauses and resumes later from
 * onRequestPermissionsResult or onActivityResult using the stored type. The contact case finishes
 * in onActivityResult after the contact picker returns.
 */
package com.lorveto;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cms.CMSActivity;
import com.cms.CMSMain;
import com.cms.helpers.CMSHelperFunctions;
import com.cms.models.ads.CMSAd;
import com.cms.models.ads.CMSAdAdmob;
import com.cms.models.ads.CMSAdFacebook;
import com.facebook.ads.NativeAdLayout;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import utilities.LoadingManagerNEW;

/**
 * Implements View.OnClickListener itself, so every row registered in onCreate funnels into one
 * onClick switch keyed by view id.
 */
public class SettingsActivity extends CMSActivity implements View.OnClickListener {

    ScrollView scrollView;
    TextView txtPrivacyPolicy, txtWithdrawConsent;
    /**
     * Built once in onCreate. It is shown only after a successful ringtone set when no
     * interstitial appears, and dismissed by cmsStarted if it is still open.
     */
    RaterDialog raterDialog;
    AlertDialog.Builder builder;
    /**
     * Holds the last permission or write-settings dialog shown, so cmsStarted can dismiss it if it
     * is still open when the ad SDK restarts.
     */
    AlertDialog mAlertDialog;
    /**
     * File name of the bundled sound, read from the launching intent's extras and null if absent.
     * Callers derive the display title by dropping the last four characters, so the name needs a
     * four-character extension such as "bell.ogg", which gives "bell". A name shorter than four
     * characters makes substring throw.
     */
    String ringtoneNameWithExtension;

    LayoutInflater mInflater;
    RelativeLayout rlAdViewHolder, rlFirstNative;
    LinearLayout llContent;
    /**
     * Tag placed on the wrapper that holds the native ad inside llContent, so removeNativeAd can
     * find that child among the ordinary rows.
     */
    final String FIRST_NATIVE_TAG = "first_native_tag";
    /**
     * Guard that keeps at most one native ad view in llContent. refreshNativeAd sets it when
     * inserting, and removeNativeAd clears it so a later nativeAvaiableForActionID can insert
     * again.
     */
    private boolean isNativeAdAddedToList;
    RelativeLayout rlWithdrawConsent;

    /**
     * These codes are shared between runtime permission requests and startActivityForResult calls
     * to system settings screens. onRequestPermissionsResult and onActivityResult both dispatch on
     * them, so their values must stay distinct from each other and from
     * UIApplication.CONTACT_CHOOSER_ACTIVITY_CODE.
     */
    static final int REQUEST_EXTERNAL_STORAGE_CODE = 102, REQUEST_WRITE_CONTACTS_CODE = 101,
             REQUEST_WRITE_SETTINGS_CODE = 103;

    /**
     * A RingtoneType value, defaulting to 0 (RINGTONE). It remembers which action the user picked
     * so a flow interrupted by a permission prompt or settings screen resumes with the same type.
     */
    int currentRingtoneType = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        //initViews
        this.rlAdViewHolder = findViewById(R.id.rlAdViewHolder);
        llContent = findViewById(R.id.llContent);
        scrollView = findViewById(R.id.scrollView);
        txtPrivacyPolicy = findViewById(R.id.txtPrivacyPolicy);
        txtWithdrawConsent = findViewById(R.id.txtWithdrawConsent);
        rlWithdrawConsent = findViewById(R.id.rlWithdrawConsent);

        raterDialog = new RaterDialog(this ,null ,0.0f ,
                getResources().getInteger(R.integer.showRaterDialogOnActionNumber),
                4, getString(R.string.feedbackMail), true);

        // The row heights below are only adjusted when UIApplication.screenHeight is 800 or less.
        // They are applied on the first global layout, once the views exist in the hierarchy.
        if(UIApplication.screenHeight <= 800) {
            ViewTreeObserver vto = rlAdViewHolder.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    //shrink list items on small screens
                    int listItemHeight = 50;
                    if(UIApplication.screenHeight > 480 && UIApplication.screenHeight <= 800) {
                        listItemHeight = 80;
                    }

                    LinearLayout.LayoutParams paramsRingtone = (LinearLayout.LayoutParams) findViewById(R.id.rlSetAsRingtone).getLayoutParams();
                    paramsRingtone.height = listItemHeight;

                    LinearLayout.LayoutParams paramsContact = (LinearLayout.LayoutParams) findViewById(R.id.rlSetAsContact).getLayoutParams();
                    paramsContact.height = listItemHeight;

                    LinearLayout.LayoutParams paramsNotification = (LinearLayout.LayoutParams) findViewById(R.id.rlSetAsNotification).getLayoutParams();
                    paramsNotification.height = listItemHeight;

                    LinearLayout.LayoutParams paramsAlarm = (LinearLayout.LayoutParams) findViewById(R.id.rlSetAsAlarm).getLayoutParams();
                    paramsAlarm.height = listItemHeight;

                    LinearLayout.LayoutParams paramsShare = (LinearLayout.LayoutParams) findViewById(R.id.rlShareApp).getLayoutParams();
                    paramsShare.height = listItemHeight;

                    LinearLayout.LayoutParams paramsMore = (LinearLayout.LayoutParams) findViewById(R.id.rlMoreApps).getLayoutParams();
                    paramsMore.height = listItemHeight;

                    // Unregistering after the first pass means the heights are set once rather
                    // than on every later layout change.
                    rlAdViewHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The extra is optional; when the intent or its bundle is missing,
        // ringtoneNameWithExtension keeps its null default.
        final Intent data = getIntent();
        if(data != null){
            Bundle bun = data.getExtras();
            if(bun != null){
                ringtoneNameWithExtension = bun.getString("ringtoneNameWithExtension");
            }
        }

        //main header title
        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(getString(R.string.app_name).toUpperCase());
        txtTitle.setTypeface(UIApplication.customTitle);

        // The privacy-policy and withdraw-consent links share an underline and color. Only the
        // privacy link gets its text here; the withdraw row's text comes from the layout.
        txtPrivacyPolicy.setText(R.string.privacyPolicyText);
        txtPrivacyPolicy.setPaintFlags(txtPrivacyPolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtPrivacyPolicy.setTextColor(getResources().getColor(R.color.privacyPolicyTextColorSettings));
        txtWithdrawConsent.setPaintFlags(txtWithdrawConsent.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtWithdrawConsent.setTextColor(getResources().getColor(R.color.privacyPolicyTextColorSettings));

        // Hidden by default. optionsReady decides later whether to show it, once CMSMain can
        // answer shouldShowWithdraw.
        rlWithdrawConsent.setVisibility(View.GONE);

        // Styles only the labels. The clickable targets are the rows in the next array.
        int[] buttonArray = {R.id.txtSetAsRingtone, R.id.txtSetAsContact, R.id.txtSetAsNotification, R.id.txtShareApp, R.id.txtSetAsAlarm, R.id.txtMoreApps};

        for (int buttonId:buttonArray){
            TextView btn = findViewById(buttonId);
            btn.setTypeface(UIApplication.customTitle, Typeface.ITALIC);
        }

        // The privacy-policy text view is registered as a click target alongside the six rows, and
        // onClick has a case for each id here. The withdraw-consent row is wired separately in
        // optionsReady.
        int[] rlButtonArray = {R.id.rlSetAsRingtone, R.id.rlSetAsContact, R.id.rlSetAsNotification, R.id.rlSetAsAlarm, R.id.rlShareApp, R.id.rlMoreApps, R.id.txtPrivacyPolicy};

        for (int rlButtonId:rlButtonArray){
            findViewById(rlButtonId).setOnClickListener(this);
        }
    }

    //overriden cms methods
    @Override
    public void bannerAvaiableForActionID(String actionID) {
        // Ignores banners for any other action ID. Any previous banner is removed before the new
        // view is added, so the holder never stacks two banners.
        if(actionID.equalsIgnoreCase(getString(R.string.cms_bannerActionID))){
            ViewGroup banner = CMSMain.bannerViewForActionID(this, actionID);
            if(banner != null && this.rlAdViewHolder != null){
                this.rlAdViewHolder.setVisibility(View.VISIBLE);
                this.rlAdViewHolder.removeAllViews();
                this.rlAdViewHolder.addView(banner);
            }
        }
    }

    @Override
    public void bannerUnavaibleForActionID(String actionID) {
        super.bannerUnavaibleForActionID(actionID);
        // Null check guards a callback that may arrive before onCreate has found the holder.
        if(rlAdViewHolder != null) {
            rlAdViewHolder.setVisibility(View.GONE);
        }
    }

    @Override
    public void optionsReady() {
        super.optionsReady();
        // Both branches set visibility, so the row tracks the latest answer each time options
        // become ready. The click listener is attached only when the row is shown.
        if(CMSMain.shouldShowWithdraw()) {
            rlWithdrawConsent.setVisibility(View.VISIBLE);
            rlWithdrawConsent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoadingManagerNEW.getInstance().withdrawConsent(SettingsActivity.this, SettingsActivity.this);
                }
            });
        }
        else{
            rlWithdrawConsent.setVisibility(View.GONE);
        }
    }

    @Override
    public void cmsStarted() {
        super.cmsStarted();
        // The flag passed on is true when the string resource equals "YES", ignoring case. After
        // that call, any open permission dialog or rater dialog is dismissed so neither stays over
        // the restarted state.
        LoadingManagerNEW.getInstance().cmsStarted(this, getString(R.string.showLoadingAfterCMSRestart).equalsIgnoreCase("YES"), getString(R.string.cms_app_start));
        if(mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        if(raterDialog != null && raterDialog.isShowing()) {
            raterDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LoadingManagerNEW.getInstance().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When the activity is stopped without finishing and CMSMain requests it, the native ad is
        // dropped. Removing it clears isNativeAdAddedToList, so the next native-available callback
        // can insert a fresh one.
        if(!isFinishing()){
            if(CMSMain.shouldRemoveNativeAd()) {
                removeNativeAd();
            }
        }
    }

    @Override
    public void startInterstitialAvaiableForActionID(String actionID) {
        super.startInterstitialAvaiableForActionID(actionID);
        LoadingManagerNEW.getInstance().startInterstitialAvaiableForActionID(this);
    }

    @Override
    public void startInterstitialUnavaiableForActionID(String actionID) {
        super.startInterstitialUnavaiableForActionID(actionID);
        LoadingManagerNEW.getInstance().startInterstitialUnavaiableForActionID(this);
    }

    @Override
    public void nativeAvaiableForActionID(String actionID) {
        if(actionID.equalsIgnoreCase(getString(R.string.cms_native))){
            // Only the first availability callback inserts a view. Later ones are ignored until
            // removeNativeAd resets the flag.
            if (!isNativeAdAddedToList) {
                refreshNativeAd();
            }
        }
    }

    @Override
    public void nativeDidClick(String actionID) {
        super.nativeDidClick(actionID);
        // A clicked native ad is taken off the list right away, which also allows a new one to be
        // inserted on the next availability callback.
        removeNativeAd();
    }

    @Override
    public void onNeedConsent() {
        LoadingManagerNEW.getInstance().showConsent(this, getString(R.string.privacyPolicyUrl));
    }

    /**
     * Clears the flag first, so it is reset even when no tagged child exists. It then removes the
     * first direct child of llContent whose tag equals the tag ignoring case. Any tag set on a
     * direct child must be a String, or the cast throws.
     */
    private void removeNativeAd(){
        isNativeAdAddedToList = false;
        for (int i = 0; i < llContent.getChildCount(); i++) {
            Object tagObject = llContent.getChildAt(i).getTag();
            if (tagObject != null && ((String) tagObject).equalsIgnoreCase(FIRST_NATIVE_TAG)) {
                llContent.removeViewAt(i);
                break;
            }
        }
    }

    /**
     * Fetches the native ad and inserts it only if it has an icon link and none is shown yet. The
     * ad is still reported as used through nativeAdUsed even when a view was already present. With
     * no usable ad, any shown ad view is removed.
     */
    private void refreshNativeAd(){
        CMSAd firstAd = CMSMain.getNativeAdForActionID(this, getString(R.string.cms_native));
        if(firstAd != null && firstAd.iconLink() != null){
            if(!isNativeAdAddedToList) {
                isNativeAdAddedToList = true;

                // Inflated with no parent, then attached to the network-specific container below.
                // The root's layout params from the XML are therefore not applied.
                View view = mInflater.inflate(R.layout.native_ad_item_small, null);
                ViewGroup nativeAdView = null;
                // The container type follows the ad's class: NativeAdLayout for CMSAdFacebook,
                // UnifiedNativeAdView for CMSAdAdmob, and a plain RelativeLayout for any other
                // CMSAd. prepareNativeAdView receives this container.
                if(firstAd instanceof CMSAdFacebook) {
                    nativeAdView = new NativeAdLayout(this);
                }
                else{
                    if(firstAd instanceof CMSAdAdmob) {
                        nativeAdView = new UnifiedNativeAdView(this);
                    }
                    else{
                        nativeAdView = new RelativeLayout(this);
                    }
                }

                nativeAdView.addView(view);

                // Children are looked up through nativeAdView because the inflated layout now sits
                // inside it. Each id must exist in native_ad_item_small, or the later setters
                // throw.
                RelativeLayout mediaContainer = nativeAdView.findViewById(R.id.mediaContainer);
                TextView title = nativeAdView.findViewById(R.id.nativeTitle);
                TextView cta = nativeAdView.findViewById(R.id.nativeCTA);
                RelativeLayout labelContainer = nativeAdView.findViewById(R.id.nativeAdLabelContainer);
                RelativeLayout mustIncludeText = nativeAdView.findViewById(R.id.nativeMustIncludeContainer);

                GradientDrawable ctaBackground = new GradientDrawable();
                ctaBackground.setShape(GradientDrawable.RECTANGLE);
                if (getResources().getBoolean(R.bool.nativeSingleCtaRadius)) {
                    float radius = CMSHelperFunctions.convertDpToPixel(5f, this);
                    // GradientDrawable takes eight values, an x and y radius for each of the four
                    // corners, so repeating one 5dp radius rounds all corners equally.
                    ctaBackground.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
                }
                ctaBackground.setColor(ContextCompat.getColor(this, R.color.settings_cta_background_color));
                if (getResources().getBoolean(R.bool.nativeSingleCtaStroke)) {
                    // A 3dp stroke is converted to pixels and truncated to int, so on a density of
                    // 2.0 it is 6 pixels wide.
                    int strokeWidth = (int) CMSHelperFunctions.convertDpToPixel(3f, this);
                    ctaBackground.setStroke(strokeWidth, ContextCompat.getColor(this, R.color.settings_cta_stroke_color));
                }
                cta.setBackground(ctaBackground);
                cta.setTextColor(ContextCompat.getColor(this, R.color.settings_cta_text_color));
                title.setTextColor(ContextCompat.getColor(this, R.color.settings_native_title_text_color));
                nativeAdView.setBackgroundColor(ContextCompat.getColor(this, R.color.settings_native_background_color));

                // These three views are the ones handed to the ad as click targets. Other parts of
                // the item are not included in this list.
                List<View> clickedViews = new ArrayList<>();
                clickedViews.add(title);
                clickedViews.add(cta);
                clickedViews.add(mediaContainer);

                firstAd.prepareNativeAdView(this, nativeAdView, null, mediaContainer, title, cta, labelContainer,mustIncludeText, clickedViews);

                //add view
                rlFirstNative = new RelativeLayout(this);
                rlFirstNative.addView(nativeAdView);

                rlFirstNative.setTag(FIRST_NATIVE_TAG);
                // Inserts at the middle of the current children, using integer division. With 7
                // children it goes at index 3; with 0 children at index 0.
                llContent.addView(rlFirstNative, llContent.getChildCount() / 2);
            }
            CMSMain.nativeAdUsed(this, firstAd.getAdID());
        }
        else{
            removeNativeAd();
        }
    }

    //custom methods
    @Override
    public void onClick(View view) {
        final int viewID = view.getId();

        // The four ringtone rows map to RingtoneType values and share one flow. The other cases
        // launch external intents and report failures with a toast or ignore them.
        switch (viewID){
            case R.id.rlSetAsRingtone:
                setRingtoneFromExternalStorage(RingtoneType.RINGTONE.getValue());
                break;
            case R.id.rlSetAsNotification:
                setRingtoneFromExternalStorage(RingtoneType.NOTIFICATION.getValue());
                break;
            case R.id.rlSetAsAlarm:
                setRingtoneFromExternalStorage(RingtoneType.ALARM.getValue());
                break;
            case R.id.rlSetAsContact:
                setRingtoneFromExternalStorage(RingtoneType.CONTACT.getValue());
                break;
            case R.id.rlShareApp:
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The shared text is the app's Play Store details link, built from the runtime
                // package name.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                try {
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_txt)));
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.share_error), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.rlMoreApps:
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    // First tries the Play Store app's market scheme to search by publisher. If no
                    // activity handles it, the nested try falls back to the web search with the
                    // same query; if that also fails, it shows a toast.
                    intent.setData(Uri.parse("market://search?q=pub:" + getString(R.string.moreAppsChannel)));
                    startActivity(intent);
                } catch (Exception e) {
                    try{
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://play.google.com/store/search?q=pub:" + getString(R.string.moreAppsChannel)));
                        startActivity(intent);
                    }catch (Exception ex){
                        Toast.makeText(getApplicationContext() ,getString(R.string.gp_error), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.txtPrivacyPolicy:
                String privacyPolicyUrl = getString(R.string.privacyPolicyUrl);
                // An empty URL resource skips the link entirely. A URL that no app can open is
                // ignored silently.
                if(privacyPolicyUrl.length() > 0){
                    try{
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyUrl)));
                    } catch (Exception e){}
                }
                break;
        }
    }

    /**
     * Entry point for all four ringtone actions and the re-entry point after permission grants.
     * The type is stored before any check so every callback can resume with it. Without both
     * write-settings and storage access, it returns early and waits for a callback.
     */
    void setRingtoneFromExternalStorage(int ringtoneType){
        currentRingtoneType = ringtoneType;

        // Returns true only when both gates already pass. A false result means a dialog or
        // permission request is now pending.
        final boolean isPermissionAccepted = checkPermissionAndRun();

        if (!isPermissionAccepted){
            return;
        }
        try {
            // The asset must sit in external files before the MediaStore row can point at it. A
            // copy failure is reported inside doCopy and stops the flow here.
            doCopy(ringtoneNameWithExtension);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // Contacts permission is checked after the copy, so the asset is already in place when
        // onRequestPermissionsResult re-enters this method on a grant.
        if(currentRingtoneType == RingtoneType.CONTACT.getValue()){
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_CONTACTS},
                        REQUEST_WRITE_CONTACTS_CODE);
                return;
            }
        }

        // For example, a name of "chime.mp3" gives the title "chime". The title is the key used to
        // match existing MediaStore rows.
        final String title = ringtoneNameWithExtension.substring(0, ringtoneNameWithExtension.length() - 4);
        // RINGTONE, NOTIFICATION and ALARM go through RingtoneManager. CONTACT opens a contact
        // picker, and the rest of that flow runs in onActivityResult.
        if(ringtoneType >= RingtoneType.RINGTONE.getValue() && ringtoneType <= RingtoneType.ALARM.getValue()){

            // Same path that doCopy writes, so DATA and SIZE describe the copied file.
            final File dst = new File(getExternalFilesDir(null), ringtoneNameWithExtension);
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, dst.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.MediaColumns.SIZE, dst.length());
            values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));

            // The type picks both the toast text and the RingtoneManager slot. For example,
            // NOTIFICATION (value 1) gives the notification message and TYPE_NOTIFICATION.
            final String success;
            int rType;
            if(ringtoneType == RingtoneType.RINGTONE.getValue()){
                success = "'" + title + "' " + getString(R.string.successfully_set_ringtone);
                rType = RingtoneManager.TYPE_RINGTONE;
            }
            else if(ringtoneType == RingtoneType.NOTIFICATION.getValue()){
                success = "'" + title + "' " + getString(R.string.successfully_set_notification);
                rType = RingtoneManager.TYPE_NOTIFICATION;
            }
            else{
                success = "'" + title + "' " + getString(R.string.successfully_set_alarm);
                rType = RingtoneManager.TYPE_ALARM;
            }

            // All three flags are set whichever slot was chosen, so one MediaStore row serves any
            // later ringtone type for the same title.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            values.put(MediaStore.Audio.Media.IS_ALARM, true);

            final ContentResolver resolver = this.getContentResolver();
            // Updates any existing row with this exact title, first in the internal store, then
            // the external one. A thrown exception counts as zero rows, so the insert path below
            // can still run.
            int resExt = 0, resInt = 0;
            try{
                resInt = resolver.update(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values, MediaStore.MediaColumns.TITLE + "=?", new String[]{title});
            } catch (Exception e){
                resInt = 0;
            }
            try{
                resExt = resolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns.TITLE + "=?", new String[]{title});
            } catch (Exception e){
                resExt = 0;
            }
            // No row was updated, so a new one is inserted. It first tries the store that matches
            // the file path, then internal, then external, stopping at the first non-null URI.
            // Success shows the interstitial but never the rater dialog, and every outcome here
            // returns.
            if (resExt <= 0 && resInt <= 0) {
                final Uri uri = MediaStore.Audio.Media.getContentUriForPath(dst.getAbsolutePath());
                Uri newUri = resolver.insert(uri, values);
                if(newUri == null){
                    newUri = resolver.insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
                    if(newUri == null){
                        newUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    }
                }
                if (newUri != null) {
                    try {
                        RingtoneManager.setActualDefaultRingtoneUri(SettingsActivity.this, rType, newUri);
                        Toast.makeText(getApplicationContext(), success, Toast.LENGTH_SHORT).show();
                        CMSMain.showInterstitialForActionID(this, getString(R.string.cms_interstitialOnSetRingtoneID));
                    } catch (Throwable t) {
                        Log.d("RINGTONES" ,"catch exception");
                        Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
                return;
            }

            // At least one update hit, so the row's ID is found by scanning the store whose update
            // count was exactly 1, preferring external. For example, resExt = 2 and resInt = 0
            // select neither store; the cursor stays null, newUri stays null, and the error toast
            // shows.
            Uri newUri = null;
            try {
                Cursor cursor = null;
                Uri uri = null;
                if(resExt == 1){
                    cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                else if(resInt == 1){
                    cursor = getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, null, null, null);
                    uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                }
                if(cursor != null) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // Matching here ignores case while the update used an exact match, so the
                        // first row whose title matches ignoring case wins.
                        if (title.compareToIgnoreCase(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE))) == 0) {
                            newUri = Uri.withAppendedPath(uri, "" + cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                            break;
                        }
                        cursor.moveToNext();
                    }
                    cursor.close();
                }

                if (newUri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(SettingsActivity.this, rType, newUri);
                    Toast.makeText(getApplicationContext(), success, Toast.LENGTH_SHORT).show();
                    // The rater dialog is offered only when showInterstitialForActionID returns
                    // false, meaning no interstitial appeared.
                    if(!CMSMain.showInterstitialForActionID(this, getString(R.string.cms_interstitialOnSetRingtoneID))){
                        if(raterDialog != null) {
                            raterDialog.show();
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
                }
            } catch (Throwable t) {
                Log.d("RINGTONES" ,"catch exception");
                Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
            }

        }
        else if(ringtoneType == RingtoneType.CONTACT.getValue()){
            // Only starts the picker. Building the MediaStore row and writing the contact's
            // ringtone happen when the pick returns to onActivityResult.
            final Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            // onActivityResult matches this request code for the contact picker result.
            startActivityForResult(intent, UIApplication.CONTACT_CHOOSER_ACTIVITY_CODE);
        }
    }

    /**
     * An empty grantResults array, as on an interrupted request, does nothing. A grant re-runs
     * setRingtoneFromExternalStorage with the stored type. A denial shows one of two dialogs,
     * depending on whether Android still allows a rationale.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            if (requestCode == REQUEST_EXTERNAL_STORAGE_CODE) {

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromExternalStorage(currentRingtoneType);
                }
                else if (grantResults[0] == PackageManager.PERMISSION_DENIED){
                    // While a rationale is allowed, Yes asks again and the answer comes back here.
                    // No or cancel shows the set-ringtone interstitial instead.
                    if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.permission_denied));
                        builder.setMessage(getString(R.string.permission_storage_ringtone));
                        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                ActivityCompat.requestPermissions(SettingsActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        REQUEST_EXTERNAL_STORAGE_CODE);
                            }
                        });
                        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                CMSMain.showInterstitialForActionID(SettingsActivity.this, getString(R.string.cms_interstitialOnSetRingtoneID));
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog) {
                                CMSMain.showInterstitialForActionID(SettingsActivity.this, getString(R.string.cms_interstitialOnSetRingtoneID));
                            }
                        });
                        mAlertDialog = builder.show();
                    }
                    else{
                        // Android no longer shows the prompt, so the positive button opens this
                        // app's details screen. It reuses the storage request code so
                        // onActivityResult rechecks the permission on return.
                        builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.permission_denied));
                        builder.setMessage(getString(R.string.permission_storage_ringtone_settings));
                        builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                                startActivityForResult(i, REQUEST_EXTERNAL_STORAGE_CODE);
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                CMSMain.showInterstitialForActionID(SettingsActivity.this, getString(R.string.cms_interstitialOnSetRingtoneID));
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog) {
                                CMSMain.showInterstitialForActionID(SettingsActivity.this, getString(R.string.cms_interstitialOnSetRingtoneID));
                            }
                        });
                        mAlertDialog = builder.show();
                    }

                }
            }
            // A separate if rather than else-if, but the two request codes differ, so at most one
            // branch runs per callback.
            if (requestCode == REQUEST_WRITE_CONTACTS_CODE) {

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromExternalStorage(currentRingtoneType);
                }
                else if (grantResults[0] == PackageManager.PERMISSION_DENIED){
                    // Same two-dialog pattern as storage, for the contacts permission that only
                    // the CONTACT type needs.
                    if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS)) {
                        builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.permission_denied));
                        builder.setMessage(getString(R.string.permission_write_contacts));
                        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                ActivityCompat.requestPermissions(SettingsActivity.this,
                                        new String[]{Manifest.permission.WRITE_CONTACTS},
                                        REQUEST_WRITE_CONTACTS_CODE);
                            }
                        });
                        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                CMSMain.showInterstitialForActionID(SettingsActivity.this, getString(R.string.cms_interstitialOnSetRingtoneID));
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog) {
                                CMSMain.showInterstitialForActionID(SettingsActivity.this, getString(R.string.cms_interstitialOnSetRingtoneID));
                            }
                        });
                        mAlertDialog = builder.show();
                    }
                    else{
                        builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.permission_denied));
                        builder.setMessage(getString(R.string.permission_write_contacts_settings));
                        builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                                startActivityForResult(i, REQUEST_WRITE_CONTACTS_CODE);
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                CMSMain.showInterstitialForActionID(SettingsActivity.this, getString(R.string.cms_interstitialOnSetRingtoneID));
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog) {
                                CMSMain.showInterstitialForActionID(SettingsActivity.this, getString(R.string.cms_interstitialOnSetRingtoneID));
                            }
                        });
                        mAlertDialog = builder.show();
                    }

                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case UIApplication.CONTACT_CHOOSER_ACTIVITY_CODE:
                // Only a confirmed pick proceeds. Any exception in the block, including a null
                // data intent or a null title, ends in the catch's error toast.
                if (resultCode == Activity.RESULT_OK) {
                    Cursor cursor = null;
                    try {
                        Uri contactData = data.getData();
                        String title = ringtoneNameWithExtension.substring(0, ringtoneNameWithExtension.length() - 4);
                        // The picked contact's ID is the last path segment of the returned contact
                        // URI.
                        String contactId = contactData.getLastPathSegment();
                        final String[] CONTACT_PROJECTION = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER};
                        // The query targets the single picked contact, so the cursor is expected
                        // to hold one row; the sort order has no effect on it. If the query
                        // returns null, reading it later throws and is handled by the outer catch.
                        cursor = getContentResolver().query(contactData, CONTACT_PROJECTION, null, null, ContactsContract.Contacts.DISPLAY_NAME
                                + " COLLATE LOCALIZED ASC");
                        if (cursor != null)
                            cursor.moveToFirst();
                        final File dst = new File(getExternalFilesDir(null), ringtoneNameWithExtension);
                        final ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DATA, dst.getAbsolutePath());
                        values.put(MediaStore.MediaColumns.TITLE, title);
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                        values.put(MediaStore.MediaColumns.SIZE, dst.length());
                        values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));
                        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                        values.put(MediaStore.Audio.Media.IS_ALARM, true);
                        final Uri uri = MediaStore.Audio.Media.getContentUriForPath(dst.getAbsolutePath());
                        final ContentResolver resolver = this.getContentResolver();
                        // The same update-or-insert logic as the default-ringtone path, with the
                        // external store updated before the internal one.
                        int resExt = 0, resInt = 0;
                        try {
                            resExt = resolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns.TITLE + "=?", new String[]{title});
                        } catch (Exception e) {
                            resExt = 0;
                        }
                        try {
                            resInt = resolver.update(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values, MediaStore.MediaColumns.TITLE + "=?", new String[]{title});
                        } catch (Exception e) {
                            resInt = 0;
                        }
                        Uri newUri = null;
                        // When no row was updated, the file is inserted only into the store that
                        // matches its path. If that insert returns null, newUri.toString() throws
                        // and the outer catch shows the contact error toast.
                        if (resExt <= 0 && resInt <= 0) {
                            newUri = resolver.insert(uri, values);
                            String idContactSelected = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                            String displayNameOfContact = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                            Uri selectedContactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, idContactSelected);
                            ContentValues valuesContact = new ContentValues();
                            valuesContact.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, contactId);
                            valuesContact.put(ContactsContract.Contacts.CUSTOM_RINGTONE, newUri.toString());
                            int updatedCont = 0;
                            try {
                                // Writes the ringtone URI into the contact's CUSTOM_RINGTONE
                                // column. An exception leaves updatedCont at 0, which leads to the
                                // error toast.
                                updatedCont = getContentResolver().update(selectedContactUri, valuesContact, null, null);
                            } catch (Exception e) {
                            }
                            if (updatedCont > 0) {
                                Toast.makeText(this, getString(R.string.successfully_assign_to_1) + " " + title + " " + getString(R.string.successfully_assign_to_2) + " " + displayNameOfContact, Toast.LENGTH_SHORT).show();
                                // The interstitial is posted one second later on the main thread,
                                // so the success toast is not immediately covered.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        CMSMain.showInterstitialForActionID(SettingsActivity.this, getString(R.string.cms_interstitialOnSetRingtoneID));
                                    }
                                }, 1000);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone_to_contact), Toast.LENGTH_SHORT).show();
                            }
                            // Returning early still runs the finally block, so the contact cursor
                            // is closed.
                            return;
                        }
                        // Picks the store whose update count was exactly 1. Otherwise mediaCursor
                        // stays null, moveToFirst throws, and the outer catch shows the error
                        // toast.
                        Cursor mediaCursor = null;
                        Uri mediaUri = null;
                        if (resExt == 1) {
                            mediaCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                            mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        } else if (resInt == 1) {
                            mediaCursor = getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, null, null, null);
                            mediaUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                        }
                        mediaCursor.moveToFirst();
                        while (!mediaCursor.isAfterLast()) {
                            if (title.compareToIgnoreCase(mediaCursor.getString(mediaCursor.getColumnIndex(MediaStore.MediaColumns.TITLE))) == 0) {
                                newUri = Uri.withAppendedPath(mediaUri, "" + mediaCursor.getInt(mediaCursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                                break;
                            }
                            mediaCursor.moveToNext();
                        }
                        mediaCursor.close();

                        if (newUri != null) {
                            String displayNameOfContact = "";
                            int updatedCont = 0;
                            try {
                                String idContactSelected = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                                displayNameOfContact = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));

                                Uri selectedContactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, idContactSelected);

                                ContentValues valuesContact = new ContentValues();
                                valuesContact.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, contactId);
                                valuesContact.put(ContactsContract.Contacts.CUSTOM_RINGTONE, newUri.toString());
                                updatedCont = getContentResolver().update(selectedContactUri, valuesContact, null, null);
                            } catch (Exception e) {
                            }
                            if (updatedCont > 0) {
                                Toast.makeText(this, getString(R.string.successfully_assign_to_1) + " " + title + " " + getString(R.string.successfully_assign_to_2) + " " + displayNameOfContact, Toast.LENGTH_SHORT).show();
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        CMSMain.showInterstitialForActionID(SettingsActivity.this, getString(R.string.cms_interstitialOnSetRingtoneID));
                                    }
                                }, 1000);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone_to_contact), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone_to_contact), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Log.d("on onActivityResult: ", e.toString());
                        Toast.makeText(getApplicationContext(), getString(R.string.error_setting_ringtone_to_contact), Toast.LENGTH_SHORT).show();
                    } finally {
                        // Closes the contact cursor on every exit, including the early return and
                        // any exception.
                        if (cursor != null) cursor.close();
                    }
                }
                break;
            // Back from the system write-settings screen, the gates are checked again. If storage
            // is still missing, the resulting request resumes the action through
            // onRequestPermissionsResult. If storage is already granted, the true result is
            // discarded and the action does not resume here.
            case REQUEST_WRITE_SETTINGS_CODE:
                checkPermissionAndRun();
                break;
            case REQUEST_EXTERNAL_STORAGE_CODE:
                // Back from the app details screen, the action resumes only if storage access is
                // now granted; otherwise nothing happens.
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                    setRingtoneFromExternalStorage(currentRingtoneType);
                }
                break;
        }
    }

    /**
     * The two gates run in order: system write-settings first, which can show a dialog, then
     * storage, which can start a runtime request. Returns true only when both already pass, so the
     * caller stops on false and waits for a callback.
     */
    private boolean checkPermissionAndRun(){
        if(checkSystemWritePermission()){
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                return true;
            }
            else{
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE_CODE);
                return false;
            }
        }
        else{
            return false;
        }
    }

    /**
     * Below API 23 this always returns true. From API 23 on, it reflects Settings.System.canWrite.
     * When access is missing, it shows a dialog whose positive button opens the write-settings
     * screen for this package, with the result routed back through REQUEST_WRITE_SETTINGS_CODE.
     */
    private boolean checkSystemWritePermission() {
        boolean retVal = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            retVal = Settings.System.canWrite(this);
            if(!retVal){
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.permission_denied));
                builder.setMessage(getString(R.string.permission_writesettings_ringtone_settings));
                builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(i, REQUEST_WRITE_SETTINGS_CODE);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        CMSMain.showInterstitialForActionID(SettingsActivity.this, getString(R.string.cms_interstitialOnSetRingtoneID));
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog) {
                        CMSMain.showInterstitialForActionID(SettingsActivity.this, getString(R.string.cms_interstitialOnSetRingtoneID));
                    }
                });
                mAlertDialog = builder.show();
            }
        }
        return retVal;
    }

    /**
     * If the back-press interstitial is shown, the activity stays open.
     * takeoverADhiddenForActionID finishes it once that ad is hidden; otherwise back proceeds
     * normally.
     */
    @Override
    public void onBackPressed() {
        if(!CMSMain.showInterstitialForActionID(this, getString(R.string.cms_interstitialOnSettingsBackPressedID))){
            super.onBackPressed();
        }
    }

    @Override
    public void takeoverADhiddenForActionID(String actionID) {
        super.takeoverADhiddenForActionID(actionID);
        // Closes the screen only when the hidden ad is the back-press interstitial. Other
        // interstitials, such as the set-ringtone one, leave it open.
        if(actionID.equalsIgnoreCase(getString(R.string.cms_interstitialOnSettingsBackPressedID))){
            finish();
        }
    }

    private void doCopy(String file) throws IOException {
        // A file already at the destination is reused as-is and never re-copied. Repeated actions
        // on the same sound skip the asset read.
        if(new File(getExternalFilesDir(null) + File.separator + file).exists())
            return;
        AssetManager am = getAssets();
        try{
            final InputStream inFile = am.open("ringtones" + File.separator + file);
            copyAndClose(inFile, new FileOutputStream(getExternalFilesDir(null) + File.separator + file));
        }
        catch (IOException e){
            // A failed copy leaves no partial file behind, shows a toast and is passed on to the
            // caller.
            new File(getExternalFilesDir(null) + File.separator + file).delete();
            Toast.makeText(this, getString(R.string.sdcard_error), Toast.LENGTH_LONG).show();
            throw e;
        }
    }

    /**
     * Closes a possibly null stream and ignores any IOException from close, so copyAndClose can
     * close both streams in its finally block without masking the copy's own exception.
     */
    public static void closeQuietly(final OutputStream outputStream){
        try
        {
            if (outputStream != null)
            {
                outputStream.close();
            }
        }
        catch (final IOException ioe)
        {
            // ignore
        }
    }

    /**
     * Unconditionally close an <code>InputStream</code>.
     * <p>
     * Equivalent to {@link InputStream#close()}, except any exceptions will be ignored.
     *
     * @param inputStream A (possibly null) InputStream to close.
     */
    public static void closeQuietly(final InputStream inputStream){
        try
        {
            if (inputStream != null)
            {
                inputStream.close();
            }
        }
        catch (final IOException ioe)
        {
            // ignore
        }
    }

    /**
     * The numeric values matter: setRingtoneFromExternalStorage treats 0 through 2 as a range
     * handled by RingtoneManager. CONTACT must stay outside that range, and any new system type
     * must fall inside it.
     */
    public enum RingtoneType{
        RINGTONE(0),
        NOTIFICATION(1),
        ALARM(2),
        CONTACT(3);

        private final int ringtoneType;

        RingtoneType(int type) {
            this.ringtoneType = type;
        }

        public int getValue() {
            return ringtoneType;
        }
    }


    /**
     * Copies bytes from an {@link InputStream} <code>input</code> to an
     * {@link OutputStream} <code>output</code>, and close both streams.
     *
     * @param input  the <code>InputStream</code> to read from
     * @param output the <code>OutputStream</code> to write to
     * @throws IOException In case of an I/O problem
     */
    public static void copyAndClose(final InputStream input, final OutputStream output)
            throws IOException{
        // If copy throws, both streams are still closed and the exception goes to the caller.
        try {
            copy(input, output);
        } finally {
            // The input is closed before the output. Since both closes swallow IOException, a
            // failure while closing the output stream is not reported to the caller.
            closeQuietly(input);
            closeQuietly(output);
        }
    }

    /**
     * Streams the whole input through a 1024-byte buffer until read returns -1, writing only the n
     * bytes each read returned. For example, reads of 1024, 1024 and 452 bytes give three writes
     * totaling 2500 bytes. Neither stream is closed here.
     */
    public static void copy(final InputStream input, final OutputStream output)
            throws IOException
    {
        final byte[] myBuffer = new byte[1024];
        int n = 0;
        while (-1 != (n = input.read(myBuffer)))
        {
            output.write(myBuffer, 0, n);
        }

    }

}
