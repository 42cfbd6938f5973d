/*
 * Walks the app from its launch intent to the screen it settles on, then dumps that screen as text
 * and PNG. The server URL goes into slitte.server before launch, so each data request the app
 * makes goes to that server, and the server is stopped in finally. Each of ten rounds does three
 * things: it handles every queued SlitteDataService intent synchronously, idles the main looper,
 * and replaces the current activity with the one it started, if any. print then renders the decor
 * view and uses tree to write the view hierarchy line by line.
 */
package com.Renrivo.android.slitte.tools;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Renrivo.android.slitte.service.SlitteDataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

import stubs.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (the host here): starts the stand-in server on 127.0.0.1 with a data folder
 * (-Dshow.data, default stubs/server/sample), points the server setting at it, launches the launcher activity,
 * plays the data service it starts, follows it to the main screen and prints the view tree (target/screen/).
 * Run: mvn -q test -Dtest=ShowLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowLauncher {

    @Test
    public void show() throws Exception {
        // The data folder comes from -Dshow.data; the default is a relative path, so it resolves
        // against the working directory of the test run.
        StandInServer server = StandInServer.start(new File(System.getProperty("show.data", "stubs/server/sample")), 0);
        System.setProperty("slitte.server", server.getURL());
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = start(intent);
            // Ten rounds bound the walk, so at most ten activity hops are followed; rounds in
            // which nothing was started only idle.
            for (int i = 0; i < 10; i++) {
                Intent service;
                // getNextStartedService removes each intent it returns, so the inner loop ends
                // when the queue is empty; intents for other services are dropped without running.
                while ((service = shadowOf(app).getNextStartedService()) != null) {
                    if (service.getComponent() != null && service.getComponent().getClassName().equals(SlitteDataService.class.getName())) {
                        // Handling the intent here, on the test thread, means the service's data
                        // is stored before settle lets the UI react to it.
                        Robolectric.buildIntentService(SlitteDataService.class, service).create().handleIntent();
                    }
                }
                settle();
                // Only activities started from the current activity are followed, one per round.
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null) {
                    activity = start(next);
                }
            }
            settle();
            print(activity);
        } finally {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent _intent) throws Exception {
        ComponentName component = _intent.getComponent();
        // The class is loaded by the name in the intent's component, so the intent must be
        // explicit; with no component, getClassName is called on null.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
        // setup() runs create, start, postCreate, resume and visible, so the returned activity has
        // a window that can be measured and drawn.
        return Robolectric.buildActivity(cls, _intent).setup().get();
    }

    /**
     * Roughly two seconds in twenty steps: each step advances the main looper by 100 ms, running
     * the tasks due by then. It also sleeps 100 ms of real time, so work on other threads can post
     * its results.
     */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    private void print(Activity _activity) throws Exception {
        View decor = _activity.getWindow().getDecorView();
        StringWriter text = new StringWriter();
        PrintWriter out = new PrintWriter(text);
        out.println("=== " + _activity.getComponentName().flattenToShortString() + " title=\"" + _activity.getTitle() + "\"");
        tree(decor, "", out);
        out.flush();
        File dir = new File("target/screen");
        dir.mkdirs();
        // Written as UTF-8 explicitly, so non-ASCII view text comes out the same whatever the
        // platform default charset is.
        try (FileOutputStream txt = new FileOutputStream(new File(dir, "launcher.txt"))) {
            txt.write(text.toString().getBytes("UTF-8"));
        }
        // Math.max(1, ...) keeps createBitmap from throwing on a zero-sized decor that was never
        // laid out; such a decor gives a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        // The class's GraphicsMode NATIVE makes this draw real pixels, so the PNG shows the
        // rendered screen.
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(dir, "launcher.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.print(text);
        System.out.println("=== screenshot target/screen/launcher.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /**
     * Prints one line per view, depth first, each child indented two spaces more than its parent.
     * For example: "  android.widget.TextView #pkg:id/title [0,0 320x48] text=\"Hi\"".
     */
    private void tree(View _view, String _indent, PrintWriter _out) {
        StringBuilder line = new StringBuilder(_indent).append(_view.getClass().getName());
        if (_view.getId() != View.NO_ID) {
            try {
                // getResourceName throws for ids that have no resource entry, such as ids
                // generated at run time; the raw number is printed instead.
                line.append(" #").append(_view.getResources().getResourceName(_view.getId()));
            } catch (Exception e) {
                line.append(" #").append(_view.getId());
            }
        }
        // getLeft and getTop are relative to the parent view, not to the screen.
        line.append(" [").append(_view.getLeft()).append(',').append(_view.getTop()).append(' ')
                .append(_view.getWidth()).append('x').append(_view.getHeight()).append(']');
        if (_view.getVisibility() != View.VISIBLE) {
            line.append(_view.getVisibility() == View.GONE ? " GONE" : " INVISIBLE");
        }
        if (_view instanceof TextView && ((TextView) _view).getText().length() > 0) {
            line.append(" text=\"").append(((TextView) _view).getText()).append('"');
        }
        _out.println(line);
        if (_view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) _view;
            for (int i = 0; i < group.getChildCount(); i++) {
                tree(group.getChildAt(i), _indent + "  ", _out);
            }
        }
    }
}
