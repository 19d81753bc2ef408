package app.garnotro.nativeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SignInTest extends AppTest {
    @Test public void registerLandsOnChats() {
        NativeFullUIActivity activity = registered(name()).get();
        assertTrue(showing(activity, "通讯录"));
    }

    @Test public void wrongPasswordIsRefused() throws Exception {
        String user = name();
        new Peer(user);
        NativeFullUIActivity activity = launch().get();
        type(activity, "账号", user);
        type(activity, "密码", "not-the-password");
        click(activity, "登录");
        waitFor("refusal", () -> status(activity).equals("账号或密码错误"));
        assertTrue(showing(activity, "注册新账号"));
        // A name that begins with a digit breaks the account rule, so the second attempt fails for
        // a different reason than the first.
        type(activity, "账号", "1" + user);
        click(activity, "登录");
        // The status is read straight after the click with no waitFor, so this message must
        // already be showing when click returns.
        assertEquals("账号须为3到32位字母、数字或下划线，并以字母开头", status(activity));
    }

    /** A refused registration created no account, so the same install registers under a corrected name. */
    @Test public void refusedRegistrationCanBeCorrected() throws Exception {
        String taken = name();
        new Peer(taken);
        NativeFullUIActivity activity = launch().get();
        click(activity, "注册新账号");
        type(activity, "账号", taken);
        type(activity, "显示名称", "新用户");
        type(activity, "密码", "secret-" + taken);
        click(activity, "提交注册");
        waitFor("refusal", () -> status(activity).equals("该账号已被使用"));
        // Only the account field is retyped; the display name and password from the refused
        // attempt are submitted again with the new name.
        type(activity, "账号", name());
        click(activity, "提交注册");
        waitFor("chats tab", () -> onChats(activity));
    }

    @Test public void rememberedSessionIsRestored() {
        ActivityController<NativeFullUIActivity> first = registered(name());
        // Destroying the first activity means the second launch can reach the chats only through
        // what was stored on the device.
        first.pause().stop().destroy();
        NativeFullUIActivity again = launch().get();
        waitFor("chats without signing in", () -> onChats(again));
        assertFalse(showing(again, "注册新账号"));
    }

    /** The first attempt reached the server but its answer was lost; the retry keeps the original id. */
    @Test public void pendingRegistrationIsRecoveredWithItsId() throws Exception {
        // The request id is "reg-" plus a random UUID, 4 + 36 = 40 characters, inside the 8 to 100
        // allowed for such ids.
        String user = name(), id = "reg-" + UUID.randomUUID();
        // The account is created under this id first, standing for the attempt that reached the
        // server.
        Peer first = new Peer(user, "secret-" + user, id);
        // Recording the same request before launch makes the start screen offer 继续注册 with the
        // name; the display name uses characters 1 to 3 of the name.
        new NativeSessionStore(RuntimeEnvironment.getApplication(), "https://chat.example").prepareRegistration(new JSONObject()
                .put("username", user).put("displayName", "对方" + user.substring(1, 4)).put("inviteCode", "").put("registrationRequestId", id));
        NativeFullUIActivity activity = launch().get();
        click(activity, "继续注册 " + user);
        // Only the password is typed; the name and id come from the recorded request.
        type(activity, "密码", "secret-" + user);
        click(activity, "提交注册");
        waitFor("chats tab", () -> onChats(activity));
        JSONObject session = new JSONObject(new NativeSessionStore(activity, "https://chat.example").session().toString());
        // The signed-in user id equals the one Peer created, so the retry reused that account
        // instead of making a second.
        assertEquals(first.user.getString("id"), session.getJSONObject("user").getString("id"));
        assertNull(new NativeSessionStore(activity, "https://chat.example").pendingRegistration());
    }

    @Test public void everyResourceIdNamesACompiledResource() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // Each field of each nested class must resolve to its own type and name once the
        // "<package>:" prefix is cut, e.g. "<package>:string/title" becomes "string/title".
        for (Class<?> type : R.class.getDeclaredClasses())
            for (Field field : type.getDeclaredFields())
                assertEquals(type.getSimpleName() + "/" + field.getName(), resources.getResourceName(field.getInt(null)).replaceFirst("^[^:]+:", ""));
    }
}
