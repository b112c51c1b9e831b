/*
 * Runs the ringtone list screen. It builds the list data with placeholder slots for native ads,
 * attaches CustomListAdapter, and owns the static playback state (player, playing index, current
 * ID, settings-tap lock) that the adapter reads and writes. The volume slider is kept in step with
 * the music stream in both directions. Around stops and full-screen ads it pauses and resumes the
 * player, and it releases the player when finishing. Ad callbacks swap EmptyItem and NativeAdItem
 * slots. onCreate runs init, which builds the adapter, and then prepareNativeElementsInList, which
 * refills mData and notifies the adapter.
 */
package com.lorveto;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cms.CMSActivity;
import com.cms.CMSMain;

import java.util.ArrayList;

import utilities.LoadingManagerNEW;

public class MainActivity extends CMSActivity {

	SeekBar volumeSeekbar = null;
	AudioManager audioManager = null;
    /**
     * Sentinel for mPlayingPosition; -1 is never an adapter index.
     */
    public static final int NOT_PLAYING = -1;
	/**
	 * Index into the adapter's data, ad slots included, not into UIApplication.listOfRingtones.
	 */
	public static int mPlayingPosition;
    /**
     * Shared with the adapter. It is null after a finishing onStop, and the adapter's
     * prepareMelody creates a new one when it is null.
     */
    public static MediaPlayer mMediaPlayer;
	public static boolean isLockedForSettingsPressed = false;

