package org.libsdl.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Stand-in for SDL's Java layer, org.libsdl.app.SDLActivity (SDL2), with only the members this
 * project calls or overrides. Like SDL, onCreate loads the libraries getLibraries() names, makes
 * mLayout the content view and runs the engine's main with getArguments() on its own thread;
 * a controller's keys go to the engine.
 */
public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** True until every library has loaded. */
    public static boolean mBrokenLibraries = true;
    protected static ViewGroup mLayout;
    protected static Thread mSDLThread;

    /** The libraries to load, the main one last. */
    protected String[] getLibraries() {
        return new String[]{"main"};
    }

    /** The arguments handed to the engine's main. */
    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            for (String lib : getLibraries()) System.loadLibrary(lib);
            mBrokenLibraries = false;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            Log.e(TAG, "can't load the libraries: " + e);
            mBrokenLibraries = true;
        }
        if (mBrokenLibraries) {
            // SDL tells the player and ends the activity
            Log.e(TAG, "An error occurred while trying to start the application.");
            finish();
            return;
        }
        nativeSetupJNI();
        SDLControllerManager.initialize();
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
        // getArguments runs on SDL's thread, as in SDL
        mSDLThread = new Thread(() -> nativeRunMain(getArguments()), "SDLThread");
        mSDLThread.start();
    }

    /** SDL's own orientation request, from the engine's window size and hint. */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        setRequestedOrientation(w > h ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : w < h ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /** A controller's buttons go to the engine; everything else on to Android. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int device = event.getDeviceId();
        if (!mBrokenLibraries && SDLControllerManager.isDeviceSDLJoystick(device)) {
            SDLControllerManager.pollInputDevices();
            int handled = event.getAction() == KeyEvent.ACTION_DOWN
                    ? SDLControllerManager.onNativePadDown(device, event.getKeyCode())
                    : SDLControllerManager.onNativePadUp(device, event.getKeyCode());
            if (handled == 0) return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        if (mSDLThread != null) {
            // SDL asks the engine to quit and waits for its main to return
            nativeSendQuit();
            try {
                mSDLThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mSDLThread = null;
        }
        super.onDestroy();
    }

    static native void nativeSetupJNI();
    static native int nativeRunMain(String[] arguments);
    static native void nativeSendQuit();
}
