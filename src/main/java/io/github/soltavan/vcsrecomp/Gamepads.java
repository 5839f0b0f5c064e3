package io.github.soltavan.vcsrecomp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Choosing which controller drives the game, and the list the picker shows.
 */
final class Gamepads {
    private Gamepads() {}

    private static SharedPreferences prefs(Context context) {
        // These settings share the preferences file that TouchControls uses.
        return TouchControls.prefs(context);
    }

    /**
     * choice() relies on AUTO through TOUCH_ONLY being contiguous, and the values are passed
     * unchanged to the native side.
     */
    static final int AUTO = 0;         // every controller works
    static final int CHOSEN = 1;       // only the chosen one
    static final int TOUCH_ONLY = 2;

    /** The stored choice; AUTO when it is out of range. */
    static int choice(Context context) {
        int c = prefs(context).getInt("pad_choice", AUTO);
        // Any stored value outside 0..2 reads as AUTO.
        return c >= AUTO && c <= TOUCH_ONLY ? c : AUTO;
    }

    static String chosenName(Context context) {
        return prefs(context).getString("pad_name", "");
    }

    static int chosenVendor(Context context) {
        return prefs(context).getInt("pad_vid", 0);
    }

    static int chosenProduct(Context context) {
        return prefs(context).getInt("pad_pid", 0);
    }

    /** Store the choice and hand it to the running game. */
    static void choose(Context context, int choice, Pad pad) {
        SharedPreferences.Editor e = prefs(context).edit()
            .putInt("pad_choice", choice);
        // When CHOSEN comes with a null pad, the previously stored name, vendor and product are
        // kept.
        if (choice == CHOSEN && pad != null) {
            e.putString("pad_name", pad.name)
             .putInt("pad_vid", pad.vendor)
             .putInt("pad_pid", pad.product);
        }
        e.commit();    // before apply(), which reads the stored state
        apply(context);
    }

    static void apply(Context context) {
        try {
            nativeSetChoice(choice(context), chosenVendor(context), chosenProduct(context), chosenName(context));
        } catch (UnsatisfiedLinkError e) {
            // native library not loaded
        }
    }

    /** Short text for the current choice. */
    static String summary(Context context) {
        int choice = choice(context);
        if (choice != CHOSEN) {
            if (choice != TOUCH_ONLY) return "Auto";
            return "Touch only";
        }
        // CHOSEN with no stored name is shown as "Auto".
        if (chosenName(context).isEmpty()) return "Auto";
        return chosenName(context);
    }

    /** One entry, as the picker lists it. */
    static final class Pad {
        String name = "";
        int vendor, product;
        int state;                   // 0 connected, 1 in use, 2 ignored
        int devices = 1;             // how many devices were merged into this entry
        long secondsAgo = -1;
        String ignored = "";         // why it is ignored, when it is

        boolean same(int v, int p, String n) {
            // When both vendor and product are 0, the ids cannot tell devices apart, so the name
            // is compared instead.
            return (v == 0 && p == 0) ? name.equals(n) : (vendor == v && product == p);
        }

        /** One line describing the entry's state. */
        String status() {
            if (state == 2) return "ignored: " + ignored;
            String s = state == 1 ? "in use" : "connected";
            // For example: "connected · 2 devices, read as one".
            return devices > 1 ? s + " · " + devices + " devices, read as one" : s;
        }
    }

    /** What is connected right now, read from the native side; from Android when it is not loaded. */
    static List<Pad> connected() {
        List<Pad> list = new ArrayList<>();
        String dump;
        try {
            dump = nativeList();
        } catch (UnsatisfiedLinkError e) {
            // Entries from Android keep their defaults: state 0 and secondsAgo -1.
            return android();
        }
        // A null dump gives an empty list, not the Android fallback.
        if (dump == null) return list;
        for (String line : dump.split("\n")) {
            // Fields in order: name, vendor, product, state, devices, secondsAgo, ignored reason.
            // The -1 limit keeps trailing empty fields, so an empty reason still makes 7 fields.
            String[] f = line.split("\t", -1);
            if (f.length < 7) continue;
            try {
                Pad pad = new Pad();
                pad.name = f[0];
                pad.vendor = Integer.parseInt(f[1]);
                pad.product = Integer.parseInt(f[2]);
                pad.state = Integer.parseInt(f[3]);
                pad.devices = Integer.parseInt(f[4]);
                pad.secondsAgo = Long.parseLong(f[5]);
                pad.ignored = f[6];
                list.add(pad);
            } catch (NumberFormatException ignored) {
                // a malformed line is dropped
            }
        }
        // ignored entries go last
        list.sort((a, b) -> Boolean.compare(a.state == 2, b.state == 2));
        return list;
    }

