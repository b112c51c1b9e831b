/*
 * Shows ringtone rows in a RecyclerView and plays a tapped unlocked row's asset clip through the
 * static player held on MainActivity. A row tap goes to listItemPressedHandler. That method either
 * stops the current clip or prepares and starts a new one, storing the row's adapter index in
 * MainActivity.mPlayingPosition. bind reads that index to pick the play or stop icon and to hand
 * the row's progress bar to PlaybackUpdater, which reposts itself every 100 ms on mHandler. When a
 * clip ends or settings opens, onMelodyComplete looks among the visible rows for the one whose
 * title matches MainActivity.currentPlayingRingtoneID and resets it.
 */
package com.lorveto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;

public class CustomListAdapter extends AdapterWithNative {

    /**
     * One runnable shared by all rows; its mBarToUpdate is the single bar receiving progress,
     * detached when that bar is rebound to another row or playback stops.
     */
    private PlaybackUpdater mProgressUpdater = new PlaybackUpdater();
    /**
     * Bound to the looper of the thread that builds the adapter, so updater runs and their removal
     * happen on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Kept so getViewBySongTitle can scan the rows currently attached to the list.
     */
    private RecyclerView recyclerView;
    private LayoutInflater mInflater;

    CustomListAdapter(Activity a, RecyclerView rcv, ArrayList<Object> data, AdapterWithNative.NativeAdSettings settings, boolean height24){
        super(a, data, settings, height24);
        this.recyclerView = rcv;
        mInflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Loads the asset named by the row's resource into the shared player, creating the player
     * first if it was released to null, and prepares it synchronously. The entry at position must
     * be a RingtoneItem, because the cast is unchecked. On IOException the error is logged and
     * playing state is cleared through stopPlayback(null).
     */
    private void prepareMelody(int position)
    {
        if (MainActivity.mMediaPlayer != null)
        {
            MainActivity.mMediaPlayer.reset();
            AssetFileDescriptor afd;
            try {
                afd = mActivity.getAssets().openFd(((RingtoneItem)mData.get(position)).resource);
                MainActivity.mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                MainActivity.mMediaPlayer.prepare();
                MainActivity.mMediaPlayer.setLooping(false);
                afd.close();

            } catch (IOException e) {
                e.printStackTrace();
                stopPlayback(null);
            }
        } else {
            MainActivity.mMediaPlayer = new MediaPlayer();
            MainActivity.mMediaPlayer.reset();
            AssetFileDescriptor afd;
            try {
                afd = mActivity.getAssets().openFd(((RingtoneItem)mData.get(position)).resource);
                MainActivity.mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                MainActivity.mMediaPlayer.prepare();
                MainActivity.mMediaPlayer.setLooping(false);
                afd.close();

            } catch (IOException e) {
                e.printStackTrace();
                stopPlayback(null);
            }
        }
    }

    /**
     * A null btnPlay resets only the state. The player is stopped only if it is actually playing,
     * so a prepared but idle player is left as it is.
     */
    private void stopPlayback(ImageView btnPlay)
    {
        if (btnPlay != null) btnPlay.setImageResource(R.drawable.btn_play_selector);
        MainActivity.mPlayingPosition = MainActivity.NOT_PLAYING;
        mProgressUpdater.mBarToUpdate = null;

        if (MainActivity.mMediaPlayer != null && MainActivity.mMediaPlayer.isPlaying()) MainActivity.mMediaPlayer.stop();
    }


    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater li, ViewGroup parent, int viewType) {
        // Uses the inflater fetched in the constructor rather than the li argument.
        return new RingtoneHolder(mInflater.inflate(R.layout.ringtone_list_item, parent, false));
    }

