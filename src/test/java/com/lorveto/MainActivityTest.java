/*
 * Drives the main screen with Robolectric. Tapping rows starts and stops previews in the static
 * MainActivity.mMediaPlayer, the volume bar and the music stream follow each other, the settings
 * button opens SettingsActivity, and early launches schedule the unlock alarm and show the
 * tutorial. Ad callbacks are called directly after values are placed in CMSMain's static fields,
 * which resetAdSdk clears after each test. Time moves only when the paused main looper is idled.
 */
package com.lorveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cms.CMSMain;
import com.cms.models.ads.CMSAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    ActivityController<MainActivity> controller;
    MainActivity activity;
    RecyclerView list;

    @Before
    public void launch() {
        // Every media source reports a 1000 ms duration and no preparation delay, and the progress
        // and end-of-melody timings below rely on this.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.rintoneList);
        // Runs the posted layout so rows exist before a test starts.
        idle(0);
    }

    @After
    public void resetAdSdk() {
        CMSMain.banner = null;
        CMSMain.nativeAd = null;
        CMSMain.interstitial = false;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    View row(int position) {
        // RecyclerView only has holders for laid-out rows, so the row is scrolled into view before
        // it is looked up.
        list.scrollToPosition(position);
        idle(0);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    boolean shows(int position, int drawable) {
        ImageView button = row(position).findViewById(R.id.btnPlay);
        // Identifies the icon by the resource it was created from.
        return shadowOf(button.getDrawable()).getCreatedFromResId() == drawable;
    }

    void tap(int position) {
        row(position).performClick();
        idle(0);
    }

    @Test
    public void tappingAnUnlockedRowPlaysItAndTappingAgainStops() {
        tap(0);
        assertTrue(MainActivity.mMediaPlayer.isPlaying());
        assertEquals(0, MainActivity.mPlayingPosition);
        assertTrue(shows(0, R.drawable.btn_stop_selector));
        // 500 ms of a 1000 ms clip is half way, so the bar should read about 50 of 100; the 40 to
        // 60 window allows for timing steps.
        idle(500);
        int progress = ((ProgressBar) row(0).findViewById(R.id.ringtoneProgress)).getProgress();
        assertTrue("progress " + progress, progress >= 40 && progress <= 60);

        tap(0);
        assertFalse(MainActivity.mMediaPlayer.isPlaying());
        assertEquals(MainActivity.NOT_PLAYING, MainActivity.mPlayingPosition);
        assertTrue(shows(0, R.drawable.btn_play_selector));
    }

    @Test
    public void theRowResetsWhenTheMelodyEnds() {
        tap(1);
        // 1100 ms runs past the 1000 ms clip, so completion has fired.
        idle(1100);
        assertFalse(MainActivity.mMediaPlayer.isPlaying());
        assertEquals(MainActivity.NOT_PLAYING, MainActivity.mPlayingPosition);
        assertTrue(shows(1, R.drawable.btn_play_selector));
        assertEquals(0, ((ProgressBar) row(1).findViewById(R.id.ringtoneProgress)).getProgress());
    }

    @Test
    public void tappingAnotherRowSwitchesToIt() {
        tap(0);
        tap(3);
        assertTrue(MainActivity.mMediaPlayer.isPlaying());
        assertEquals(3, MainActivity.mPlayingPosition);
        assertTrue(shows(3, R.drawable.btn_stop_selector));
        assertTrue(shows(0, R.drawable.btn_play_selector));
    }

    @Test
    public void tappingALockedRowShowsTheToastAndPlaysNothing() {
        // Position 17 holds a locked melody.
        tap(17);
        assertEquals(activity.getString(R.string.ringtone_locked), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.NOT_PLAYING, MainActivity.mPlayingPosition);
        assertFalse(MainActivity.mMediaPlayer.isPlaying());
    }

    @Test
    public void theVolumeBarAndTheMusicStreamFollowEachOther() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        SeekBar bar = activity.findViewById(R.id.seekBar);
        bar.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // The volume observer is triggered by notifying the music volume setting's Uri directly.
        activity.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.VOLUME_SETTINGS_INT[AudioManager.STREAM_MUSIC]), null);
        idle(0);
        assertEquals(5, bar.getProgress());
    }

    @Test
    public void theSettingsButtonOpensSettingsForTheRowOnceAndStopsPlayback() {
        tap(1);
        // The settings are opened while row 1 is playing, which checks that opening them stops
        // playback.
        row(1).findViewById(R.id.btnSettings).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Tone 02.wav", started.getStringExtra("ringtoneNameWithExtension"));
        assertFalse(MainActivity.mMediaPlayer.isPlaying());
        assertEquals(MainActivity.NOT_PLAYING, MainActivity.mPlayingPosition);

        // A second click before the screen resumes opens nothing; pause and resume arm the button
        // again.
        row(1).findViewById(R.id.btnSettings).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        controller.pause().resume();
        row(1).findViewById(R.id.btnSettings).performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aRowRecycledFromAnUnlockedMelodyToALockedOneOpensNoSettings() {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        // Rebinding row 0's holder to position 17 checks that the settings button follows the
        // current binding, not the first one.
        MainActivity.customAdapter.onBindViewHolder(holder, 17);
        holder.itemView.findViewById(R.id.btnSettings).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void recreatingTheScreenReleasesTheOldPlayerAndVolumeObserver() {
        tap(0);
        MediaPlayer old = MainActivity.mMediaPlayer;
        controller.recreate();
        // END is the state after release, and a single remaining observer shows that the old one
        // was unregistered.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
        assertEquals(1, shadowOf(activity.getApplicationContext().getContentResolver())
                .getContentObservers(Settings.System.CONTENT_URI).size());
    }

    @Test
    public void theUnlockAlarmIsScheduledOnTheFirstLaunchAndTheTutorialShowsOnTheFirstTwo() {
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // getNextScheduledAlarm removes the alarm it returns, so the null at the second launch
        // shows that launch scheduled nothing new.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        // The tutorial toast appears about 4 seconds in on the first two launches and not at all
        // on the third.
        idle(4100);
        assertEquals(activity.getString(R.string.txt_tutorial), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        idle(4100);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals(activity.getString(R.string.txt_tutorial), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        idle(4100);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void theBannerIsPlacedWhenAvailableAndHiddenWhenNot() {
        View holder = activity.findViewById(R.id.rlAdViewHolder);
        // A bare FrameLayout is given as the banner view for the callback to attach.
        CMSMain.banner = new FrameLayout(activity);
        activity.bannerAvaiableForActionID(activity.getString(R.string.cms_bannerActionID));
        assertEquals(View.VISIBLE, holder.getVisibility());
        assertSame(holder, CMSMain.banner.getParent());

        activity.bannerUnavaibleForActionID(activity.getString(R.string.cms_bannerActionID));
        assertEquals(View.GONE, holder.getVisibility());
    }

    @Test
    public void aNativeAdFillsTheSlotsAfterItsDelayAndAClickEmptiesThem() {
        CMSAd ad = new CMSAd();
        ad.title = "An ad";
        ad.callToAction = "Install";
        CMSMain.nativeAd = ad;
        activity.nativeAvaiableForActionID(activity.getString(R.string.cms_native));
        // Right after the callback, position 2 is still an EmptyItem; after 250 ms, positions 2
        // and 11 hold NativeAdItem.
        assertTrue(activity.mData.get(2) instanceof AdapterWithNative.EmptyItem);
        idle(250);
        assertTrue(activity.mData.get(2) instanceof AdapterWithNative.NativeAdItem);
        assertTrue(activity.mData.get(11) instanceof AdapterWithNative.NativeAdItem);
        assertEquals("An ad", ((TextView) row(2).findViewById(R.id.nativeTitle)).getText().toString());

        // Within 100 ms, a click turns the ad slots back into EmptyItem, and the row loses its ad
        // views.
        activity.nativeDidClick(activity.getString(R.string.cms_native));
        idle(100);
        assertTrue(activity.mData.get(2) instanceof AdapterWithNative.EmptyItem);
        assertTrue(activity.mData.get(11) instanceof AdapterWithNative.EmptyItem);
        assertNull(row(2).findViewById(R.id.nativeTitle));
    }

    @Test
    public void backFinishesAtOnceWithoutAnExitAdAndOnceTheAdIsHidden() {
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With an exit interstitial available, back waits until the hidden callback for the exit
        // action finishes the screen.
        CMSMain.interstitial = true;
        other.onBackPressed();
        assertFalse(other.isFinishing());
        other.takeoverADhiddenForActionID(other.getString(R.string.cms_app_exit));
        assertTrue(other.isFinishing());
    }

    @Test
    public void aFullScreenAdPausesThePreviewAndItsHidingResumesIt() {
        tap(0);
        // Displaying a full-screen ad pauses the preview. Hiding an ad that is not the exit ad
        // resumes the preview and leaves the screen open.
        activity.takeoverADdisplayedForActionID(activity.getString(R.string.cms_interstitialOnSetRingtoneID));
        assertFalse(MainActivity.mMediaPlayer.isPlaying());
        activity.takeoverADhiddenForActionID(activity.getString(R.string.cms_interstitialOnSetRingtoneID));
        assertTrue(MainActivity.mMediaPlayer.isPlaying());
        assertFalse(activity.isFinishing());
    }
}
