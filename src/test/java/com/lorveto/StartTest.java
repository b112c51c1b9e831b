/*
 * Builds MainActivity directly and checks, through UIApplication's static fields and the
 * activity's mData list, that startup loaded both fonts and 16 ringtones. It also checks that the
 * list holds 18 rows, with ad slots at positions 2 and 11.
 */
package com.lorveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void fontsLoadAndTheListShowsEveryMelodyWithItsLockedStateAndTheAdSlots() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rintoneList);

        // The title font must be a custom one loaded at startup, not the platform default.
        assertNotEquals(Typeface.DEFAULT, UIApplication.customTitle);
        assertNotNull(UIApplication.customRest);
        assertEquals(16, UIApplication.listOfRingtones.size());
        // 2 rows, a slot, 8 rows, a slot, the other 6 rows
        assertEquals(18, list.getAdapter().getItemCount());
        for (int i = 0; i < activity.mData.size(); i++) {
            Object item = activity.mData.get(i);
            if (i == 2 || i == 11) {
                assertTrue(item instanceof AdapterWithNative.EmptyItem);
                continue;
            }
            // Maps a row index back to a melody index by skipping the slots before it: index 1
            // gives 1, index 3 gives 2, index 12 gives 10.
            int melody = i < 2 ? i : i < 11 ? i - 1 : i - 2;
            RingtoneItem ringtone = (RingtoneItem) item;
            // Melody 0 is expected as "Tone 01.wav".
            assertEquals(String.format("Tone %02d.wav", melody + 1), ringtone.title);
            // Melodies 0 to 11 are expected unlocked and the last four, 12 to 15, locked.
            assertEquals(melody < 12 ? RingtoneItem.State.UNLOCKED : RingtoneItem.State.LOCKED, ringtone.state);
        }
    }
}
