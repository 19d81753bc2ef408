/*
 * Exercises the "我" settings page through the full UI. It covers changing and resetting the
 * avatar, the notification permission row, the avatar PNG encoder, changing the password, removing
 * the current device, logging out, and the update checks. Each UI test registers a fresh account
 * and opens the tab through settings. The update tests change the shared test server's version
 * options and restore them in finally, so later tests see a current server again.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingsTest extends AppTest {
    /**
     * Registers the user, switches to the "我" tab and waits until the heading reads "我", because
     * the tab switch completes asynchronously.
     */
    private static NativeFullUIActivity settings(String user) {
        NativeFullUIActivity activity = registered(user).get();
        tab(activity, "我");
        waitFor("我 page", () -> ui(activity).heading.getText().toString().equals("我"));
        return activity;
    }

    @Test public void avatarIsSavedAndReset() throws Exception {
        NativeFullUIActivity activity = settings(name());
        assertTrue(showing(activity, "默认头像"));
        // A 640×480 image is written as the picked file, and the preview then reports a centre
        // crop to a square.
        MediaTest.file("face.png", MediaTest.png(640, 480, 9));
        click(activity, "修改头像");
        waitFor("loaded", () -> showing(activity, "当前使用默认头像"));
        click(activity, "从相册选择头像");
        MediaTest.answer(activity, Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(TestFiles.uri("face.png")));
        waitFor("preview", () -> showing(activity, "已按中心裁剪为方形，请确认预览后保存"));
        click(activity, "保存头像");
        waitFor("saved", () -> showing(activity, "头像已保存"));
        click(activity, "关闭");
        tab(activity, "我");
        // After the save, the page reports the uploaded avatar as version 2.
        waitFor("uploaded avatar", () -> showing(activity, "已使用上传的头像 · 第2版"));
        click(activity, "修改头像");
        waitFor("loaded", () -> showing(activity, "当前使用上传的头像，可重新选择"));
        // Choosing to restore the default and saving brings the "默认头像" label back.
        click(activity, "恢复默认头像");
        click(activity, "保存头像");
        waitFor("reset saved", () -> showing(activity, "头像已保存"));
        click(activity, "关闭");
        tab(activity, "我");
        waitFor("default avatar", () -> showing(activity, "默认头像"));
    }

    @Test public void notificationRowAsksOnceThenOpensSettings() {
        NativeFullUIActivity activity = settings(name());
        click(activity, "尚未开启，点此允许");
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // The flag recording that the permission was asked is stored as soon as the request is
        // made, before any answer arrives.
        assertTrue(activity.getSharedPreferences("full-ui-v1", android.app.Activity.MODE_PRIVATE).getBoolean("messagePermissionAsked", false));
        // Once the user has denied the request, the row's label changes and tapping it opens the
        // system channel notification settings instead of asking again.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        click(activity, "已关闭，点此前往系统设置");
        assertEquals(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test public void avatarPngDecodesWithinItsLimit() throws Exception {
        // 192×192 opaque pixels with random colours from a Random seeded with 3. The encoded PNG
        // must stay within 8192 bytes and decode as a square PNG.
        int[] pixels = new int[192 * 192];
        java.util.Random random = new java.util.Random(3);
        for (int index = 0; index < pixels.length; index++) pixels[index] = 0xff000000 | random.nextInt(0x1000000);
        byte[] png = NativeAvatarPng.encode(pixels, 192);
        assertTrue(png.length <= 8192);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(png, 0, png.length, bounds);
        assertEquals("image/png", bounds.outMimeType);
        assertEquals(bounds.outWidth, bounds.outHeight);
        // A flat 64×64 image comes back 192 pixels wide with the same colour, so encode scales
        // smaller input up to 192.
        int[] flat = new int[64 * 64];
        java.util.Arrays.fill(flat, 0xff07a953);
        byte[] small = NativeAvatarPng.encode(flat, 64);
        assertEquals(192, BitmapFactory.decodeByteArray(small, 0, small.length).getWidth());
        assertEquals(0xff07a953, BitmapFactory.decodeByteArray(small, 0, small.length).getPixel(10, 10));
    }

    @Test public void passwordChangeThenSignInWithTheNewOne() throws Exception {
        String user = name();
        NativeFullUIActivity activity = settings(user);
        click(activity, "修改登录密码");
        // A wrong current password must produce the status "当前密码不正确" and leave the session signed
        // in.
        type(activity, "当前密码", "wrong-password");
        type(activity, "新密码", "renewed-" + user);
        type(activity, "确认新密码", "renewed-" + user);
        click(activity, "保存新密码");
        waitFor("wrong current password", () -> status(activity).equals("当前密码不正确"));
        assertTrue(((NativeApiClient) field(activity, "api")).authenticated());
        // The correct current password is "secret-" plus the username. The new password is then
        // used for a fresh sign-in that has to reach the chat list.
        type(activity, "当前密码", "secret-" + user);
        type(activity, "新密码", "renewed-" + user);
        type(activity, "确认新密码", "renewed-" + user);
        click(activity, "保存新密码");
        waitFor("changed", () -> status(activity).equals("登录密码已修改"));
        click(activity, "‹");
        click(activity, "退出登录");
        type(activity, "账号", user);
        type(activity, "密码", "renewed-" + user);
        click(activity, "登录");
        waitFor("chats", () -> onChats(activity));
    }

    @Test public void revokingThisDeviceSignsOut() {
        NativeFullUIActivity activity = settings(name());
        click(activity, "登录设备");
        // Removing the row marked as this device signs the app out and reports that on the status
        // line.
        click(activity, "本机（当前登录）");
        click(activity, "移除");
        waitFor("signed out", () -> showing(activity, "注册新账号") && status(activity).equals("本机已退出登录"));
    }

    @Test public void logoutReturnsToSignIn() throws Exception {
        NativeFullUIActivity activity = settings(name());
        click(activity, "退出登录");
        waitFor("sign-in page", () -> showing(activity, "注册新账号"));
        // Logging out clears the stored session and hides the tab bar.
        assertNull(new NativeSessionStore(activity, "https://chat.example").session());
        assertFalse(ui(activity).tabs.isShown());
    }

    @Test public void requiredUpdateBlocksTheApp() {
        // Both the latest and the minimum version are set above the build's version code, so the
        // app shows only the download page.
        server.options.versionCode = BuildConfig.VERSION_CODE + 2;
        server.options.minimumVersionCode = BuildConfig.VERSION_CODE + 1;
        try {
            NativeFullUIActivity activity = launch().get();
            waitFor("update page", () -> showing(activity, "下载新版本"));
            assertFalse(showing(activity, "注册新账号"));
            // A second launch stays blocked, so the block does not depend on any answer from the
            // first one.
            NativeFullUIActivity again = launch().get();
            waitFor("still blocked before any answer", () -> showing(again, "下载新版本"));
        } finally {
            server.options.minimumVersionCode = 1;
            server.options.versionCode = BuildConfig.VERSION_CODE;
        }
    }

    @Test public void offeredUpdateOpensTheDownloadPage() {
        server.options.versionCode = BuildConfig.VERSION_CODE + 1;
        server.options.versionName = "0.4.0-beta";
        try {
            // A browser activity is registered for the download Uri. This lets the app resolve an
            // explicit browser target for the chooser.
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new ActivityInfo();
            browser.activityInfo.packageName = "org.example.browser";
            browser.activityInfo.name = "org.example.browser.Main";
            browser.activityInfo.exported = true;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/颐养通下载")).addCategory(Intent.CATEGORY_BROWSABLE), browser);
            NativeFullUIActivity activity = settings(name());
            click(activity, "检查更新");
            waitFor("offer", () -> showing(activity, "下载"));
            // The offered version name is "0.4.0-beta", but the dialog title shows it as 0.4.0.
            assertEquals("发现新版本 0.4.0", shadowOf(dialog()).getTitle().toString());
            click(activity, "下载");
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            // The chooser wraps the view intent, which targets the download Uri and names the
            // registered browser's package.
            Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("https://chat.example/颐养通下载", target.getData().toString());
            assertEquals("org.example.browser", target.getComponent().getPackageName());
        } finally {
            server.options.versionCode = BuildConfig.VERSION_CODE;
            server.options.versionName = BuildConfig.VERSION_NAME;
        }
    }
}
