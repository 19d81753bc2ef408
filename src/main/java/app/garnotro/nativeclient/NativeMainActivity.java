/*
 * Hosts the web chat page in a single WebView kept to ORIGIN, and exposes a Bridge object that the
 * page calls for session, draft, pending-send and image-save work. That work is handed to
 * NativeLegacyState and NativeImageSave. onCreate wires both helpers and loads the page only after
 * the remembered cookie has been read. Each finished page load mints a new token, and the
 * image-save host checks calls against it. The page's file inputs use the system picker, and
 * picked images are copied on a background thread before the copies are handed back.
 */
package app.garnotro.nativeclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * WebView shell of the web app at https://chat.example/. The page reaches the native side through
 * one JavaScript interface: its session, drafts and pending sends (NativeLegacyState) and image
 * saving (NativeImageSave). The file chooser hands the page copies served by
 * NativeSelectedImageFileProvider.
 */
public final class NativeMainActivity extends Activity {
    static final String ORIGIN = "https://chat.example";
    static final String BRIDGE = "AnminxinNative";
    /**
     * Request code for the page's file chooser; onActivityResult offers each result to
     * NativeImageSave first and ignores any other code.
     */
    private static final int FILE_CHOOSER = 8321;
    /**
     * A single thread copies picked images, so results are copied in arrival order and the UI
     * thread never blocks on the copy.
     */
    private final ExecutorService files = Executors.newSingleThreadExecutor();
    private WebView web;
    private NativeLegacyState legacy;
    private NativeImageSave images;
    /**
     * Callback of the chooser the page is waiting on; each path below answers it and then clears
     * it, so it is answered only once.
     */
    private ValueCallback<Uri[]> chooser;
    /**
     * Volatile because onPageFinished writes it on the UI thread while bridge calls read it on
     * other threads; while it is empty, before the first page finishes, current() rejects every
     * value.
     */
    private volatile String token = "";

