/*
 * Launches MainActivity under Robolectric with native graphics and writes PNG screenshots of what
 * it shows. The start.action and start.tab system properties can set the intent action and switch
 * to a tab. start() installs the keystore provider and starts the messenger server stub before the
 * activity is built. It then runs the main looper for about two seconds and saves the window, plus
 * the newest dialog if one is still showing. The server is closed in a finally block, so its port
 * is freed even when a step throws.
 */
package kr.co.welbevik.callbackspike;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app on the Robolectric host and saves what it shows. Not a test; run it with
 * mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.action=OPEN_CALLBACK_ACCESS] [-Dstart.tab=1]
 * The screenshots go to target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ko-w411dp-h891dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        // Installed before anything in the app can ask for the AndroidKeyStore provider.
        host.AndroidKeyStoreStub.install();
        AutoCloseable server = startServer();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
            String action = System.getProperty("start.action", "");
            // An action with a dot is used as it is; one without is taken as a short name, so
            // OPEN_CALLBACK_ACCESS becomes MainActivity.ACTION_PREFIX + "OPEN_CALLBACK_ACCESS".
            if (!action.isEmpty()) intent.setAction(action.contains(".") ? action : MainActivity.ACTION_PREFIX + action);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            String tab = System.getProperty("start.tab", "");
            // A start.tab value that is not an integer throws NumberFormatException here, before
            // any screenshot is saved.
            if (!tab.isEmpty()) activity.switchTab(Integer.parseInt(tab));
            // let the messenger's network replies reach the main thread
            for (int i = 0; i < 20; i++) {
                // Each idle runs the tasks already posted to the main looper, and each sleep gives
                // background threads time to post more: 20 rounds of 100 ms is about two seconds.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            // This last idle runs whatever was posted during the final sleep.
            shadowOf(Looper.getMainLooper()).idle();
            // The greedy pattern strips everything up to the last dot, so action a.b.OPEN_X with
            // tab 1 gives start-OPEN_X-tab1.
            String name = "start" + (action.isEmpty() ? "" : "-" + action.replaceAll(".*\\.", "")) + (tab.isEmpty() ? "" : "-tab" + tab);
            save(activity.getWindow().getDecorView(), name);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the newest dialog is checked, and only if it is still showing.
            if (dialog != null && dialog.isShowing()) save(dialog.getWindow().getDecorView(), name + "-dialog");
        } finally {
            server.close();
        }
    }

    // The messenger server stand-in (stubs/server), at the port of the base URL resource.
    static AutoCloseable startServer() throws Exception {
        server.MessengerServerStub server = new server.MessengerServerStub();
        server.start(android.net.Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.messenger_base_url)).getPort());
        // The returned method reference lets the caller stop the server in a finally block.
        return server::stop;
    }

    static void save(View view, String name) throws Exception {
        // A width of 0 means the view was never laid out, as can happen with a dialog's decor
        // view; it is then measured at exactly 1080 wide and at most 1920 tall.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // Bitmap.createBitmap throws if the width or height is still 0 at this point.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        // The path is relative to the working directory, and mkdirs creates target/screenshots on
        // the first run.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
