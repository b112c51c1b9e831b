/*
 * Sets up, when the process starts, static fields that other code reads: shared preferences and
 * their editor, screen size and density, a thumbnail size, optional custom typefaces and a
 * ringtone list built from the "ringtones" asset folder. Font loading checks that each asset
 * exists before creating a Typeface, so a missing file leaves the title fonts at Typeface.DEFAULT
 * and the other fonts unset. Each ringtone's lock state comes from a stored counter: files with an
 * index below it are unlocked and the rest are locked. onCreate must set prefs and
 * FIRST_LOCKED_INDEX before getMelodiesFromAssets runs, because that method reads both.
 */
package com.lorveto;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import androidx.multidex.MultiDexApplication;

import java.io.IOException;
import java.util.ArrayList;

public class UIApplication extends MultiDexApplication {

    public static final int CONTACT_CHOOSER_ACTIVITY_CODE = 73729;

    String REST_FONT_FROM_ASSET  ;
    String TITLE_FONT_FROM_ASSET ;
    public static float     screenDensity;
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor editor;
    /**
     * Read from the "Brojac" preference; every asset index below this value is marked unlocked.
     */
    static int brojac;
    public static int screenWidth ;
    public static int screenHeight ;
    /**
     * Replaced in onCreate by the numOfLockedRingtones integer resource, so the default of 5 holds
     * only until then.
     */
    static public  int FIRST_LOCKED_INDEX = 5;
    static public  int NATIVE_ADS_ROWS_SKIPPER = 3;
    /**
     * Replaced by the number of files found in the asset folder.
     */
    static public  int MELODIES_COUNT = 30;
    static public Typeface customTitle;
    static public Typeface customRest;
    static public Typeface customAltTitle;
    static public Typeface customAltRest;

    static public ArrayList<RingtoneItem> listOfRingtones;
    /**
     * Parallel to listOfRingtones: 1 marks an unlocked entry and -1 a locked one.
     */
    static public Integer[] arrayOfRingtoneState;
    public static String[] arrayOfMelodyNames;
    public static String[] arrayOfMelodyResources;
    public static final String SHARED_PREF_NAME = "izzy_ringtones";
    final int KILO = 1024;
    static public  int stickeeSize ;
    String NOTIF_COUNTER_FILE = ".notif_counter.dat";
    String NOTIF_COUNTER_FOLDER_NAME = "download";

    @Override
    public void onCreate () {
        super.onCreate();

        NOTIF_COUNTER_FOLDER_NAME = getPackageName();

        // For a package named com.lorveto this gives ".com.lorveto_nc.dat".
        NOTIF_COUNTER_FILE = "." + getPackageName() +"_nc.dat";

        NATIVE_ADS_ROWS_SKIPPER = 8;
        FIRST_LOCKED_INDEX      = getResources().getInteger(R.integer.numOfLockedRingtones);

        prefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        editor = prefs.edit();
        // One fifth of the screen width, rounded; a screen 1080 px wide gives 216.
        stickeeSize = Math.round(getBaseContext().getResources().getDisplayMetrics().widthPixels/5.0F);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth  = dm.widthPixels;
        screenHeight = dm.heightPixels ;
        screenDensity = dm.density ;

        loadCustomFonts();

        getMelodiesFromAssets(getApplicationContext(),"ringtones");
    }

