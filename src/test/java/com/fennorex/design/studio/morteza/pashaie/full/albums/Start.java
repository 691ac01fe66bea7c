/*
 * Builds Activity000 with setupActivity and reuses LauncherTest.entries to reach its list. It
 * prints every adapter item and the preferences menu label, then draws the decor view into a
 * bitmap and writes it as a PNG. NATIVE graphics mode makes the drawing produce real pixels.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: runs the launcher in Robolectric, its host, prints the entries it
 * shows and saves the screen as target/launcher.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ListView list = LauncherTest.entries(launcher);
        System.out.println("Launcher entries:");
        // getCount walks the adapter, so items scrolled off screen are printed too.
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
        // The menu is never opened; the label comes straight from the string resource.
        System.out.println("  (options menu) " + launcher.getString(R.string.options_menu_preferences));
        View screen = launcher.getWindow().getDecorView();
        // Sized from the decor view after setupActivity has laid it out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if target/ does not exist,
        // FileOutputStream throws.
        try (OutputStream out = new FileOutputStream("target/launcher.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/launcher.png");
    }
}
