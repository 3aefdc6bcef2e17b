/*
 * Launches MainActivity through Host and idles the main looper until a PassportLogin or
 * PassportAutoLogin dialog is showing or the time limit passes, echoing new toasts while polling.
 * It then draws the activity window and any showing dialog into one bitmap, writes
 * target/screen.png and prints whether the dialog appeared.
 */
package com.caldelor.game.ylyh;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.belsano.main.PassportAutoLogin;
import com.belsano.main.PassportLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command: runs MainActivity until the login dialog shows, printing the app's log lines and
 * toasts as they come, then saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private String mLastToast;

    @Test
    public void start() throws Exception {
        // Sends Android log output to standard out so log lines print as they occur.
        ShadowLog.stream = System.out;
        MainActivity activity = Host.launch().get();
        boolean shown = Host.idleUntil(() -> {
            printToast();
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && (d instanceof PassportLogin || d instanceof PassportAutoLogin);
        }, Long.getLong("start.seconds", 20) * 1000);
        shadowOf(getMainLooper()).idle();
        printToast();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            // The dialog has its own window, so it is drawn separately and centred: screen
            // 1080×1920 and dialog 800×600 translate by (140, 660).
            canvas.translate((screen.getWidth() - d.getWidth()) / 2f, (screen.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        // Relative to the working directory; the target folder must already exist or opening the
        // stream throws.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(shown ? "login dialog shown, screen saved to " + png : "no login dialog; screen saved to " + png);
    }

    /**
     * Reads only the latest toast and prints it when its text differs from the last one printed,
     * so an identical repeat is skipped.
     */
    private void printToast() {
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.toString().equals(mLastToast)) {
            mLastToast = toast.toString();
            System.out.println("[toast] " + mLastToast);
        }
    }
}
