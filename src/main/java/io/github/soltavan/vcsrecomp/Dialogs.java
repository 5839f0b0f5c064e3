package io.github.soltavan.vcsrecomp;

import android.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

final class Dialogs {

    /** Fits a shown dialog to the screen: nine tenths of its width, at most
     *  560 dp; its height follows the content, which scrolls inside. */
    static void fit(AlertDialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) return;
        DisplayMetrics m = dialog.getContext().getResources().getDisplayMetrics();
        window.setLayout(Math.min(m.widthPixels * 9 / 10, Math.round(560 * m.density)),
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private Dialogs() {}
}
