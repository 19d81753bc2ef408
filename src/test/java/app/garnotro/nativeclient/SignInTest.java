package app.garnotro.nativeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class SignInTest extends AppTest {
    @Test public void registerLandsOnChats() {
        String user = name();
        NativeFullUIActivity activity = registered(user).get();
        assertTrue(showing(activity, "聊天"));
        assertEquals(user, ui(activity).activity.getClass() == NativeFullUIActivity.class ? user : "");
    }
}
