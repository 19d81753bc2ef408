/*
 * Base class for the app's Robolectric tests: before each test it resets and registers the test
 * content provider, installs an HTTPS URL handler once per JVM, installs AndroidKeyStoreStandIn
 * and takes the shared ChatServer. The view helpers search the activity window and any dialog
 * owned by that activity, matching by exact text or content description, then click, type or pick
 * items and run the main looper between steps. waitFor is the polling loop that every asynchronous
 * check goes through. Peer makes extra accounts by calling the same server over HTTPS, carrying
 * its session cookie and CSRF token from one call to the next.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import chatserver.ChatServer;
import org.junit.Before;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import standin.AndroidKeyStoreStandIn;

/** Runs the app under Robolectric against the stand-in server, driving it through its views. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Reassigned in standIns before each test; subclasses read its options directly, e.g. to add
     * staff accounts.
     */
    static ChatServer server;

    /**
     * HTTPS goes through the phone's own client (the platform's OkHttp handler), as on a device; the
     * JDK's HttpsURLConnection drops the body of a 401 answer to a streamed POST. All tests share
     * one Robolectric sandbox (graphics mode NATIVE for all, set in the pom), so this and the
     * stand-in server start once per JVM.
     */
    private static boolean handler;

    /** Serves the app's files/ folder as content:// URIs, as a gallery or file app would; it can fail one opening. */
    public static final class TestFiles extends android.content.ContentProvider {
        /**
         * Number of openFile calls since the last reset in standIns; kept static so tests can read
         * and reset it without a handle on the provider instance Robolectric creates.
         */
        static final java.util.concurrent.atomic.AtomicInteger opens = new java.util.concurrent.atomic.AtomicInteger();
        /**
         * Number of the openFile call that should throw, counting from 1; 0 means no call fails,
         * because the counter is already at least 1 when it is compared. With failOn = 2, the
         * second opening throws and the first and third succeed.
         */
        static int failOn;
        /**
         * The authority matches the one registered in standIns; openFile and getType use only the
         * last path segment as the file name.
         */
        static android.net.Uri uri(String name) { return android.net.Uri.parse("content://test.files/" + name); }
        @Override public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
            // The counter goes up before the comparison, so the failing call is counted too.
            if (opens.incrementAndGet() == failOn) throw new java.io.FileNotFoundException("gone");
            // Opens a file of that name in the app's files directory, read-only; earlier path
            // segments are ignored.
            return android.os.ParcelFileDescriptor.open(new java.io.File(getContext().getFilesDir(), uri.getLastPathSegment()), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Only a ".png" suffix gets an image type; every other name is reported as generic binary.
         */
        @Override public String getType(android.net.Uri uri) { return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "application/octet-stream"; }
        @Override public boolean onCreate() { return true; }
        /**
         * The provider only serves file openings; query, insert, delete and update do nothing and
         * return null or 0.
         */
        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Resets the failure counters before registering the provider, so each test starts with no
     * openings counted and no failure armed.
     */
    @Before public void standIns() throws Exception {
        TestFiles.opens.set(0);
        TestFiles.failOn = 0;
        Robolectric.setupContentProvider(TestFiles.class, "test.files");
        synchronized (AppTest.class) {
            // URL.setURLStreamHandlerFactory may be called only once per JVM, so the flag and the
            // class lock keep repeated setups from calling it again; returning null for other
            // protocols leaves the JDK's default handlers in place.
            if (!handler) { URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new com.android.okhttp.HttpsHandler() : null); handler = true; }
        }
        AndroidKeyStoreStandIn.install();
        server = ChatServer.shared();
    }

    /** Runs the main looper, letting its clock follow real time, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is measured in wall-clock time: 20 seconds of real waiting, however far the
        // looper clock has moved.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Moves the main looper's clock 50 ms ahead and runs whatever became due, so delayed
            // posts fire; the condition is checked after that, and the deadline only after the
            // check, so a condition that turns true on the last pass still passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // The real sleep gives work on other threads, such as network replies, time to finish
            // before the next pass.
            try { Thread.sleep(20); } catch (InterruptedException error) { throw new AssertionError(error); }
        }
    }

    /**
     * Gives "t" plus the first 10 hex digits of a random UUID, 11 characters in all; callers take
     * substring(1, 4) or (1, 5), which stays inside the hex part.
     */
    static String name() { return "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 10); }

    /**
     * Depth-first, parent before children, with the root first; hidden views are included, so
     * callers filter with isShown.
     */
    static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) out.addAll(views(((ViewGroup) root).getChildAt(index)));
        return out;
    }

    /** Shown views of the activity and of the dialogs open over it. */
    static List<View> shown(Activity activity) {
        List<View> out = new ArrayList<>(views(activity.getWindow().getDecorView()));
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog's context is usually a wrapper around its activity, so the loop unwraps
            // ContextWrapper layers until it reaches an Activity or a context that is not a
            // wrapper.
            android.content.Context context = dialog.getContext();
            while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) context = ((android.content.ContextWrapper) context).getBaseContext();
            // Only dialogs of this activity that are still showing and have a window contribute
            // views, so dialogs of a second activity in the same test stay out.
            if (context == activity && dialog.isShowing() && dialog.getWindow() != null) out.addAll(views(dialog.getWindow().getDecorView()));
        }
        return out;
    }

    /**
     * Returns the first shown TextView whose whole text equals the given string, searching the
     * activity window first and then its dialogs; null if there is none.
     */
    static TextView find(Activity activity, String text) {
        for (View view : shown(activity))
            if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        return null;
    }

    static View described(Activity activity, String description) {
        // String.valueOf turns a missing description into "null", so a view without a description
        // can only match that literal.
        for (View view : shown(activity)) if (view.isShown() && description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        return null;
    }

    static boolean showing(Activity activity, String text) { return find(activity, text) != null; }

    /** The view, or the nearest ancestor, that takes clicks. */
    private static View clickable(View view) {
        while (view != null && !view.isClickable()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        return view;
    }

    static void click(Activity activity, String text) {
        // Waits until either a text or a description match is on screen, then prefers the text
        // match; if its chain has nothing clickable, the description match is tried, and if both
        // give null, performClick throws.
        waitFor("'" + text + "' on screen", () -> find(activity, text) != null || described(activity, text) != null);
        View view = clickable(find(activity, text));
        if (view == null) view = clickable(described(activity, text));
        // Runs 400 ms of looper time before the tap, so delayed work queued by the previous step
        // has run before the click lands.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        view.performClick();
        // Runs the work the click posted, so the caller sees its direct effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a bottom tab. */
    static void tab(Activity activity, String label) {
        // Looks only inside the tab bar and does not wait; a label that is not present fails the
        // test at once.
        for (View view : views(ui(activity).tabs))
            if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        fail("no tab " + label);
    }

    static void type(Activity activity, String hint, String value) {
        // Waits until the view with that description is an EditText, then sets its text directly,
        // without key events.
        waitFor("field " + hint, () -> described(activity, hint) instanceof EditText);
        ((EditText) described(activity, hint)).setText(value);
    }

    static NativeUi ui(Activity activity) {
        // Reads the activity's private field "ui" by reflection; any failure becomes an
        // AssertionError so callers need no throws clause.
        try { return field(activity, "ui"); }
        catch (Exception error) { throw new AssertionError(error); }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Activity activity, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses, so the
        // field must be declared there.
        Field field = activity.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(activity);
    }

    static String status(Activity activity) { return ui(activity).status.getText().toString(); }

    /**
     * The newest dialog Robolectric has seen, cast to AlertDialog; a different dialog type makes
     * the cast fail.
     */
    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /** Picks an item of the newest list dialog. */
    static void choose(String item) {
        // Waits until the newest dialog is showing and has a list, then compares each adapter
        // item's String.valueOf with the label exactly.
        waitFor("dialog item " + item, () -> dialog() != null && dialog().isShowing() && dialog().getListView() != null);
        AlertDialog dialog = dialog();
        for (int index = 0; index < dialog.getListView().getAdapter().getCount(); index++)
            if (item.equals(String.valueOf(dialog.getListView().getAdapter().getItem(index)))) { shadowOf(dialog).clickOnItem(index); shadowOf(Looper.getMainLooper()).idle(); return; }
        fail("no dialog item " + item);
    }

    /** The list on screen (chats, contacts or messages). */
    static android.widget.ListView list(Activity activity) {
        // Returns the first shown ListView in the content area, or null, for example while a page
        // change has not been drawn yet.
        for (View view : views(ui(activity).content)) if (view instanceof android.widget.ListView && view.isShown()) return (android.widget.ListView) view;
        return null;
    }

    /** Taps the row of the list whose item has the value under the key. */
    static void openRow(Activity activity, String key, String value) {
        // The search and the click run inside the wait condition, so the row is clicked on the
        // same pass in which it first appears; adapter items must be JSONObject.
        waitFor("row " + value, () -> {
            android.widget.ListView list = list(activity);
            if (list == null) return false;
            for (int index = 0; index < list.getAdapter().getCount(); index++)
                if (value.equals(((JSONObject) list.getAdapter().getItem(index)).optString(key))) {
                    // A fresh row view from getView stands in for the on-screen child, because the
                    // row may be scrolled out of sight.
                    list.performItemClick(list.getAdapter().getView(index, null, list), index, list.getAdapter().getItemId(index));
                    return true;
                }
            return false;
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message rows the chat page shows. */
    static List<JSONObject> rows(Activity activity) {
        // Empty when no list is shown; adapter items must be JSONObject or the cast fails.
        List<JSONObject> out = new ArrayList<>();
        android.widget.ListView list = list(activity);
        if (list != null) for (int index = 0; index < list.getAdapter().getCount(); index++) out.add((JSONObject) list.getAdapter().getItem(index));
        return out;
    }

    static JSONObject row(Activity activity, String body) {
        // Returns the first row whose body matches exactly, or null.
        for (JSONObject item : rows(activity)) if (body.equals(item.optString("body"))) return item;
        return null;
    }

    /**
     * setup() takes the activity through create, start, resume and visible before returning.
     */
    static ActivityController<NativeFullUIActivity> launch() { return Robolectric.buildActivity(NativeFullUIActivity.class).setup(); }

    static boolean onChats(Activity activity) {
        // Counts as the chats tab only when all three hold: the tab bar is shown, the heading is
        // the app name, and the contact-search text is shown.
        return ui(activity).tabs.isShown() && activity.getString(R.string.app_name).equals(ui(activity).heading.getText().toString()) && showing(activity, "搜索联系人");
    }

    /** A second account that talks to the stand-in server over HTTPS as a client would. */
    static final class Peer {
        /**
         * Both start empty and are sent as they are on the first request, which is the
         * registration.
         */
        String cookie = "", csrf = "";
        JSONObject user;

        /**
         * The password is derived from the name as "secret-" plus name, and each registration gets
         * a fresh random request id.
         */
        Peer(String name) throws Exception { this(name, "secret-" + name, "reg-" + UUID.randomUUID()); }

        Peer(String name, String password, String registration) throws Exception {
            // The display name uses characters 1 to 3 of the name, so the name needs at least 4
            // characters; names from name() qualify.
            JSONObject reply = call("POST", "/api/auth/register", new JSONObject().put("username", name).put("displayName", "对方" + name.substring(1, 4))
                    .put("password", password).put("inviteCode", "").put("registrationRequestId", registration));
            user = reply.getJSONObject("user");
            // The CSRF token comes from the registration reply, while the cookie was already
            // captured inside call.
            csrf = reply.getString("csrfToken");
        }

        JSONObject call(String method, String path, JSONObject body) throws Exception {
            // The URL goes through the HTTPS handler installed in standIns.
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://chat.example" + path).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("Origin", "https://chat.example");
            connection.setRequestProperty("X-CSRF-Token", csrf);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int code = connection.getResponseCode();
            String set = connection.getHeaderField("Set-Cookie");
            // Keeps only the first name=value pair of the Set-Cookie header, dropping its
            // attributes; with no such header the old cookie stays.
            if (set != null) cookie = set.split(";")[0];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Reads the error stream for codes of 400 and above; either body must be JSON, or the
            // JSONObject constructor throws.
            try (InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) { input.transferTo(output); }
            JSONObject reply = new JSONObject(output.toString("UTF-8"));
            // Errors carry the status code and the server's JSON body in the exception message.
            if (code >= 400) throw new IllegalStateException(code + " " + reply);
            return reply;
        }

        /** Starts (or finds) the direct chat with the account and sends one message into it. */
        JSONObject send(String username, String text) throws Exception {
            // The first call creates the direct conversation, or returns the existing one, and
            // only its id is kept for the message post.
            String conversation = call("POST", "/api/conversations", new JSONObject().put("username", username)).getJSONObject("conversation").getString("id");
            return call("POST", "/api/conversations/" + conversation + "/messages", new JSONObject().put("body", text)
                    .put("clientMessageId", UUID.randomUUID().toString())).getJSONObject("message");
        }
    }

    /**
     * A new account, registered through the sign-in page, landed on the chats tab. A session that an
     * earlier activity left stored is forgotten first, as on a second phone.
     */
    static ActivityController<NativeFullUIActivity> registered(String user) {
        // Clears the session stored for the same server URL the app uses, so the launched activity
        // shows the sign-in page instead of resuming an earlier account.
        new NativeSessionStore(RuntimeEnvironment.getApplication(), "https://chat.example").clearSession();
        ActivityController<NativeFullUIActivity> controller = launch();
        NativeFullUIActivity activity = controller.get();
        click(activity, "注册新账号");
        type(activity, "账号", user);
        // The display name takes characters 1 to 4 of the user name, so the name needs at least 5
        // characters.
        type(activity, "显示名称", "用户" + user.substring(1, 5));
        type(activity, "密码", "secret-" + user);
        click(activity, "提交注册");
        // Returns only after the chats tab is shown, so callers may assume a signed-in session.
        waitFor("chats tab", () -> onChats(activity));
        return controller;
    }
}
