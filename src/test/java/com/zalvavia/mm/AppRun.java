/*
 * Drives the app under Robolectric the way a device would. backend() must run before any screen
 * opens: it resets process-wide statics through newProcess, starts the backend replacement, and
 * points the app's settings and chat service at it. launch, open and next move from screen to
 * screen, each running the main looper with idle; for BaseActivity screens they also wait for the
 * stored key. view, click and waitUntil keep running the looper until the backend's answers show,
 * up to a real-time limit. smsCode and screenTexts read what the backend logged and what the user
 * sees.
 */
package com.zalvavia.mm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alivc.live.commonutils.FastClickUtil;
import com.zalvavia.mm.activity.ShowActivity;
import com.zalvavia.mm.websocket.SocketClientService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

/** Runs the app under Robolectric as a user's device would, against the backend replacement of stubs/backend. */
public final class AppRun {

    private AppRun() {
    }

    /**
     * Starts the backend replacement on a free port and points the app's setting (Apitool's base_url) at it.
     * Robolectric creates no service on bindService, so the chat service is created and handed out as a device would.
     */
    public static BackendServer backend() throws Exception {
        newProcess();
        // Port 0 lets the server take any free port, so the URL is read back through baseUrl()
        // rather than built from a fixed number.
        BackendServer server = BackendServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, unlike apply, so the first screen opened afterwards already
        // reads the new base_url.
        app.getSharedPreferences("app_environment", Context.MODE_PRIVATE)
                .edit().putString("base_url", server.baseUrl()).commit();
        // Building through Robolectric runs the service's onCreate; its onBind binder is then
        // returned for every bindService call naming this component.
        SocketClientService service = Robolectric.buildService(SocketClientService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SocketClientService.class), service.onBind(null));
        return server;
    }

    /**
     * Each test is a new run of the app, but Robolectric keeps static fields between tests and restarts its clock:
     * the click guard's last accepted time (from an earlier test) would lie in the future and drop the click, and
     * ShowActivity's once-per-process password prompt would count as shown.
     */
    public static void newProcess() throws Exception {
        Field last = FastClickUtil.class.getDeclaredField("lastAcceptedTime");
        last.setAccessible(true);
        // A value of -1 places the last accepted click before any clock reading, so the test's
        // first click passes the guard.
        last.setLong(null, -1);
        Field pwdDialog = ShowActivity.class.getDeclaredField("sHasHandledPwdDialog");
        pwdDialog.setAccessible(true);
        pwdDialog.setBoolean(null, false);
    }

    /** Starts the launcher activity that the manifest names. */
    public static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        return open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Opens the activity; a user acts on it once the app has the key that BaseActivity asks getConfig for. */
    public static Activity open(Intent intent) throws Exception {
        // The class is taken from the intent's component, so only explicit intents work here; an
        // implicit one has no component and fails.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so the returned
        // screen is laid out and attached.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        if (activity instanceof BaseActivity) {
            // An empty decrypt_key means getConfig has not answered yet; the wait keeps running
            // the looper until a key is stored.
            waitUntil(() -> !activity.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("decrypt_key", "").isEmpty());
        }
        return activity;
    }

    /** Opens the activity that from started last, as the system would. */
    public static Activity next(Activity from) throws Exception {
        idle();
        // getNextStartedActivity removes the intent it returns, so a second next for the same
        // start finds nothing and throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        return open(intent);
    }

    /** The view with the id once the screen shows it (screens fill in after the backend answers). */
    public static <T extends View> T view(Activity activity, int id) throws InterruptedException {
        // isShown also needs every ancestor visible, so a view inside a hidden container keeps the
        // wait going.
        waitUntil(() -> activity.findViewById(id) != null && activity.findViewById(id).isShown());
        return activity.findViewById(id);
    }

    public static void click(Activity activity, int id) throws InterruptedException {
        view(activity, id).performClick();
        idle();
    }

    /** Runs the main looper for a moment of app time, so that posted work and the next frame's layout run. */
    public static void idle() {
        // idleFor moves Robolectric's clock 50 ms ahead and runs every task due by then, delayed
        // posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until the condition holds (the backend answers on other threads), at most 30 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses the real clock, because the looper's clock moves only when idle runs.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The sleep gives the app's and backend's worker threads real time to answer before
            // the looper runs their callbacks.
            Thread.sleep(20);
            idle();
        }
    }

    /** Runs action and returns the SMS code that the backend replacement logs for phone meanwhile. */
    public static String smsCode(String phone, Runnable action) throws InterruptedException {
        PrintStream console = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush sends each printed line to the buffer at once, so the pattern can match while
        // action's requests are still running.
        System.setOut(new PrintStream(log, true));
        try {
            action.run();
            // The group takes the digits after the phone: a line ending "SMS code for 13900000001:
            // 4821" yields "4821".
            Pattern line = Pattern.compile("SMS code for " + phone + ": (\\d+)");
            waitUntil(() -> line.matcher(log.toString()).find());
            Matcher m = line.matcher(log.toString());
            m.find();
            return m.group(1);
        } finally {
            // System.out comes back even when action or the wait throws, so later output is not
            // captured.
            System.setOut(console);
        }
    }

    /** The texts a user sees on the screen: the activity's, and the dialog's shown above it. */
    public static String screenTexts(Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        // Only the latest dialog is read, and only while it shows; an older dialog still open
        // beneath it is left out.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // A view that is INVISIBLE or GONE is skipped together with all its children, as a user
        // cannot read them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are dropped; the others are joined depth-first, one per line, so callers
            // can match with contains.
            if (text.length() > 0) {
                out.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
