/*
 * Starts the launcher as a phone would, renders its screen to a bitmap and saves that as a PNG
 * under target, then prints every shown menu item with its category. The only assertion is that
 * the PNG is not empty.
 */
package io.github.soltavan.vcsrecomp;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The README's start: the app started as a phone starts it, its screen drawn to
 *  target/launcher.png, the menu's rows printed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test public void start() throws Exception {
        LauncherActivity a = Launcher.start();
        Bitmap screen = Launcher.draw(a);
        File png = new File("target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect here.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn to " + png.getAbsolutePath());
        for (MenuView.Category c : Launcher.menu(a).categories) {
            for (MenuView.Item i : c.items) {
                // Items whose shown flag is false are left out of the printout.
                if (i.shown) System.out.println(c.name + ": " + i.label + " \u2014 " + i.text);
            }
        }
        assertTrue(png.length() > 0);
    }
}