    /**
     * Holders are recycled, so each pass resets the alpha, progress and updater link the holder
     * may carry from another row. Rows whose holder is not a RingtoneHolder are left untouched.
     */
    @Override
    public void bind(RecyclerView.ViewHolder h, final int position) {
        if (h instanceof RingtoneHolder){
            final RingtoneHolder holder = (RingtoneHolder) h;

            holder.rlRingtoneItemRoot.setAlpha(1.0f);

            holder.mProgressBar.setProgress(0);
            // Detaching here keeps another row's progress from being drawn into this recycled bar;
            // the playing branch below reattaches it when this row is the playing one.
            if (mProgressUpdater.mBarToUpdate == holder.mProgressBar) mProgressUpdater.mBarToUpdate = null;

            final RingtoneItem.State state = ((RingtoneItem)mData.get(position)).state;

            if (state == RingtoneItem.State.UNLOCKED){


                holder.ringtoneID = ((RingtoneItem)mData.get(position)).title;

                holder.btnSettings.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // The flag blocks a second tap from starting SettingsActivity twice;
                        // MainActivity.onResume clears it.
                        if (!MainActivity.isLockedForSettingsPressed) {
                            MainActivity.isLockedForSettingsPressed = true;
                            Intent settings = new Intent(mActivity, SettingsActivity.class);
                            settings.putExtra("ringtoneNameWithExtension", ((RingtoneItem)mData.get(position)).title);
                            settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mActivity.startActivity(settings);
                            // Stops any clip that is playing before settings opens.
                            onMelodyComplete();
                        }
                    }
                });

