/*
 * Robolectric runs this test with native graphics on a fixed 360 by 640 dp xhdpi screen, so the
 * drawn bitmap has real pixels and a stable size. The launcher class is found from the package
 * manager's launch intent, not named in code, and the activity built from it is read as
 * MainActivity for its mData rows.
 */
package com.lorveto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;

/**
 * Starts the app on its host as a device would: the manifest's application, then its launcher
 * activity. Prints the rows of the main screen and saves target/main-screen.png.
 * Run it with: mvn -q test -Dtest=StartOnHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartOnHost {

    @Test
    public void start() throws Exception {
        // Every data source gets a 1000 ms duration and no preparation delay, so the shadowed
        // MediaPlayer has media info for any sound the app loads while it starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the activity through create, start, resume and visible; the cast fails with
        // ClassCastException if the launcher is not MainActivity.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("Application: " + context.getClass().getName() + ", launcher: " + launcher.getName());
        for (Object row : activity.mData) {
            if (row instanceof RingtoneItem) {
                RingtoneItem item = (RingtoneItem) row;
                System.out.println(item.title + "  " + item.info + " KB  " + item.state);
            } else {
                System.out.println("[native ad slot]");
            }
        }

        View root = activity.getWindow().getDecorView();
        // The decor view has a size only after layout, which setup() caused; a zero width or
        // height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }
}
