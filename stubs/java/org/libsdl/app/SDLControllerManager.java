package org.libsdl.app;

import android.view.InputDevice;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for SDL's org.libsdl.app.SDLControllerManager (SDL2), with only the members this
 * project and the SDLActivity stand-in call: which devices are SDL's joysticks, handing them to
 * the engine, and their buttons.
 */
public class SDLControllerManager {
    /** The devices the engine has been told of. */
    private static final Set<Integer> joysticks = new HashSet<>();

    static void initialize() {
        joysticks.clear();
        pollInputDevices();
    }

    /** A device with a joystick, gamepad or D-pad source; the virtual keyboard (-1) is not. */
    public static boolean isDeviceSDLJoystick(int deviceId) {
        InputDevice device = InputDevice.getDevice(deviceId);
        if (device == null || deviceId < 0) return false;
        int sources = device.getSources();
        return (sources & InputDevice.SOURCE_CLASS_JOYSTICK) != 0
                || (sources & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD
                || (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
    }

    /** Tells the engine of every joystick it hasn't seen yet. */
    static void pollInputDevices() {
        for (int id : InputDevice.getDeviceIds()) {
            if (!isDeviceSDLJoystick(id) || !joysticks.add(id)) continue;
            InputDevice d = InputDevice.getDevice(id);
            nativeAddJoystick(id, d.getName(), d.getVendorId(), d.getProductId());
        }
    }

    static native void nativeAddJoystick(int deviceId, String name, int vendorId, int productId);

    /** 0 when the key is one of the pad's buttons, -1 otherwise. */
    static native int onNativePadDown(int deviceId, int keycode);
    static native int onNativePadUp(int deviceId, int keycode);
}