	SharedPreferences settings;
	SharedPreferences.Editor editor;
	boolean isInActivity;
	/**
	 * True only when this activity paused the player itself, so onResume and
	 * takeoverADhiddenForActionID resume only such pauses.
	 */
	boolean isPlayerPaused = false;
	public static String currentPlayingRingtoneID = null;
    RecyclerView listOfRingtones;
    ArrayList<Object> mData = new ArrayList<Object>();
    public static CustomListAdapter customAdapter;
	RelativeLayout rlAdViewHolder;
	SettingsContentObserver settingsContentObserver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.activity_main);

		init();

        prepareNativeElementsInList();
	}


	void init(){
		// Each CMS flag is on when its string resource equals "YES", ignoring case.
		CMSMain.startCMS(getString(R.string.CMSfromServer).equalsIgnoreCase("YES"), getString(R.string.crossPromotion).equalsIgnoreCase("YES"));

		LoadingManagerNEW.getInstance().onCreate(this);

		settings = getSharedPreferences(UIApplication.SHARED_PREF_NAME, MODE_PRIVATE);
		editor = settings.edit();

		// Any old player is released before a new one is created.
		if (mMediaPlayer != null) mMediaPlayer.release();
        mMediaPlayer = new MediaPlayer();
		mPlayingPosition = NOT_PLAYING;


		boolean firstLaunch = settings.getBoolean("PrviPut", true);
		// Runs on first launch, or when the stored versionCode is below 11 and
		// UIApplication.brojac is at most MELODIES_COUNT-1. Storing 11 and clearing the
		// first-launch flag makes it run once; for example a stored 10 with brojac 3 and a count
		// of 10 triggers it a single time.
		if(firstLaunch || (!firstLaunch && settings.getInt("versionCode", 1) < 11 && UIApplication.brojac <= UIApplication.MELODIES_COUNT-1) ){
			AlarmService alarmService = new AlarmService(this);
			alarmService.startAlarm();
			editor.putInt("versionCode", 11); 
			editor.putBoolean("PrviPut", false);
			editor.apply();
		}
		
		int tutorialCounter = settings.getInt("tutorialCounter", 0);

		// The tutorial toast shows on the first two launches only, 4 seconds after start; the
		// counter is saved before the timer runs.
		if(tutorialCounter < 2){
			editor.putInt("tutorialCounter", tutorialCounter+1).apply();
			new CountDownTimer(4000, 1000) {
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {

					Toast toast = Toast.makeText(MainActivity.this, getString(R.string.txt_tutorial), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}.start();
		}

		rlAdViewHolder = findViewById(R.id.rlAdViewHolder);

		TextView txtTitle = findViewById(R.id.txtTitle);
		txtTitle.setText(getString(R.string.app_name).toUpperCase());
		txtTitle.setTypeface(UIApplication.customTitle);


        listOfRingtones = findViewById(R.id.rintoneList);

        // ArrayList.clone gives a new list holding the same item objects;
        // prepareNativeElementsInList later clears and refills mData.
        mData = (ArrayList<Object>) UIApplication.listOfRingtones.clone();

        AdapterWithNative.NativeAdSettings nativeAdSettings = new AdapterWithNative.NativeAdSettings();
        nativeAdSettings.setBgdColor(ContextCompat.getColor(this, R.color.main_native_background_color));
        nativeAdSettings.setCtaBgdColor(ContextCompat.getColor(this, R.color.main_cta_background_color));
        nativeAdSettings.setCtaStrokeColor(ContextCompat.getColor(this, R.color.main_cta_stroke_color));
        nativeAdSettings.setCtaTextColor(ContextCompat.getColor(this, R.color.main_cta_text_color));
        nativeAdSettings.setTitleColor(ContextCompat.getColor(this, R.color.main_native_title_text_color));
        nativeAdSettings.setRadius(getResources().getBoolean(R.bool.nativeSingleCtaRadius));
        nativeAdSettings.setStroke(getResources().getBoolean(R.bool.nativeSingleCtaStroke));

        customAdapter  = new CustomListAdapter(this, listOfRingtones, mData, nativeAdSettings, false);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        listOfRingtones.setLayoutManager(mLayoutManager);
        ((SimpleItemAnimator) listOfRingtones.getItemAnimator()).setSupportsChangeAnimations(false);
        listOfRingtones.setAdapter(customAdapter);
        listOfRingtones.setHasFixedSize(true);

		// A failure while setting up the slider is only logged; the list keeps working.
		try {
	        volumeSeekbar = findViewById(R.id.seekBar); 
	        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	        volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	        volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	        
	        volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	            @Override
	            public void onStopTrackingTouch(SeekBar seekBar)
	            {
	            }
	            @Override
	            public void onStartTrackingTouch(SeekBar seekBar)
	            {
	            }
	            @Override
	            public void onProgressChanged(SeekBar seekBar, int progress,
	                    boolean fromUser)
	            {
	                // Flags 0 changes the volume without showing the system volume panel.
	                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
	                        progress, 0);
	            }
	        });
		} catch (Exception e) {
			e.printStackTrace();
		}

		
		// Watches system settings so hardware volume changes move the slider, until onDestroy.
		settingsContentObserver = new SettingsContentObserver (getApplicationContext(), new Handler());
		getApplicationContext ().getContentResolver ().registerContentObserver (android.provider.Settings.System.CONTENT_URI, true,
			    settingsContentObserver );

	}
	
    /**
     * Any system settings change moves the slider to the current music volume. That in turn fires
     * onProgressChanged, which writes the same volume back.
     */
    public class SettingsContentObserver extends ContentObserver {
    	private AudioManager audioManager;
        SettingsContentObserver(Context c, Handler handler) {
            super(handler);
            audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
        	volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    /**
     * Set while a delayed swap of ad slots is pending, so overlapping callbacks do not queue a
     * second one.
     */
    boolean nativeInProgress = false;
    /**
     * The number of placeholder slots that prepareNativeElementsInList inserted.
     */
    int numOfNativesExpected = 0;

    /**
     * Counts NativeAdItem entries; true once every placeholder holds an ad, for example 3 ads with
     * 3 expected.
     */
    private boolean checkIfNativeAdded(){

        int numOfNativesLoaded = 0;
        for(int i = 0; i<mData.size(); i++){
            if(mData.get(i) instanceof AdapterWithNative.NativeAdItem) numOfNativesLoaded++;
        }

        if(numOfNativesLoaded == numOfNativesExpected){
            return true;
        }

        return false;
    }

    @Override
    public void nativeAvaiableForActionID(String sAction) {
        // Acts only for the native action ID, when some slot is still empty and no swap is
        // pending. After 250 ms every EmptyItem becomes a NativeAdItem and the whole list is
        // refreshed.
        if (sAction.equalsIgnoreCase(getString(R.string.cms_native)) && !checkIfNativeAdded() && !nativeInProgress) {
            nativeInProgress = true;

            if(customAdapter != null){
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        for(int i = 0; i<mData.size(); i++){
                            if(mData.get(i) instanceof AdapterWithNative.EmptyItem) mData.set(i, new AdapterWithNative.NativeAdItem());
                        }

                        if(customAdapter != null) customAdapter.notifyDataSetChanged();

                        nativeInProgress = false;
                    }
                }, 250);
            }
        }
    }

    @Override
    public void nativeDidClick(String sAction) {
        super.nativeDidClick(sAction);
        // After an ad click, all ad slots revert to empty placeholders.
        removeNativeAds();
    }

    @Override
    public void onNeedConsent() {
        LoadingManagerNEW.getInstance().showConsent(this, getString(R.string.privacyPolicyUrl));
    }


	@Override
	public void bannerAvaiableForActionID(String sAction) {
		if (sAction.equalsIgnoreCase(getString(R.string.cms_bannerActionID))){
			ViewGroup adView = CMSMain.bannerViewForActionID(this, sAction);
			// Any previous banner is removed before the new view is added, so the holder contains
			// at most one.
			if (adView != null){
				rlAdViewHolder.setVisibility(View.VISIBLE);
				rlAdViewHolder.removeAllViews();
				rlAdViewHolder.addView(adView);
			}
		}
	}

	@Override
	public void bannerUnavaibleForActionID(String sAction) {
		super.bannerUnavaibleForActionID(sAction);
		if(rlAdViewHolder != null) rlAdViewHolder.setVisibility(View.GONE);
	}

	/**
	 * The reverse of the swap in nativeAvaiableForActionID, delayed 100 ms. It also clears
	 * nativeInProgress so a later availability callback can fill the slots again.
	 */
	private void removeNativeAds(){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for(int i = 0; i<mData.size(); i++){
                    if(mData.get(i) instanceof AdapterWithNative.NativeAdItem) mData.set(i, new AdapterWithNative.EmptyItem());
                }

                if(customAdapter != null) customAdapter.notifyDataSetChanged();

                nativeInProgress = false;
            }
        }, 100);
    }


    /**
     * Lays out the first 2 ringtones, then a slot, then whole blocks of 8 each followed by a slot,
     * then any remainder with no slot after it. With 20 ringtones that gives 2, slot, 8, slot, 8,
     * slot, 2, which is 23 entries with 3 slots expected. Fewer than 2 ringtones makes the first
     * loop go out of bounds.
     */
    private void prepareNativeElementsInList(){
        numOfNativesExpected = 0;

        mData.clear();
        int itemsCounter = 0;
        int counter = 0;
        for(int j = itemsCounter; j<(itemsCounter + 2); j++){
            mData.add(UIApplication.listOfRingtones.get(j));
            counter++;
        }

        itemsCounter += counter;
        numOfNativesExpected++;
        mData.add(new AdapterWithNative.EmptyItem());

        // Also sets the shared block size that other code reads from UIApplication.
        UIApplication.NATIVE_ADS_ROWS_SKIPPER = 8;
        // The block count uses the size after the first two rows, so the last block stays inside
        // the list. With 17 ringtones, 1 block of 8 is followed by the other 7.
        for(int r = 0; r<(UIApplication.listOfRingtones.size()-itemsCounter)/UIApplication.NATIVE_ADS_ROWS_SKIPPER; r++){
            for(int k = 0; k<UIApplication.NATIVE_ADS_ROWS_SKIPPER; k++){
                mData.add(UIApplication.listOfRingtones.get(itemsCounter+k));
            }

            itemsCounter += UIApplication.NATIVE_ADS_ROWS_SKIPPER;
            numOfNativesExpected++;
            mData.add(new AdapterWithNative.EmptyItem());
        }

        for(int s = itemsCounter; s<UIApplication.listOfRingtones.size(); s++) {
            mData.add(UIApplication.listOfRingtones.get(s));
        }

        if(customAdapter != null) customAdapter.notifyDataSetChanged();
    }


	@Override
	public void cmsStarted() {
		super.cmsStarted();
		LoadingManagerNEW.getInstance().cmsStarted(MainActivity.this,
				getString(R.string.showLoadingAfterCMSRestart).equalsIgnoreCase("YES"),
				this.getString(R.string.cms_app_start));
	}

	@Override
	public void startInterstitialAvaiableForActionID(String sAction) {
		super.startInterstitialAvaiableForActionID(sAction);
		LoadingManagerNEW.getInstance().startInterstitialAvaiableForActionID(MainActivity.this);
	}

	@Override
	public void startInterstitialUnavaiableForActionID(String sAction) {
		super.startInterstitialUnavaiableForActionID(sAction);
		LoadingManagerNEW.getInstance().startInterstitialUnavaiableForActionID(MainActivity.this);
	}


	/**
	 * Clears the settings-tap lock so the settings screen can open again after returning, and
	 * resumes only a pause this activity made.
	 */
	@Override
    public void onResume() {
        super.onResume();
		isInActivity = true;
        isLockedForSettingsPressed = false;
		if(mMediaPlayer != null){
			if(!mMediaPlayer.isPlaying() && isPlayerPaused){
				isPlayerPaused = false;
				mMediaPlayer.start();
			}
		}
    }
    
	@Override
	public void onPause() {
		super.onPause();
		LoadingManagerNEW.getInstance().onPause(this);
	}
    
    @Override
	public void onStop()
    {
        super.onStop();
        isInActivity = false;
        // A finishing activity stops and releases the player; otherwise the player is paused and
        // marked for onResume to restart.
        if(mMediaPlayer != null && mMediaPlayer.isPlaying()){

        	if (isFinishing()){
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			} else {
				mMediaPlayer.pause();
				isPlayerPaused = true;
			}

		}
        // A player that is not playing is released as well when the activity finishes.
        if (isFinishing() && mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // Ads are swapped back to placeholders on a non-finishing stop when CMSMain asks for it.
        if(!isFinishing() && CMSMain.shouldRemoveNativeAd()){
			removeNativeAds();
		}
    }

	@Override
	public void onBackPressed() {
		// When the exit interstitial shows, back is consumed, and the activity finishes later in
		// takeoverADhiddenForActionID for the exit action.
		if (!CMSMain.showExitInterstitialForActionID(this, getString(R.string.cms_app_exit))) super.onBackPressed();
	}

	@Override
	public void takeoverADhiddenForActionID(String sAction) {
		super.takeoverADhiddenForActionID(sAction);

		if (sAction.equalsIgnoreCase(getString(R.string.cms_app_exit))){
			finish();
		}

		// Restarts only a clip that takeoverADdisplayedForActionID or onStop paused.
		if(mMediaPlayer != null) {
			if (!mMediaPlayer.isPlaying() && isPlayerPaused) {
				isPlayerPaused = false;
				mMediaPlayer.start();
			}
		}
	}

	@Override
	public void takeoverADdisplayedForActionID(String sAction) {
		super.takeoverADdisplayedForActionID(sAction);

		// A full-screen ad pauses a playing clip and marks it so the matching hidden callback can
		// resume it.
		if(mMediaPlayer != null){
			if(mMediaPlayer.isPlaying()){
				mMediaPlayer.pause();
				isPlayerPaused = true;
			}
		}
	}

	@Override
	public void onDestroy() {
		// Unregisters the observer registered in init, since it was registered on the application
		// context and would outlive this activity.
		getApplicationContext().getContentResolver().unregisterContentObserver(settingsContentObserver);
		super.onDestroy();
	}

}