    /**
     * Same list, asked of Android itself; this does not need the native
     * library.
     */
    static List<Pad> android() {
        List<Pad> list = new ArrayList<>();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null || d.isVirtual()) continue;
            if (!isPadSource(d.getSources())) continue;
            // Unlike the native list, which keeps ignored devices with state 2, this list leaves
            // them out entirely.
            if (!ignoreReason(d.getName()).isEmpty()) continue;
            if (!hasSticks(d)) continue;
            Pad pad = new Pad();
            pad.name = d.getName();
            pad.vendor = d.getVendorId();
            pad.product = d.getProductId();
            // Devices with the same vendor, product and name are one entry.
            boolean merged = false;
            for (Pad seen : list)
                if (seen.vendor == pad.vendor && seen.product == pad.product && seen.name.equals(pad.name)) {
                    seen.devices++;
                    merged = true;
                }
            if (!merged) list.add(pad);
        }
        return list;
    }

    /** Whether the joystick source reports an X axis or a hat X axis. */
    private static boolean hasSticks(InputDevice d) {
        return d.getMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK) != null
            || d.getMotionRange(MotionEvent.AXIS_HAT_X, InputDevice.SOURCE_JOYSTICK) != null;
    }

    /**
     * Why a device is not offered as a gamepad, or "" when it is: a name
     * ending in a non-gamepad part, or naming the phone's or an accessory's keys.
     */
    static String ignoreReason(String name) {
        // A null name is treated as empty and gives "".
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // The leading space keeps the match to a separate word.
        for (String suffix : new String[]{
            " motion sensors", " touchpad", " imu",
            " consumer control", " system control", " keyboard", " mouse"})
            if (n.endsWith(suffix))
                return "not a gamepad (" + suffix.substring(1) + ")";
        // These match anywhere in the name; for example, "gpio-keys" counts as the phone's keys.
        for (String host : new String[]{"uinput-", "gpio", "fingerprint",
            "-keys", "_keys", "avrcp", "headset"})
            if (n.contains(host)) return "the phone's or an accessory's keys";
        return "";
    }

    /**
     * Logs every input device with a d-pad, gamepad or joystick source, for a
     * bug report.
     */
    static void logDevices() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null) continue;
            int s = d.getSources();
            int gameBits = InputDevice.SOURCE_DPAD
                | InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;
            // Any one of the three bits is enough here, which is wider than isPadSource.
            if ((s & gameBits) == 0) continue;
            Log.i("vcs", String.format(Locale.ROOT,
                "[gamepad] android device %d \"%s\" %04x:%04x sources 0x%08x%s%s sticks %b descriptor %s",
                id, d.getName(), d.getVendorId(), d.getProductId(), s,
                d.isExternal() ? " external" : "", d.isVirtual() ? " virtual" : "",
                hasSticks(d), d.getDescriptor() == null ? "-" : d.getDescriptor().substring(0, Math.min(12, d.getDescriptor().length()))));
        }
    }

    private static boolean isPadSource(int sources) {
        // Each source constant includes class bits shared with other sources, so all of its bits
        // must be present. A plain nonzero test would also match unrelated devices.
        return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
            || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /**
     * The native binding depends on this name and these parameters, so renaming either breaks the
     * call at run time.
     */
    private static native void nativeSetChoice(int choice, int vid, int pid, String name);

    private static native String nativeList();
}
