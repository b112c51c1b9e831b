/*
 * Drives SettingsActivity with Robolectric after opening it from row 1 of the main list, which
 * carries "Tone 02.wav". Two DeviceStore providers are registered under the media and contacts
 * authorities, so each insert and update the screen makes can be read back from their databases.
 * Permission requests, dialogs, toasts and started activities are inspected through shadows. The
 * tests cover setting the melody as ringtone, notification, alarm or contact ringtone, and the
 * storage, contacts and write-settings permission paths. They also cover the share, privacy and
 * more-apps links, the withdraw-consent row, banner and native ads, back with an interstitial, and
 * the rater dialog's flows.
 */
package com.lorveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cms.CMSMain;
import com.cms.models.ads.CMSAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import utilities.LoadingManagerNEW;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    Context app;
    DeviceStore media, contacts;
    SettingsActivity activity;

    @Before
    public void openFromTheMainScreen() {
        app = RuntimeEnvironment.getApplication();
        // The "media" authority catches MediaStore Uris, and the same class under the contacts
        // authority serves ContactsContract Uris from a second database.
        media = Robolectric.setupContentProvider(DeviceStore.class, "media");
        contacts = Robolectric.setupContentProvider(DeviceStore.class, ContactsContract.AUTHORITY);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        // The screen is opened through the real settings button so it receives the same intent
        // extras the main screen sends.
        main.<androidx.recyclerview.widget.RecyclerView>findViewById(R.id.rintoneList)
                .findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnSettings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @After
    public void resetAdSdk() {
        CMSMain.banner = null;
        CMSMain.nativeAd = null;
        CMSMain.interstitial = false;
        // All four CMSMain fields are static and would otherwise carry over into the next test.
        CMSMain.showWithdraw = false;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    Cursor mediaRows() {
        // Rows of the internal table, ordered by _id and so by insertion.
        return media.db.query("internal", null, null, null, null, null, "_id");
    }

    Uri defaultUri(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(activity, type);
    }

    Intent lastStartedForResult() {
        idle(0);
        Intent last = null;
        // Drains every recorded start-for-result and keeps the last one with a non-negative
        // request code; entries with a negative code are skipped.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (next.requestCode >= 0) last = next.intent;
        }
        return last;
    }

    void answerPermission(int result) {
        Intent request = lastStartedForResult();
        // Only a runtime permission request may be answered here.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        // Echoes the requested names back with a single result, so it expects one permission per
        // request.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        idle(0);
    }

    ComponentName onlyABrowserAnswers() throws Exception {
        // With checking on, starting an intent that nothing resolves fails instead of being
        // recorded, so only intents the registered browser accepts are started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        // Only plain http VIEW intents resolve to the browser; market intents still find no
        // handler.
        web.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        return browser;
    }

    Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void setAsRingtoneCopiesTheMelodyInsertsItsRowAndSetsTheDefault() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.rlSetAsRingtone);

        File copy = new File(activity.getExternalFilesDir(null), "Tone 02.wav");
        // The copy lands in the app's external files folder under the asset's name; 8044 is the
        // byte size the copy must have.
        assertEquals(8044, copy.length());
        try (Cursor rows = mediaRows()) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals("Tone 02", rows.getString(rows.getColumnIndex("title")));
            assertEquals(copy.getAbsolutePath(), rows.getString(rows.getColumnIndex("_data")));
            assertEquals("Ringtones", rows.getString(rows.getColumnIndex("artist")));
            // The new row's Uri, made of the internal content Uri plus its id, becomes the default
            // ringtone.
            assertEquals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/" + rows.getLong(0), defaultUri(RingtoneManager.TYPE_RINGTONE).toString());
        }
        assertEquals("'Tone 02' " + activity.getString(R.string.successfully_set_ringtone), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationAndAlarmUpdateTheSameRowAndSetTheirOwnDefaults() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The first action inserts the row, and the second finds it and updates it.
        click(R.id.rlSetAsNotification);
        Uri inserted = defaultUri(RingtoneManager.TYPE_NOTIFICATION);
        click(R.id.rlSetAsAlarm);

        try (Cursor rows = mediaRows()) {
            assertEquals(1, rows.getCount());
        }
        // The alarm default points at the row inserted for the notification, and the ringtone
        // default is never touched.
        assertEquals(inserted, defaultUri(RingtoneManager.TYPE_ALARM));
        assertNull(defaultUri(RingtoneManager.TYPE_RINGTONE));
        assertEquals("'Tone 02' " + activity.getString(R.string.successfully_set_alarm), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRaterIsOfferedOnTheUpdatePathOnlyWhenNoInterstitialShows() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CMSMain.interstitial = true;
        // Four sets while an interstitial shows, then two without it, leave the rater hidden; the
        // seventh set overall, the third without an interstitial, opens it.
        for (int i = 0; i < 4; i++) click(R.id.rlSetAsRingtone);
        CMSMain.interstitial = false;
        click(R.id.rlSetAsRingtone);
        click(R.id.rlSetAsRingtone);
        assertFalse(activity.raterDialog.isShowing());
        click(R.id.rlSetAsRingtone);
        assertTrue(activity.raterDialog.isShowing());
    }

    @Test
    public void withoutWriteSettingsTheDialogLeadsToTheSystemScreen() {
        // The write-settings app-op is set to errored so the screen treats system settings as not
        // writable.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.rlSetAsRingtone);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_writesettings_ringtone_settings), shadowOf(dialog).getMessage().toString());
        // The positive button must send the user to the write-settings screen, and no media row
        // may be inserted before that.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent settings = lastStartedForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        try (Cursor rows = mediaRows()) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void storageIsRequestedAndItsGrantResumesTheAction() {
        click(R.id.rlSetAsAlarm);
        // Without storage access, the click asks for it and sets no alarm default yet.
        assertEquals(SettingsActivity.REQUEST_EXTERNAL_STORAGE_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(defaultUri(RingtoneManager.TYPE_ALARM));

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After a grant answer, the pending alarm action resumes and sets the default.
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertTrue(defaultUri(RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void aStorageDenialShowsTheRationaleOrTheGoToSettingsDialog() {
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        click(R.id.rlSetAsRingtone);

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        // A denial with rationale shows the rationale dialog. Its positive button asks again, and
        // the next answerPermission needs that new request because the first one was already
        // drained.
        answerPermission(PackageManager.PERMISSION_DENIED);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_storage_ringtone), shadowOf(rationale).getMessage().toString());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // When the permission is denied again with no rationale, the dialog leads to the app's
        // details page in system settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage, false);
        answerPermission(PackageManager.PERMISSION_DENIED);
        AlertDialog goToSettings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_storage_ringtone_settings), shadowOf(goToSettings).getMessage().toString());
        goToSettings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent details = lastStartedForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + activity.getPackageName(), details.getDataString());
    }

    @Test
    public void thePickedContactGetsTheRingtone() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_CONTACTS);
        ContentValues ana = new ContentValues();
        ana.put("display_name", "Ana");
        // The inserted contact gets _id 1, which the picked Uri below names.
        contacts.db.insert("contacts", null, ana);

        click(R.id.rlSetAsContact);
        Intent pick = lastStartedForResult();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")));

        // The media row is made first, and then its Uri is stored as the contact's custom
        // ringtone.
        try (Cursor rows = mediaRows(); Cursor contact = contacts.db.query("contacts", null, null, null, null, null, null)) {
            rows.moveToFirst();
            contact.moveToFirst();
            assertEquals("Ringtones", rows.getString(rows.getColumnIndex("artist")));
            assertEquals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/" + rows.getLong(0),
                    contact.getString(contact.getColumnIndex("custom_ringtone")));
        }
        assertEquals(activity.getString(R.string.successfully_assign_to_1) + " Tone 02 "
                + activity.getString(R.string.successfully_assign_to_2) + " Ana", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aContactThatCanNotBeReadShowsTheContactError() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_CONTACTS);
        click(R.id.rlSetAsContact);
        Intent pick = lastStartedForResult();
        // No contact has _id 9, so reading it fails and the contact error toast shows.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "9")));
        assertEquals(activity.getString(R.string.error_setting_ringtone_to_contact), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutContactsPermissionItIsRequestedBeforeThePicker() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.rlSetAsContact);
        // The picker waits for the contacts permission, so the last started-for-result is the
        // permission request.
        assertEquals(SettingsActivity.REQUEST_WRITE_CONTACTS_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", lastStartedForResult().getAction());
    }

    @Test
    public void shareAndPrivacyOpenTheirLinks() {
        click(R.id.rlShareApp);
        // The share intent is wrapped in a chooser whose inner intent carries the store link as
        // text.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.lorveto", share.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.txtPrivacyPolicy);
        assertEquals(activity.getString(R.string.privacyPolicyUrl), nextStarted().getDataString());
    }

    @Test
    public void moreAppsTriesTheStoreThenTheWebThenShowsTheError() throws Exception {
        click(R.id.rlMoreApps);
        // Before checkActivities is on, the market intent is recorded even though nothing handles
        // it.
        assertEquals("market://search?q=pub:Lorveto", nextStarted().getDataString());

        ComponentName browser = onlyABrowserAnswers();
        click(R.id.rlMoreApps);
        // With only the browser registered, the market intent fails and the web search Uri is used
        // instead.
        assertEquals("http://play.google.com/store/search?q=pub:Lorveto", nextStarted().getDataString());

        shadowOf(activity.getPackageManager()).removeActivity(browser);
        click(R.id.rlMoreApps);
        // With no handler at all, nothing starts and the error toast shows.
        assertNull(nextStarted());
        assertEquals(activity.getString(R.string.gp_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theWithdrawRowShowsOnlyWhenTheSdkSaysAndGoesToTheLoadingManager() {
        View row = activity.findViewById(R.id.rlWithdrawConsent);
        // optionsReady sets the row's visibility from CMSMain.showWithdraw on each call.
        activity.optionsReady();
        assertEquals(View.GONE, row.getVisibility());

        CMSMain.showWithdraw = true;
        activity.optionsReady();
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        assertSame(activity, LoadingManagerNEW.getInstance().consentWithdrawnFrom);
    }

    @Test
    public void theBannerIsPlacedAndHidden() {
        View holder = activity.findViewById(R.id.rlAdViewHolder);
        CMSMain.banner = new FrameLayout(activity);
        activity.bannerAvaiableForActionID(activity.getString(R.string.cms_bannerActionID));
        assertSame(holder, CMSMain.banner.getParent());
        assertEquals(View.VISIBLE, holder.getVisibility());
        activity.bannerUnavaibleForActionID(activity.getString(R.string.cms_bannerActionID));
        assertEquals(View.GONE, holder.getVisibility());
    }

    @Test
    public void aNativeAdGoesInTheMiddleOfTheRowsOnceAndAClickRemovesIt() {
        LinearLayout content = activity.findViewById(R.id.llContent);
        CMSAd ad = new CMSAd();
        ad.title = "An ad";
        ad.iconLink = "icon";
        CMSMain.nativeAd = ad;
        // A second availability callback must not add a second ad. Six rows plus one ad give 7
        // children, and the ad sits at index 3.
        activity.nativeAvaiableForActionID(activity.getString(R.string.cms_native));
        activity.nativeAvaiableForActionID(activity.getString(R.string.cms_native));
        assertEquals(7, content.getChildCount());
        assertEquals("An ad", ((TextView) content.getChildAt(3).findViewById(R.id.nativeTitle)).getText().toString());

        activity.nativeDidClick(activity.getString(R.string.cms_native));
        // After a click, the ad view is removed, leaving the six rows.
        assertEquals(6, content.getChildCount());
        assertNull(content.findViewById(R.id.nativeTitle));
    }

    @Test
    public void backFinishesOnceTheInterstitialIsHidden() {
        CMSMain.interstitial = true;
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.takeoverADhiddenForActionID(activity.getString(R.string.cms_interstitialOnSettingsBackPressedID));
        assertTrue(activity.isFinishing());
    }

    /**
     * Taps at a fraction of the bar's width, with a down and an up event at the same point.
     */
    void rate(RaterDialog rater, float fractionOfTheBar) {
        View bar = rater.findViewById(R.id.ratingBar);
        float x = bar.getWidth() * fractionOfTheBar;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
    }

    RaterDialog raterAfterItsActions() {
        RaterDialog rater = activity.raterDialog;
        // The first two show calls do nothing, and the third displays the dialog.
        rater.show();
        rater.show();
        assertFalse(rater.isShowing());
        rater.show();
        assertTrue(rater.isShowing());
        // Lets the dialog lay out so the rating bar has a width for rate to use.
        idle(0);
        return rater;
    }

    @Test
    public void fiveStarsOpenTheStorePageAndDisableTheRater() {
        RaterDialog rater = raterAfterItsActions();
        rate(rater, 0.9f);
        // A high rating closes the dialog, opens the store details page and marks the rater as
        // already shown.
        assertFalse(rater.isShowing());
        assertEquals("market://details?id=com.lorveto", nextStarted().getDataString());
        assertTrue(rater.isAlreadyShown());

        // Six more show calls, twice the three that displayed it before, still display nothing.
        for (int i = 0; i < 6; i++) rater.show();
        assertFalse(rater.isShowing());
    }

    @Test
    public void withoutAStoreAppTheRatingOpensTheWebPage() throws Exception {
        RaterDialog rater = raterAfterItsActions();
        // The browser is registered after the dialog is up, so only the store intent fails and the
        // web details page opens.
        onlyABrowserAnswers();
        rate(rater, 0.7f);
        assertEquals("http://play.google.com/store/apps/details?id=com.lorveto", nextStarted().getDataString());
        assertTrue(rater.isAlreadyShown());
    }

    @Test
    public void fewerStarsAskForFeedbackWhoseYesOpensTheMailChooser() {
        RaterDialog rater = raterAfterItsActions();
        // A low rating keeps the dialog open but switches it to the feedback message, with the yes
        // and no buttons shown.
        rate(rater, 0.3f);
        assertTrue(rater.isShowing());
        assertTrue(rater.isAlreadyShown());
        assertEquals(rater.RATER_FEEDBACK_POPUP_MSG, ((TextView) rater.findViewById(R.id.txtMessage)).getText().toString());
        assertEquals(View.VISIBLE, rater.findViewById(R.id.llButtons).getVisibility());

        rater.findViewById(R.id.btnYes).performClick();
        assertFalse(rater.isShowing());
        // Yes starts a chooser whose inner intent is a mailto to the feedback address.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + activity.getString(R.string.feedbackMail), mail.getDataString());
    }

    @Test
    public void theFeedbackPromptsNoClosesIt() {
        RaterDialog rater = raterAfterItsActions();
        rate(rater, 0.1f);
        // No closes the dialog without starting anything.
        rater.findViewById(R.id.btnNo).performClick();
        assertFalse(rater.isShowing());
        assertNull(nextStarted());
    }
}
