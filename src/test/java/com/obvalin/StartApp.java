/*
 * Starts the app under Robolectric, then prints and draws what ends up on screen. It starts the
 * backend through Host, launches the app, and for the given seconds idles in 100 ms steps, keeping
 * whichever screen opened last. It then prints the visible view tree with ids and texts and writes
 * the decor view as a PNG. Native graphics mode lets the drawing yield real pixels.
 */
package com.obvalin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvalin.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric, its host, as a phone would: mvn -q test -Dtest=StartApp
 * [-Dpng=target/screen.png] [-Dseconds=3]. The host's part only (see Host): then it prints what the
 * screen shows and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        Backend backend = Host.start();
        System.out.println("backend stand-in at " + backend.url());
        Activity shown = Host.launch().get();
        // With the default of 3 seconds the loop below runs 30 rounds of 100 ms.
        long seconds = Long.parseLong(System.getProperty("seconds", "3"));
        for (long waited = 0; waited < seconds * 1000; waited += 100) {
            Host.idleFor(100);
            // Each round also lets 20 ms of wall-clock time pass besides the idled time.
            Thread.sleep(20);
            Activity started = Host.openStarted();
            // A newly started screen replaces the one shown; a round that starts none keeps the
            // last.
            if (started != null) shown = started;
        }
        View root = shown.getWindow().getDecorView();
        System.out.println("screen: " + shown.getClass().getName());
        dump(root, "");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/screen.png"));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + png.getAbsolutePath() + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
        backend.stop();
    }

    private static void dump(View v, String indent) {
        // Views that are not VISIBLE are skipped along with all their children.
        if (v.getVisibility() != View.VISIBLE) return;
        // Each line gives the class, the resource name when the view has an id above 0, and the
        // text only when it is not empty; children are indented two spaces deeper.
        System.out.println(indent + v.getClass().getSimpleName()
                + (v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "")
                + (v instanceof TextView && ((TextView) v).getText().length() > 0 ? " \"" + ((TextView) v).getText() + "\"" : ""));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
