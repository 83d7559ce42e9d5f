/*
 * Seeds the region database with a placeholder region and a Bootstrap dynamic IP holding the local
 * server's port before any activity starts. The activity is then driven through setup(), the main
 * looper drained, and its decor view measured, laid out and drawn into a bitmap of the same size.
 * writeTexts walks the same view tree for the text dump. The controller and the server are closed
 * only after both files are written.
 */
package com.selralor.eclipsevpn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import app.dao.DynamicIp;
import app.dao.RegionDatabaseManager;
import app.dao.RegionDetails;
import java.util.Arrays;
import stubs.BootstrapServerStub;
import stubs.StubRegion;

/**
 * Starts the app as Android would, under Robolectric (README: "Start the app"): launches the
 * stand-in bootstrap server (stubs/) on loopback with two regions and points the app's "Bootstrap"
 * dynamic IP at it, launches the manifest's launcher activity, or the one named by -Dactivity=,
 * through its lifecycle, and writes
 * target/screen.png and target/screen.txt (the visible texts). Not a test: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    @Test
    public void run() throws Exception {
        BootstrapServerStub bootstrap = new BootstrapServerStub(Arrays.asList(
                new StubRegion(1, "DE").name("en", "Germany"), new StubRegion(2, "JP").name("en", "Japan")));
        // start() returns the port the server listens on; it becomes part of the Bootstrap address
        // below.
        int port = bootstrap.start();
        // The inserts run on their own thread, and join() holds the launch until both rows are
        // stored.
        Thread seed = new Thread(() -> {
            RegionDatabaseManager database = RegionDatabaseManager.getInstance(RuntimeEnvironment.getApplication());
            database.regionDetailsDao.insert(new RegionDetails(-1, "", 0, 0, "", false, ""));
            database.dynamicIpDao.insert(new DynamicIp("127.0.0.1:" + port, Long.MAX_VALUE / 2, "Bootstrap", -1, null, -1));
        });
        seed.start();
        seed.join();
        // An empty default means no -Dactivity= was given, which selects the launcher lookup
        // below.
        String name = System.getProperty("activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // get(0) takes the first match; with no launcher activity for the package the list is
            // empty and this throws IndexOutOfBoundsException.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
            name = info.activityInfo.name;
        } else {
            // A bare intent; setClassName below gives both branches their target.
            intent = new Intent();
        }
        intent.setClassName(RuntimeEnvironment.getApplication(), name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // Runs work the activity posted while starting, before the screen is captured.
        ShadowLooper.idleMainLooper();
        View root = controller.get().getWindow().getDecorView();
        // EXACTLY specs force the root to 1080×1920, the bitmap's size, so the drawing fills it.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs() creates target under the working directory if absent; its result is ignored.
        File dir = new File(System.getProperty("user.dir"), "target");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter texts = new PrintWriter(new File(dir, "screen.txt"), "UTF-8")) {
            // The first line names the activity shown, followed by one line per visible non-empty
            // text.
            texts.println(name);
            writeTexts(root, texts);
        }
        controller.pause().stop().destroy();
        bootstrap.close();
    }

    /**
     * Depth-first, pre-order walk in child order. A view that is not VISIBLE is skipped with its
     * whole subtree, so texts under a GONE or INVISIBLE parent are left out. Only non-empty
     * TextView texts are written, one println each, so a text with line breaks spans several
     * lines. Buttons are TextViews and are written too.
     */
    private static void writeTexts(View view, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                writeTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
