/*
 * Drives the app headless under Robolectric and plays the host's part for it. It creates
 * AudioService and AudioCacheService and registers their binders with the shadow application, then
 * builds the dashboard activity. If an entry was asked for, it clicks that entry's row and builds
 * the activity the click started. After each screen it pumps the main looper and the
 * started-services queue until they go quiet, then prints what is visible and renders the window
 * to a PNG. The running map and the bound list are shared by connect, service and runHost, so
 * binds and later starts reach one service object, and a recorded bind is never run as a start.
 */
package uk.dralarix.creflodollar;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, this machine's Android host. It opens the launcher (the
 * dashboard), or with -Dentry=NAME taps that entry on the dashboard, and plays the host's part:
 * the services a screen starts are run and the ones it binds are connected. It prints the texts
 * the screen shows and writes its picture to target/screen-NAME.png. The plain test run leaves it
 * out (see the pom); the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStarter {
    /**
     * One Service per class name, created on first use by service(), so the object that answered a
     * bind also gets that class's later onStartCommand calls.
     */
    private final Map<String, Service> running = new HashMap<>();
    /**
     * Intents registered as binds; runHost compares every started intent against each of these
     * with filterEquals and skips matches.
     */
    private final List<Intent> bound = new ArrayList<>();
    /**
     * Shared counter for all services, so start ids run 1, 2, 3… across the whole run.
     */
    private int startId;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication host = shadowOf(app);
        // An empty value means only the dashboard is opened, printed and saved.
        String entry = System.getProperty("entry", "");
        // Only the Radio266679 entry gets the separate station process, and it is started before
        // any service or screen exists.
        Process station = "Radio266679".equals(entry) ? startStation() : null;
        try {
            // The device's media player stands for any source it is given.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 100));
            // Both services are connected before the dashboard is built, so a bind made while the
            // activity starts already finds a registered binder.
            connect(host, app, new Intent("uk.dralarix.creflodollar.audio.action.START", null, app, AudioService.class));
            connect(host, app, new Intent(app, AudioCacheService.class));

            // setup() carries the activity through create, start, resume and visible, so its views
            // are laid out before the list is searched.
            Activity shown = Robolectric.buildActivity(DashboardMain.class).setup().get();
            // Runs whatever the dashboard posted or started before its rows are read.
            runHost(host);
            if (!entry.isEmpty()) {
                // The entry's index in this string array is used as its adapter position in the
                // dashboard list; a name not in the array fails at once.
                int index = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(entry);
                if (index < 0) {
                    throw new IllegalArgumentException("No dashboard entry " + entry);
                }
                RecyclerView list = find(shown.getWindow().getDecorView(), RecyclerView.class);
                // findViewHolderForAdapterPosition only returns a holder for a row that has been
                // laid out, so the entry's row must be among those bound on the first screen.
                list.findViewHolderForAdapterPosition(index).itemView.performClick();
                // In Robolectric the click only records the intent, so the next activity has to be
                // built here by hand.
                Intent next = shadowOf(shown).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    // The class is loaded from the explicit component and built with the same
                    // intent, so the new screen's getIntent returns the extras the dashboard sent.
                    Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    shown = Robolectric.buildActivity(screen, next).setup().get();
                } else if (next != null) {
                    System.out.println("Started: " + next + " " + next.getExtras());
                }
                // Lets the new screen's posted work and started services run before it is printed.
                runHost(host);
            }
            print(shown);
            save(shown, entry.isEmpty() ? "Dashboard" : entry);
        } finally {
            // The station process is destroyed even when a step above throws, so no server is left
            // running after the run.
            if (station != null) {
                station.destroy();
            }
        }
    }

    private void connect(ShadowApplication host, Application app, Intent intent) throws Exception {
        // Goes through service(), so a later start for the same class reaches this instance.
        Service service = service(intent.getComponent().getClassName());
        // onBind is called once, here, and the returned binder is handed to the shadow so any
        // bindService for an equal intent connects to it.
        host.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        bound.add(intent);
    }

    private Service service(String className) throws Exception {
        Service service = running.get(className);
        if (service == null) {
            // Only onCreate runs here; onStartCommand comes later from runHost, if the app starts
            // this class.
            service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            running.put(className, service);
        }
        return service;
    }

    /** Runs what the screen started until nothing new is started, for at most 15 seconds. */
    private void runHost(ShadowApplication host) throws Exception {
        // A wall-clock deadline; the looper's own clock is advanced separately by idleFor.
        long end = System.currentTimeMillis() + 15000;
        // Counts polls in a row that found no started service; five of them end the loop, which is
        // at least 1 s of real sleep.
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            // The device's clock moves on with the host's, so timers and players run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent intent = host.getNextStartedService();
            if (intent == null) {
                quiet++;
                // The real sleep gives the service's background threads time to post results
                // before the next poll.
                Thread.sleep(200);
                continue;
            }
            // Any newly started service resets the quiet count, so the 15 s deadline is what
            // bounds a screen that keeps starting services.
            quiet = 0;
            // The host records a bind as a start too; a bind reaches no onStartCommand.
            boolean bind = false;
            // Every recorded bind is checked, and a match with any one of them marks the intent as
            // a bind.
            for (Intent bindIntent : bound) {
                bind |= bindIntent.filterEquals(intent);
            }
            // A started intent with no component names no class and is dropped; every other
            // non-bind intent gets the next start id.
            if (!bind && intent.getComponent() != null) {
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
        }
        // A last idle runs anything the final onStartCommand posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first, parent before children; returns the first view of the type, which may be the
     * root itself, or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        printTexts(activity.getWindow().getDecorView(), "  ");
        // ShadowToast keeps the latest toast of the run, so this may come from an earlier screen,
        // such as the dashboard.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void printTexts(View view, String indent) {
        // The return comes before the recursion, so a hidden view also hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views print nothing, so blank labels do not add lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            // A WebView's content is not text, so only the URL it last loaded is shown.
            System.out.println(indent + "[page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view's size after layout is used; createBitmap rejects a zero width or height,
        // so the window must have been laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen-" + name + ".png");
        // target/ is resolved against the working directory and created if it is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    /** The station stand-in of stubs/ on this machine, as the shipped station list names it. */
    private static Process startStation() throws Exception {
        // The java launcher runs the single source file directly; inheritIO sends the server's
        // output to this console.
        Process process = new ProcessBuilder("java", "stubs/StationServer.java").inheritIO().start();
        // Polls up to 100 times, 100 ms apart (about 10 s), until port 8765 accepts a connection;
        // the process is returned even if it never does.
        for (int i = 0; i < 100; i++) {
            // The socket is closed at once; connecting only proves that something is listening.
            try (Socket socket = new Socket("localhost", 8765)) {
                return process;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        return process;
    }
}
