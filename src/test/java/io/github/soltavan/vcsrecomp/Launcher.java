package io.github.soltavan.vcsrecomp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import io.github.soltavan.vcsrecomp.stub.LocalDocuments;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The tests' way in: the launcher started as a phone starts it, then driven as a person would. */
final class Launcher {
    /** The last start, for a test that recreates or pauses it. */
    static ActivityController<LauncherActivity> controller;

    private Launcher() {}

    /** The launcher from the manifest's launcher intent, resumed on a landscape phone's screen. */
    static LauncherActivity start() {
        Robolectric.setupContentProvider(LocalDocuments.class, LocalDocuments.AUTHORITY);
        RuntimeEnvironment.setQualifiers("w800dp-h360dp-land-xhdpi");
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(LauncherActivity.class, launch).setup();
        idle(0);
        return controller.get();
    }

    static MenuView menu(Activity a) {
        return find(a.getWindow().getDecorView());
    }

    private static MenuView find(View v) {
        if (v instanceof MenuView) return (MenuView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                MenuView m = find(((ViewGroup) v).getChildAt(i));
                if (m != null) return m;
            }
        }
        return null;
    }

    /** A shown row: its label equal to the text, else starting with it; {category, item}. */
    static int[] row(MenuView m, String label) {
        for (boolean exact : new boolean[] { true, false }) {
            for (int c = 0; c < m.categories.size(); c++) {
                java.util.List<MenuView.Item> items = m.categories.get(c).items;
                for (int i = 0; i < items.size(); i++) {
                    MenuView.Item it = items.get(i);
                    if (it.shown && (exact ? it.label.equals(label) : it.label.startsWith(label))) {
                        return new int[] { c, i };
                    }
                }
            }
        }
        throw new AssertionError("no row " + label);
    }

    static MenuView.Item item(Activity a, String label) {
        MenuView m = menu(a);
        int[] at = row(m, label);
        return m.categories.get(at[0]).items.get(at[1]);
    }

    /** The text the row shows as its value. */
    static String value(Activity a, String label) {
        return item(a, label).text;
    }

    /** A key pressed and let go, as a keyboard or a controller sends it. */
    static void press(Activity a, int keyCode) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(LauncherActivity a, String label) {
        MenuView m = menu(a);
        int[] at = row(m, label);
        m.select(at[0], at[1]);
        press(a, KeyEvent.KEYCODE_ENTER);
    }

    /** Opens the row's drop-down, walks its cursor to the name (equal or starting with it), picks. */
    static void choose(LauncherActivity a, String label, String name) {
        tap(a, label);
        MenuView m = menu(a);
        if (m.dropDown == null) throw new AssertionError(label + ": no drop-down opened");
        String[] names = m.dropDown.names;
        int target = -1;
        for (int i = names.length - 1; i >= 0; i--) {
            if (names[i].equals(name) || target < 0 && names[i].startsWith(name)) target = i;
        }
        if (target < 0) throw new AssertionError(label + ": no choice " + name);
        while (m.cursor != target) {
            press(a, m.cursor < target ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
        }
        press(a, KeyEvent.KEYCODE_ENTER);
    }

    /** The whole screen drawn, as the phone shows it (the menu's tap targets come from this). */
    static Bitmap draw(Activity a) {
        View root = a.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        return screen;
    }

    /** A finger put down and lifted at (x, y). */
    static void touch(Activity a, float x, float y) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            a.dispatchTouchEvent(e);
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the last picker opened, as the system's picker would: that URI, read granted. */
    static void answerPicker(Activity a, Uri uri) {
        answer(a, new Intent().setData(uri));
    }

    /** Several files picked at once: they come as ClipData. */
    static void answerPicker(Activity a, Uri... uris) {
        ClipData clip = ClipData.newRawUri(null, uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        Intent data = new Intent();
        data.setClipData(clip);
        answer(a, data);
    }

    private static void answer(Activity a, Intent data) {
        ShadowActivity shadow = shadowOf(a);
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        if (asked == null) throw new AssertionError("no picker was opened");
        data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // What the answer starts in the background lands with idle(ms).
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, data);
    }

    /** Lets background threads run and runs what they post: ms of the main looper's clock (at
     *  least one step), and at least as long in real time, however slow the machine. */
    static void idle(long ms) {
        long steps = 0;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (++steps * 20 < ms);
    }

    /** Idles in small steps until done holds, for 20 s at most (a slow machine's background
     *  work); the caller's assertion then says what was missing. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) idle(20);
    }
}