    void loadCustomFonts() {
        customTitle = customAltTitle = Typeface.DEFAULT;

        // Custom fonts load only when the flag reads "yes" in any letter case; otherwise the
        // method returns with only the title defaults set.
        if (!getString(R.string.useCustomFonts).equalsIgnoreCase("YES")) return;

        TITLE_FONT_FROM_ASSET = "fonts/" +getString(R.string.title_custom_font);
        REST_FONT_FROM_ASSET  = "fonts/" +getString(R.string.rest_custom_font);

        AssetManager assetManager = getResources().getAssets();
        // open() is only a probe that throws IOException for a missing asset; the stream is closed
        // at once. If the main font is missing, the alternate font is still tried on its own.
        try {
            assetManager.open(TITLE_FONT_FROM_ASSET).close();
            customTitle = Typeface.createFromAsset(getAssets(), TITLE_FONT_FROM_ASSET);
            TITLE_FONT_FROM_ASSET = "fonts/" +getString(R.string.alt_title_custom_font);
            assetManager.open(TITLE_FONT_FROM_ASSET).close();
            customAltTitle = Typeface.createFromAsset(getAssets(), TITLE_FONT_FROM_ASSET);
        } catch (IOException e) {
            e.printStackTrace();
            TITLE_FONT_FROM_ASSET = "fonts/" +getString(R.string.alt_title_custom_font);
            try {
                assetManager.open(TITLE_FONT_FROM_ASSET).close();
                customAltTitle = Typeface.createFromAsset(getAssets(), TITLE_FONT_FROM_ASSET);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        try {
            assetManager.open(REST_FONT_FROM_ASSET).close();
            customRest = Typeface.createFromAsset(getAssets(), REST_FONT_FROM_ASSET);
            REST_FONT_FROM_ASSET = "fonts/" +getString(R.string.alt_rest_custom_font);
            assetManager.open(REST_FONT_FROM_ASSET).close();
            customAltRest = Typeface.createFromAsset(getAssets(), REST_FONT_FROM_ASSET);
        } catch (IOException e) {
            e.printStackTrace();
            REST_FONT_FROM_ASSET = "fonts/" +getString(R.string.alt_rest_custom_font);
            try {
                assetManager.open(REST_FONT_FROM_ASSET).close();
                customAltRest = Typeface.createFromAsset(getAssets(), REST_FONT_FROM_ASSET);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    public void getMelodiesFromAssets (Context mContext, String dirPathNoAssets) {

        // Each call starts from a new list, so calling this again rebuilds the list instead of
        // adding to it.
        if (listOfRingtones != null){
            listOfRingtones= null;
        }
        listOfRingtones = new ArrayList<>();
        try {
            String [] files_from_assets = mContext.getAssets().list(dirPathNoAssets );

            MELODIES_COUNT = files_from_assets.length;

            // With no stored value, 30 files and 5 locked ringtones give 25, so indices 0 to 24
            // are unlocked.
            brojac = prefs.getInt("Brojac", MELODIES_COUNT-FIRST_LOCKED_INDEX); //on first run should equal (numOfRingtones-numOfLockedRingtones)
            arrayOfRingtoneState = new Integer[MELODIES_COUNT];

            arrayOfMelodyNames = new String[files_from_assets.length];
            arrayOfMelodyResources = new String[files_from_assets.length];



            for (int i = 0; i < files_from_assets.length; i++) {
                String filename = files_from_assets[i];
                arrayOfMelodyResources[i] = dirPathNoAssets + "/" + filename;
                arrayOfMelodyNames[i]= filename ;

                 // The reported length is in bytes and integer division turns it into whole
                 // kilobytes, so 5000 bytes shows as "4". An IOException from any file leaves the
                 // loop, because the catch sits outside it.
                 AssetFileDescriptor afd = getAssets().openFd(arrayOfMelodyResources[i]);

                if (i < brojac) {
                    arrayOfRingtoneState[i] = 1;
                    listOfRingtones.add(new RingtoneItem(arrayOfMelodyNames[i], String.valueOf(afd.getLength()/KILO), arrayOfMelodyResources [i], RingtoneItem.State.UNLOCKED));
                } else {
                    arrayOfRingtoneState[i] = -1;
                    listOfRingtones.add(new RingtoneItem(arrayOfMelodyNames[i], String.valueOf(afd.getLength()/KILO), arrayOfMelodyResources [i], RingtoneItem.State.LOCKED));
                }
                afd.close();
            }
        }catch(IOException e) {
            e.printStackTrace();
        }
    }

}