    /** URL-encodes one path or query value as UTF-8; a space becomes %20, not '+'. */
    static String enc(String value) {
        // A literal '+' is encoded as %2B first, so the replace only turns encoded spaces into
        // %20: "a b+c" becomes "a%20b%2Bc".
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** The root cause under CompletionException and ExecutionException wrappers. */
    static Throwable cause(Throwable error) {
        // Unwraps repeatedly, so CompletionException(ExecutionException(IOException)) yields the
        // IOException; a wrapper with no cause is returned as it is.
        Throwable value = error;
        while ((value instanceof CompletionException || value instanceof ExecutionException) && value.getCause() != null)
            value = value.getCause();
        return value;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        legacy = new NativeLegacyState(this);
        images = new NativeImageSave(this, new NativeImageSave.Host() {
            @Override public boolean current(String value, String owner) {
                // A save call counts only when its token is non-empty, equals the current page's
                // token, and legacy reports its owner as active.
                return value != null && !value.isEmpty() && value.equals(token) && legacy.activeOwner(owner);
            }
            @Override public void result(String id, String status, String message) {
                // Results can come from any thread, so the script call is posted; quote() turns
                // each argument into a JSON string literal, and the page function is called only
                // if it is defined.
                runOnUiThread(() -> {
                    if (web != null) web.evaluateJavascript("window.__amxImageSaveResult&&window.__amxImageSaveResult("
                            + JSONObject.quote(id) + "," + JSONObject.quote(status) + "," + JSONObject.quote(message) + ")", null);
                });
            }
        });
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        web.addJavascriptInterface(new Bridge(), BRIDGE);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, android.webkit.WebResourceRequest request) {
                // Returning true stops the WebView from loading any URL outside ORIGIN;
                // same-origin navigation loads in place.
                return !NativeOriginPolicy.same(request.getUrl().toString(), ORIGIN);
            }
            // Each page load gets a fresh token, so calls from an earlier page are refused.
            @Override public void onPageFinished(WebView view, String url) {
                token = UUID.randomUUID().toString();
                images.inject(view, token);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A new chooser replaces an unanswered one, which is first answered with null so
                // the page's earlier request ends.
                if (chooser != null) chooser.onReceiveValue(null);
                chooser = callback;
                Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params != null && params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                try {
                    startActivityForResult(picker, FILE_CHOOSER);
                } catch (RuntimeException error) {
                    // If no picker can start, the callback is cleared and answered at once so the
                    // page is not left waiting.
                    chooser = null;
                    callback.onReceiveValue(null);
                    Toast.makeText(NativeMainActivity.this, "系统图片选择器暂不可用", Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });
        setContentView(web);
        CookieManager.getInstance().setAcceptCookie(true);
        // The page loads inside this callback, after any remembered cookie has been set, so a
        // remembered session applies from the first request; with no cookie the page loads signed
        // out.
        legacy.readRememberedCookie(cookie -> {
            if (cookie != null) CookieManager.getInstance().setCookie(ORIGIN, cookie);
            web.loadUrl(ORIGIN + "/");
        });
    }

    /** The object the page calls; the interface runs off the UI thread, so state changes are posted. */
    final class Bridge {
        @JavascriptInterface public void expect(String owner) { legacy.expect(owner); }

        /** Adopts the chat_session cookie that the WebView holds after a web sign-in. */
        @JavascriptInterface public void adopt(String owner) {
            runOnUiThread(() -> {
                String session = null;
                String cookies = CookieManager.getInstance().getCookie(ORIGIN);
                // Scans every cookie pair; if chat_session appears more than once the last one
                // wins, and it is passed whole as "chat_session=value".
                if (cookies != null) for (String part : cookies.split(";")) {
                    if (part.trim().startsWith("chat_session=")) session = part.trim();
                }
                // Nothing is adopted unless there is both a session cookie and an owner; after
                // adoption legacy enrolls notifications.
                if (session != null && owner != null) legacy.adopt(session, owner, legacy::enrollNotifications);
            });
        }

        @JavascriptInterface public void restoreRemembered(String owner) {
            runOnUiThread(() -> { if (owner != null) legacy.restoreRemembered(owner, legacy::enrollNotifications); });
        }

        @JavascriptInterface public String draft(String owner, String conversation) { return legacy.draft(owner, conversation); }

        @JavascriptInterface public String pendingDescription() { return legacy.pendingDescription(); }

        @JavascriptInterface public void retryPending() { runOnUiThread(legacy::retryPending); }

        @JavascriptInterface public void logout() {
            // Cancels every image save so none finishes under the signed-out session.
            runOnUiThread(() -> { legacy.logout(); images.cancelAll(); });
        }

        @JavascriptInterface public boolean begin(String token, String owner, String data) { return images.begin(token, owner, data); }

        @JavascriptInterface public String append(String token, String owner, String id, long offset, String chunk) {
            return images.append(token, owner, id, offset, chunk);
        }

        @JavascriptInterface public boolean commit(String token, String owner, String id) { return images.commit(token, owner, id); }

        @JavascriptInterface public boolean request(String token, String owner, String data) { return images.request(token, owner, data); }

        @JavascriptInterface public boolean openSaved(String token, String owner, String id) { return images.openSaved(token, owner, id); }

        @JavascriptInterface public void cancel(String id) { images.cancel(id); }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // NativeImageSave gets the result first; if it claims the result, or the code belongs to
        // another request, the chooser is left alone.
        if (images.onActivityResult(request, result, data) || request != FILE_CHOOSER) return;
        ValueCallback<Uri[]> callback = chooser;
        chooser = null;
        if (callback == null) return;
        java.util.List<Uri> chosen = new java.util.ArrayList<>();
        // Multi-select results arrive as ClipData and single ones through getData(); a cancelled
        // or empty result leaves the list empty, and the page then receives null.
        if (result == RESULT_OK && data != null && data.getClipData() != null)
            for (int index = 0; index < data.getClipData().getItemCount(); index++) chosen.add(data.getClipData().getItemAt(index).getUri());
        else if (result == RESULT_OK && data != null && data.getData() != null) chosen.add(data.getData());
        if (chosen.isEmpty()) { callback.onReceiveValue(null); return; }
        Uri[] picked = chosen.toArray(new Uri[0]);
        // Copying runs on files, and the page gets the provider's copies rather than the picked
        // URIs; on IOException it gets null and the error message is shown.
        files.execute(() -> {
            try {
                Uri[] copies = NativeSelectedImageFileProvider.copySelected(this, picked);
                runOnUiThread(() -> callback.onReceiveValue(copies));
            } catch (IOException error) {
                runOnUiThread(() -> {
                    callback.onReceiveValue(null);
                    Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    @Override protected void onDestroy() {
        // Interrupts any copy in progress before the helpers close; a waiting chooser is answered
        // with null, and the WebView is destroyed last.
        files.shutdownNow();
        legacy.close();
        images.close();
        if (chooser != null) chooser.onReceiveValue(null);
        chooser = null;
        web.destroy();
        super.onDestroy();
    }
}
