/*
 * Base class for the camera app's screen tests. Before each test it starts a CloudServer and
 * writes its URL into the activeServer preference; after each test it closes the screens the test
 * started, stops the status thread and stops the server. Screens come from start, which records
 * their controllers for that cleanup. next, nextScreen and open follow the intents a screen
 * starts, while waitFor runs the main looper until work on other threads shows a result. loggedIn
 * and signedIn set up a session on the server, and signedIn also loads it into AppSession and
 * PushCredentials.
 */
package com.pelvilor.manythingviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cloud.CloudServer;
import core.Crypto;
import host.HostRunner;
import host.ScreenKt;
import k9.HomeActivity;
import ka.AppSession;
import v8.PushCredentials;
import v8.StatusMonitor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The camera app's screens under Robolectric, pointed at the in-process cloud stand-in. */
@RunWith(HostRunner.class)
public abstract class CameraAppTest {
    protected final Context context = ApplicationProvider.getApplicationContext();
    protected final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Started anew before each test and stopped after it.
     */
    protected CloudServer server;
    /**
     * Controllers of the screens this test started, in start order, closed in reverse after it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void pointAtServer() {
        server = CloudServer.start();
        // commit writes at once, so screens started later already read the server's URL.
        prefs.edit().putString("activeServer", server.url()).commit();
    }

    /**
     * Ends what the test left running, which would act on the next test's session and stand-in: the screens it started
     * close as when the user leaves them (their pollers stop), and the status monitor, which runs as long as the app's
     * process, ends with it.
     */
    @After
    public void stopServer() throws InterruptedException {
        // Closed newest first, as leaving them one by one would end them.
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).close();
        StatusMonitor.StatusThread status = StatusMonitor.instance.statusThread;
        if (status != null) {
            // Clearing running, interrupting and then joining makes sure the thread has ended
            // before the server stops.
            status.running = false;
            status.interrupt();
            status.join();
        }
        server.stop();
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume; a null intent becomes a plain
        // one for the class.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent != null ? intent : new Intent(context, type)).setup();
        screens.add(screen);
        // 200 ms of looper time lets the work the screen posts while starting run before the test
        // acts on it.
        ScreenKt.idle(Duration.ofMillis(200));
        return screen.get();
    }

    /** Runs the main looper, its clock going on, until [done] holds (work ends on other threads). */
    protected static void waitFor(BooleanSupplier done) {
        // The deadline is 10,000,000,000 ns, ten seconds of real time, however far the looper's
        // clock moves.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            // Each round advances the looper 20 ms, so delayed posts also come due while waiting.
            ScreenKt.idle(Duration.ofMillis(20));
        }
    }

    /** Waits until the AsyncTasks queued so far have ended (they run one after another). */
    protected static void tasksDone() {
        // Since the tasks run one after another, this empty task reaches FINISHED only after every
        // task queued before it.
        AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();
        waitFor(() -> last.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** Waits for the next screen the activity starts (work ends on other threads) and returns its intent. */
    protected static Intent next(Activity activity) {
        // peek leaves the intent in place. One with no component is taken off so the next peek
        // sees the intent after it.
        waitFor(() -> {
            Intent intent = shadowOf(activity).peekNextStartedActivity();
            if (intent != null && intent.getComponent() == null) shadowOf(activity).getNextStartedActivity(); // permission request
            return intent != null && intent.getComponent() != null;
        });
        // Taking the intent here removes it, so the following call waits for the screen after it.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The class name of the next screen the activity starts. */
    protected static String nextScreen(Activity activity) {
        return next(activity).getComponent().getClassName();
    }

    /** Opens the screen that [click] starts from [from], as the app does. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(Activity from, Runnable click) throws Exception {
        click.run();
        Intent intent = next(from);
        // The class is loaded from the intent's component name, and the cast to T is unchecked.
        return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    protected static String alert(Activity activity) {
        // Reads the "message" argument of a HomeActivity's dialog fragment; any other activity
        // type fails the cast.
        return ((HomeActivity) activity).dialogFragment.requireArguments().getString("message");
    }

    /** Taps the OK button of the activity's message dialog. */
    protected static void tapOk(Activity activity) {
        ((AlertDialog) ((HomeActivity) activity).dialogFragment.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 20 ms of looper time lets the click's effects run.
        ScreenKt.idle(Duration.ofMillis(20));
    }

    /** Stores a logged-in session for a new account on the stand-in, as a login leaves it. */
    protected JSONObject loggedIn(String email, String password) {
        JSONObject account = server.addAccount(email, password);
        SharedPreferences.Editor editor = prefs.edit().putString("isLoggedIn", "true").putString("user", email);
        // The password is stored through Crypto under "password" in the same editor, so one commit
        // writes it together with the login flags.
        Crypto.storeEncrypted(context, password, "password", editor);
        editor.commit();
        return account;
    }

    /** As loggedIn, with the app's session logged in on the stand-in, its account, cameras and upload credentials loaded. */
    protected JSONObject signedIn(String email, String password) {
        JSONObject account = loggedIn(email, password);
        AppSession.instance.initialise(context);
        AppSession.instance.token = null; // a new process: nothing left from an earlier test
        AppSession.instance.allDevices.clear();
        AppSession.instance.devices.clear();
        // The device lists are emptied before refresh so nothing from an earlier test stays in
        // them.
        AppSession.instance.refresh();
        // Refreshed after the session; the speed-test tests use its upload signature.
        PushCredentials.instance.refresh();
        return account;
    }
}