                // mPlayingPosition is an adapter index. Rebinding the playing row, for example
                // after notifyItemChanged, therefore reattaches its bar and restarts the 100 ms
                // updates.
                if (position == MainActivity.mPlayingPosition)
                {
                    mProgressUpdater.mBarToUpdate = holder.mProgressBar;
                    mHandler.postDelayed(mProgressUpdater,100);

                    holder.btnPlayStop.setImageResource(R.drawable.btn_stop_selector);
                } else {
                    holder.btnPlayStop.setImageResource(R.drawable.btn_play_selector);
                    holder.mProgressBar.setProgress(0);
                    if (mProgressUpdater.mBarToUpdate == holder.mProgressBar) mProgressUpdater.mBarToUpdate = null;
                }

            } else {

                holder.rlRingtoneItemRoot.setAlpha(.5f);

                holder.btnPlayStop.setImageResource(R.drawable.play);
                holder.btnSettings.setImageResource(R.drawable.settings);
                // A holder recycled from an unlocked row loses its settings listener.
                holder.btnSettings.setOnClickListener(null);
                holder.btnSettings.setClickable(false);
            }


            if (holder.rlRingtoneItemRoot != null) {
                holder.rlRingtoneItemRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Redrawing the old playing row here lets its bind run after
                        // listItemPressedHandler has changed mPlayingPosition, so that row returns
                        // to the play icon.
                        if(MainActivity.mMediaPlayer != null && MainActivity.mMediaPlayer.isPlaying()) notifyItemChanged(MainActivity.mPlayingPosition);
                        // Recorded for every tap, locked rows included, so getViewBySongTitle can
                        // find this row when the clip ends.
                        MainActivity.currentPlayingRingtoneID = holder.ringtoneID;
                        listItemPressedHandler(state,position,holder);
                    }
                });
            }



            holder.imgRingtone.setImageResource(R.drawable.ic_launcher);
            // Drops the last four characters of the title as the extension, so "Rain.mp3" shows as
            // "Rain"; titles must be at least four characters long.
            holder.txtRingtoneTitle.setText(((RingtoneItem)mData.get(position)).title.substring(0,((RingtoneItem)mData.get(position)).title.length()-4));
            holder.txtRingtoneTitle.setTypeface(UIApplication.customTitle, Typeface.ITALIC);
            holder.txtRingtoneSize.setText(((RingtoneItem)mData.get(position)).info + "KB - " + mActivity.getString(R.string.txt_size));
            holder.txtRingtoneSize.setTypeface(UIApplication.customRest);
        }
    }

    /**
     * If the playing row is on screen, its bar and icon are reset through its views. Otherwise
     * only the shared state is cleared. In both cases any pending updater run is removed.
     */
    private void onMelodyComplete() {
        RelativeLayout cv =  getViewBySongTitle();
        if(cv != null){
            MainActivity.mPlayingPosition = MainActivity.NOT_PLAYING;
            ProgressBar progressBar = cv.findViewById(R.id.ringtoneProgress);
            if (progressBar != null) progressBar.setProgress(0);

            ImageView btnPlay = cv.findViewById(R.id.btnPlay);
            stopPlayback(btnPlay);
            if (mHandler != null) mHandler.removeCallbacks(mProgressUpdater);
        } else {
            stopPlayback(null);
            if (mHandler != null) mHandler.removeCallbacks(mProgressUpdater);
        }
    }


    /**
     * Acts as a toggle. Tapping the playing row stops it, while tapping another unlocked row makes
     * that row the playing one. Locked rows show a toast, and any other state does nothing.
     */
    private void listItemPressedHandler(RingtoneItem.State state, int position, RingtoneHolder holder){

        if (state == RingtoneItem.State.UNLOCKED){

            if(position == MainActivity.mPlayingPosition) stopPlayback(holder.btnPlayStop);
            else {
                holder.btnPlayStop.setImageResource(R.drawable.btn_stop_selector);
                MainActivity.mPlayingPosition = position;
                prepareMelody(position);
                // Set after each prepare and replaced on the next start. On completion the row is
                // reset and then rebound so it shows the play icon.
                MainActivity.mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        onMelodyComplete();
                        notifyItemChanged(position);
                    }
                });
                MainActivity.mMediaPlayer.start();
            }
            // Rebinding lets bind attach the progress bar when this row is now playing, or clear
            // it when it was just stopped.
            notifyItemChanged(position);
        } else if (state == RingtoneItem.State.LOCKED){
            Toast.makeText(mActivity, mActivity.getString(R.string.ringtone_locked), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Compares each attached row's displayed title with the current ID minus its last four
     * characters, using a prefix match. A playing row that has scrolled off screen yields null.
     */
    private RelativeLayout getViewBySongTitle() {

        if(MainActivity.currentPlayingRingtoneID == null ||MainActivity.currentPlayingRingtoneID.isEmpty() ||MainActivity.currentPlayingRingtoneID.equalsIgnoreCase("")){
            return null;
        }

        for (int z=0; z<recyclerView.getChildCount(); z++){
            TextView ringtoneTitle = recyclerView.getChildAt(z).findViewById(R.id.txtRingtoneTitle);

            if(ringtoneTitle != null){
                if(ringtoneTitle.getText().toString().startsWith(MainActivity.currentPlayingRingtoneID.substring(0,MainActivity.currentPlayingRingtoneID.length()-4))){
                    return (RelativeLayout) recyclerView.getChildAt(z);
                }
            }
        }
        return null;
    }


    /**
     * Each run writes the percentage played and reposts itself after 100 ms. Rescheduling stops
     * once nothing is playing, no bar is attached, or the player is null.
     */
    private class PlaybackUpdater implements Runnable {
        ProgressBar mBarToUpdate = null;

        @Override
        public void run() {
            if (MainActivity.mPlayingPosition != MainActivity.NOT_PLAYING )
            {
                if (mBarToUpdate != null)
                {
                    if (MainActivity.mMediaPlayer != null)
                    {
                        // Integer percent of elapsed time; 1500 ms into a 6000 ms clip gives
                        // 1500*100/6000 = 25.
                        mBarToUpdate.setProgress( MainActivity.mMediaPlayer.getCurrentPosition()*100 / MainActivity.mMediaPlayer.getDuration() );
                        mHandler.postDelayed(this, 100);
                    }
                }
            }
        }
    }


    class ItemHolder extends RecyclerView.ViewHolder {
        ItemHolder(View view) {
            super(view);
        }
    }

    /**
     * Caches the row's views once per inflation; ringtoneID stays empty until an unlocked row is
     * bound.
     */
    class RingtoneHolder extends ItemHolder {
        String ringtoneID = "";
        TextView txtRingtoneTitle;
        TextView txtRingtoneSize;
        ImageView imgRingtone;
        ImageView btnPlayStop;
        ImageView btnSettings;
        ProgressBar mProgressBar;
        RelativeLayout rlRingtoneItemRoot;

        RingtoneHolder(View itemView){
            super(itemView);
            txtRingtoneTitle = itemView.findViewById(R.id.txtRingtoneTitle);
            txtRingtoneSize = itemView.findViewById(R.id.txtRingtoneSize);
            imgRingtone = itemView.findViewById(R.id.imgRingtone);
            btnPlayStop = itemView.findViewById(R.id.btnPlay);
            btnSettings = itemView.findViewById(R.id.btnSettings);
            mProgressBar = itemView.findViewById(R.id.ringtoneProgress);
            rlRingtoneItemRoot = itemView.findViewById(R.id.rlRingtoneItemRoot);
        }
    }




}
