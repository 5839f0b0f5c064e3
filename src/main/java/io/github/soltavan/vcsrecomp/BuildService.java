package io.github.soltavan.vcsrecomp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Runs a phone build (PhoneBuild) in the launcher's process as a foreground service, with its
 * progress in a notification and in statusText. A build that stops before its end stays pending,
 * and the next start goes on where it was; a failure is kept for its game.
 */
public class BuildService extends Service {
    static final String CANCEL = "io.github.soltavan.vcsrecomp.BUILD_CANCEL";
    private static final String EXTRA_GAME = "game";
    private static final String CHANNEL = "build";
    private static final int NOTE = 7302;
    private static final String PREFS = "phone_build";
    private static final String KEY_PENDING = "pending";
    private static final String KEY_ERROR = "error.";

    /** The game being built (its id), or null. */
    static volatile String building;
    /** The build's step, or how the last one ended; statusGame is the game it belongs to. */
    static volatile String statusText;
    static volatile String statusGame;
    /** Told after every change, on the build's thread. */
    static volatile Runnable listener;

    private static volatile boolean cancelled;
    private static final Object pause = new Object();

    static void start(Context context, String game) {
        context.startForegroundService(new Intent(context, BuildService.class)
                .putExtra(EXTRA_GAME, game));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The game whose build stopped before its end, or null. */
    static String pending(Context context) {
        return prefs(context).getString(KEY_PENDING, null);
    }

    /** How the game's last build failed, as the row shows it; null when it didn't. */
    static String lastError(Context context, String game) {
        return prefs(context).getString(KEY_ERROR + game, null);
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (CANCEL.equals(intent.getAction())) {
            cancelled = true;
            synchronized (pause) {
                pause.notifyAll();
            }
            if (building == null) stopSelf();
            return START_NOT_STICKY;
        }
        String game = intent.getStringExtra(EXTRA_GAME);
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL, "Code pack build", NotificationManager.IMPORTANCE_LOW));
        if (building != null) return START_NOT_STICKY;  // one build at a time
        building = game;
        statusGame = game;
        statusText = "Starting";
        cancelled = false;
        startForeground(NOTE, note(statusText, true),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        prefs(this).edit().putString(KEY_PENDING, game).remove(KEY_ERROR + game).commit();
        new Thread(() -> build(game), "phone-build").start();
        return START_NOT_STICKY;
    }

    private void build(String game) {
        PowerManager.WakeLock lock = getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "vcsrecomp:build");
        lock.acquire();
        String end;
        try {
            PhoneBuild.build(this, game, this::status);
            prefs(this).edit().remove(KEY_PENDING).commit();
            end = "\u2713 Built here: the code pack is ready";
        } catch (InterruptedIOException e) {
            end = "Stopped: tap the row to go on";           // still pending
        } catch (IOException | RuntimeException e) {
            end = "\u2717 Build failed: " + e.getMessage();
            PhoneBuild.deleteTree(PhoneBuild.workDir(this, game)); // the next build starts afresh
            prefs(this).edit().remove(KEY_PENDING).putString(KEY_ERROR + game, end).commit();
        } finally {
            lock.release();
        }
        String last = end;
        statusText = last;
        building = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            // The last notification stays, no longer ongoing, to say how it ended.
            stopForeground(STOP_FOREGROUND_DETACH);
            getSystemService(NotificationManager.class).notify(NOTE, note(last, false));
            stopSelf();
        });
        tell();
    }

    /** Shows the step; waits while the phone is too hot; throws once cancelled. */
    private void status(String text) throws IOException {
        PowerManager power = getSystemService(PowerManager.class);
        while (!cancelled
                && power.getCurrentThermalStatus() >= PowerManager.THERMAL_STATUS_SEVERE) {
            show("Paused: the phone is too hot");
            synchronized (pause) {
                try {
                    pause.wait(5000);
                } catch (InterruptedException e) {
                    cancelled = true;
                }
            }
        }
        if (cancelled) throw new InterruptedIOException("Cancelled");
        if (!text.equals(statusText)) show(text);
    }

    private void show(String text) {
        statusText = text;
        getSystemService(NotificationManager.class).notify(NOTE, note(text, true));
        tell();
    }

    private static void tell() {
        Runnable l = listener;
        if (l != null) l.run();
    }

    private Notification note(String text, boolean running) {
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(DiscCheck.game(statusGame).name + "'s code pack")
                .setContentText(text)
                .setOngoing(running)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, LauncherActivity.class), PendingIntent.FLAG_IMMUTABLE));
        if (running) {
            b.addAction(new Notification.Action.Builder((Icon) null, "Cancel",
                    PendingIntent.getService(this, 1, new Intent(this, BuildService.class)
                            .setAction(CANCEL), PendingIntent.FLAG_IMMUTABLE)).build());
        }
        return b.build();
    }
}
