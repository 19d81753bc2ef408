/*
 * Tests NativeMainActivity's WebView shell without running any page. Each test reaches the WebView
 * through the decor view, pulls the JavaScript interface registered under BRIDGE, and calls it as
 * page script would. adopted gives a shell that has adopted a peer's web session. It sets the
 * cookie, calls expect and then adopt with the owner id, and waits until the legacy state reports
 * that owner as active. loaded simulates a finished page load and returns the resulting token,
 * which streaming calls must pass.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The WebView runs no page here, so each test calls the interface as the page would. */
public class ShellTest extends AppTest {

    /**
     * Returns the first WebView in the window's view tree and fails the test if there is none.
     */
    private static WebView find(NativeMainActivity activity) {
        for (android.view.View view : views(activity.getWindow().getDecorView())) if (view instanceof WebView) return (WebView) view;
        throw new AssertionError("no WebView");
    }

    private static NativeMainActivity.Bridge bridge(NativeMainActivity activity) {
        return (NativeMainActivity.Bridge) shadowOf(find(activity)).getJavascriptInterface(NativeMainActivity.BRIDGE);
    }

    /** Finishes a page load as the WebView would, which makes a fresh token and injects the script. */
    private static String loaded(NativeMainActivity activity) throws Exception {
        WebViewClient client = shadowOf(find(activity)).getWebViewClient();
        client.onPageFinished(find(activity), "https://chat.example/");
        // The test reads the token from the activity's field because no page runs here to receive
        // it.
        return field(activity, "token");
    }

    static NativeMainActivity adopted(Peer peer) throws Exception {
        NativeMainActivity activity = Robolectric.buildActivity(NativeMainActivity.class).setup().get();
        // The test waits until the root page has been requested before touching cookies or the
        // interface.
        waitFor("page requested", () -> "https://chat.example/".equals(shadowOf(find(activity)).getLastLoadedUrl()));
        CookieManager.getInstance().setCookie("https://chat.example", peer.cookie + "; Path=/; Secure");
        String owner = peer.user.getString("id");
        bridge(activity).expect(owner);
        // expect is called before adopt for the same owner id.
        bridge(activity).adopt(owner);
        NativeLegacyState legacy = field(activity, "legacy");
        waitFor("session adopted", () -> legacy.activeOwner(owner));
        return activity;
    }

    @Test public void rememberedCookieReachesTheWebView() throws Exception {
        String user = name();
        registered(user).get();
        NativeMainActivity activity = Robolectric.buildActivity(NativeMainActivity.class).setup().get();
        waitFor("page requested", () -> "https://chat.example/".equals(shadowOf(find(activity)).getLastLoadedUrl()));
        // The cookie saved by the full UI's registration must also appear in CookieManager once
        // the shell starts.
        String stored = new NativeSessionStore(activity, "https://chat.example").session().getString("cookie");
        assertTrue(CookieManager.getInstance().getCookie("https://chat.example").contains(stored));
    }

    @Test public void adoptedWebSessionIsActive() throws Exception {
        Peer peer = new Peer(name());
        NativeMainActivity activity = adopted(peer);
        String owner = peer.user.getString("id");
        waitFor("local state described", () -> bridge(activity).pendingDescription().equals("{\"messages\":0,\"business\":0}"));
        // The adopted owner gets an empty draft object. Any other owner id gets an empty string.
        assertEquals("{\"body\":\"\",\"hasReply\":false}", bridge(activity).draft(owner, "c1"));
        assertEquals("", bridge(activity).draft("someone-else", "c1"));
    }

    @Test public void imageStreamedThroughTheInterfaceIsSaved() throws Exception {
        Peer peer = new Peer(name());
        NativeMainActivity activity = adopted(peer);
        String owner = peer.user.getString("id"), token = loaded(activity), id = UUID.randomUUID().toString();
        byte[] image = MediaTest.png(260, 180, 11);
        StringBuilder hash = new StringBuilder();
        // The SHA-256 digest is hex-encoded with two lowercase digits per byte and passed as the
        // hash in begin.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(image)) hash.append(String.format("%02x", b & 255));
        NativeMainActivity.Bridge bridge = bridge(activity);
        assertTrue(bridge.begin(token, owner, new JSONObject().put("id", id).put("name", "图.png").put("mime", "image/png").put("size", image.length).put("hash", hash).toString()));
        // The image is sent in 32766-byte slices, and each append returns the end offset reached
        // so far. For example, the first call returns "32766" unless the image is shorter, in
        // which case it returns the image length.
        for (int offset = 0; offset < image.length; offset += 32766) {
            int end = Math.min(image.length, offset + 32766);
            assertEquals(String.valueOf(end), bridge.append(token, owner, id, offset, Base64.encodeToString(Arrays.copyOfRange(image, offset, end), Base64.NO_WRAP)));
        }
        // After commit, the app asks where to save the file, and the CREATE_DOCUMENT answer
        // receives exactly the streamed bytes.
        assertTrue(bridge.commit(token, owner, id));
        File target = new File(activity.getFilesDir(), "saved-from-page.png");
        MediaTest.answer(activity, Intent.ACTION_CREATE_DOCUMENT, new Intent().setData(Uri.fromFile(target)));
        waitFor("saved", () -> target.length() == image.length);
        assertArrayEquals(image, Files.readAllBytes(target.toPath()));
        String old = token;
        loaded(activity);
        // A new page load replaces the token, so begin with the previous token returns false.
        assertFalse("a stale page token is refused", bridge.begin(old, owner, new JSONObject().put("id", UUID.randomUUID().toString()).put("name", "a.png")
                .put("mime", "image/png").put("size", 1).put("hash", hash).toString()));
    }

    @Test public void chosenFilesComeBackAsProviderCopies() throws Exception {
        NativeMainActivity activity = Robolectric.buildActivity(NativeMainActivity.class).setup().get();
        byte[] image = MediaTest.png(90, 60, 2);
        MediaTest.file("pick.png", image);
        Uri[][] chosen = new Uri[1][];
        // The chooser callback stores the Uris the shell hands back. The test then answers the
        // OPEN_DOCUMENT request with a TestFiles Uri.
        shadowOf(find(activity)).getWebChromeClient().onShowFileChooser(find(activity), value -> chosen[0] = value, null);
        MediaTest.answer(activity, Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(TestFiles.uri("pick.png")));
        waitFor("copies", () -> chosen[0] != null);
        // The returned Uri is under the app's selected-images authority, not the picked Uri. It
        // reads back the same bytes with type image/png.
        assertEquals("app.example.chatclient.selected-images", chosen[0][0].getAuthority());
        try (InputStream input = activity.getContentResolver().openInputStream(chosen[0][0])) { assertArrayEquals(image, input.readAllBytes()); }
        assertEquals("image/png", activity.getContentResolver().getType(chosen[0][0]));
    }
}
