/*
 * Exercises the wallet pages of NativeFullUIActivity end to end. It covers check-in and the prize
 * wheel, the funds password, identity checks, binding a bank account, withdrawal, a red packet
 * passed between two accounts, and retrying an operation from the journal. Helpers open a page
 * from the 我 tab by its row and wait for its heading. They then answer the two prompts the app may
 * raise: the login password re-check and the funds password. Longer tests chain helpers in a fixed
 * order; withdrawal runs earn, identity and bank before it submits.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;

public class WalletTest extends AppTest {
    /**
     * The test that retries an unfinished operation posts to this path directly and records the
     * same path in the journal.
     */
    private static final String BUSINESS = "/api/plugins/wallet-redpacket/community/business";

    private static void section(NativeFullUIActivity activity, String row, String title) {
        tab(activity, "我");
        click(activity, row);
        // The helper waits on the heading, not the row text, because the two can differ: the 签到与转盘
        // row opens 转盘与活动.
        waitFor(title, () -> ui(activity).heading.getText().toString().equals(title));
    }

    /** Answers the login re-check the wallet asks for, if it asks. */
    private static void reauth(NativeFullUIActivity activity, String user) {
        // The condition is always true, so this call only waits as long as waitFor does before its
        // first check.
        waitFor("re-check or page", () -> true);
        // When no 当前登录密码 field is shown, no re-check was asked for and nothing is typed.
        if (described(activity, "当前登录密码") == null) return;
        type(activity, "当前登录密码", "secret-" + user);
        click(activity, "确认");
    }

    private static void funds(NativeFullUIActivity activity) {
        waitFor("funds password dialog", () -> described(activity, "资金密码") != null || described(activity, "设置资金密码") != null);
        // A first use offers 设置资金密码 with a confirmation field, and later uses ask for 资金密码 alone.
        // Both branches use 246810, so a password set earlier in the same test still matches.
        if (described(activity, "设置资金密码") != null) { type(activity, "设置资金密码", "246810"); type(activity, "确认资金密码", "246810"); }
        else type(activity, "资金密码", "246810");
        click(activity, "确认");
    }

    private static String balance(NativeFullUIActivity activity) {
        section(activity, "钱包与红包", "钱包与红包");
        waitFor("balance", () -> showing(activity, "可用余额"));
        TextView label = find(activity, "可用余额");
        // The value is taken as the second child of the label's parent, so this relies on the
        // label and amount being siblings with the amount at index 1; the result reads like "0.00
        // 元".
        return ((TextView) ((android.view.ViewGroup) label.getParent()).getChildAt(1)).getText().toString();
    }

    /** Check in, draw and claim through the wheel page; returns the prize text. */
    private static void earn(NativeFullUIActivity activity, String user) {
        section(activity, "签到与转盘", "转盘与活动");
        click(activity, "先去签到");
        waitFor("draw offered", () -> showing(activity, "开始抽奖"));
        click(activity, "开始抽奖");
        // The draw may ask for the login password again, so the prompt is answered before waiting
        // for the prize.
        reauth(activity, user);
        waitFor("prize", () -> showing(activity, "领取红包"));
        click(activity, "领取红包");
        waitFor("claimed", () -> showing(activity, "奖励已存入钱包"));
    }

    @Test public void checkInDrawClaimCreditsTheBalance() {
        String user = name();
        NativeFullUIActivity activity = registered(user).get();
        assertEquals("0.00 元", balance(activity));
        earn(activity, user);
        String after = balance(activity);
        // The prize is one of four amounts, so any of them passes; on failure the message shows
        // the actual balance.
        assertTrue(after, after.matches("(0\\.88|1\\.88|5\\.20|6\\.66) 元"));
    }

    @Test public void fundsPasswordIsSet() {
        String user = name();
        NativeFullUIActivity activity = registered(user).get();
        section(activity, "资金安全", "资金安全");
        reauth(activity, user);
        waitFor("form", () -> showing(activity, "尚未设置资金密码"));
        type(activity, "新资金密码", "135790");
        type(activity, "确认资金密码", "135790");
        click(activity, "设置资金密码");
        waitFor("set", () -> showing(activity, "已设置独立资金密码"));
    }

    private static void identity(NativeFullUIActivity activity, String user) throws Exception {
        section(activity, "实名认证", "实名认证");
        MediaTest.file("front.png", MediaTest.png(400, 250, 3));
        MediaTest.file("back.png", MediaTest.png(400, 250, 5));
        type(activity, "姓名", "张三");
        type(activity, "证件号码", "11010519491231002X");
        click(activity, "选择证件正面");
        // The document picker is answered with the file's uri, as if the user had chosen it.
        MediaTest.answer(activity, Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(TestFiles.uri("front.png")));
        waitFor("front", () -> showing(activity, "证件正面已选择（重新选择）"));
        click(activity, "选择证件反面");
        MediaTest.answer(activity, Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(TestFiles.uri("back.png")));
        waitFor("back", () -> showing(activity, "证件反面已选择（重新选择）"));
        // Every checkbox on screen is ticked before 提交审核.
        for (android.view.View view : shown(activity)) if (view instanceof CheckBox) ((CheckBox) view).setChecked(true);
        click(activity, "提交审核");
        reauth(activity, user);
        // The approved row masks the id number, keeping its first 3 and last 4 characters:
        // 11010519491231002X becomes 110, 11 asterisks, then 002X.
        waitFor("approved", () -> showing(activity, "110***********002X · 已通过 · "));
    }

    @Test public void identityIsSubmitted() throws Exception {
        String user = name();
        identity(registered(user).get(), user);
    }

    private static void bank(NativeFullUIActivity activity, String user) {
        section(activity, "绑定提现账户", "绑定提现账户");
        click(activity, "添加银行卡");
        type(activity, "收款人姓名", "张三");
        type(activity, "收款账号", "6222 0202 0001 2345 678");
        type(activity, "银行名称", "工商银行");
        type(activity, "开户银行", "北京分行");
        type(activity, "银行预留手机号", "138-0013-8000");
        click(activity, "保存绑定提现账户");
        reauth(activity, user);
        // Only the last four digits of the account appear: 6222 0202 0001 2345 678 ends in 5678.
        waitFor("bound", () -> showing(activity, "****5678 · 工商银行 · 北京分行"));
    }

    @Test public void bankAccountIsBound() throws Exception {
        String user = name();
        NativeFullUIActivity activity = registered(user).get();
        // Identity is submitted before the account is bound, in the same order that
        // withdrawalDebitsTheBalance uses.
        identity(activity, user);
        bank(activity, user);
    }

    @Test public void withdrawalDebitsTheBalance() throws Exception {
        String user = name();
        NativeFullUIActivity activity = registered(user).get();
        earn(activity, user);
        String before = balance(activity);
        identity(activity, user);
        bank(activity, user);
        section(activity, "提现", "提现");
        type(activity, "提现金额（元）", "0.50");
        click(activity, "提交提现申请");
        funds(activity);
        waitFor("record", () -> showing(activity, "0.50 元"));
        // The balance is worked out in fen to avoid rounding drift: a before of "1.88 元" gives
        // 188, minus 50 for the 0.50 withdrawal is 138, and the page must show what money(138)
        // gives.
        long left = Math.round(Double.parseDouble(before.replace(" 元", "")) * 100) - 50;
        assertEquals(NativeBusinessPolicy.money(left), balance(activity));
    }

    @Test public void redPacketIsSentAndClaimed() throws Exception {
        String sender = name(), receiver = name();
        // The receiver is registered first, so both activities stay open side by side for the rest
        // of the test.
        NativeFullUIActivity other = registered(receiver).get();
        NativeFullUIActivity activity = registered(sender).get();
        earn(activity, sender);
        tab(activity, "聊天");
        click(activity, "＋");
        type(activity, "对方账号", receiver);
        click(activity, "开始聊天");
        waitFor("chat", () -> showing(activity, "发送"));
        click(activity, "更多");
        choose("发红包");
        type(activity, "总金额（元）", "0.66");
        click(activity, "发送红包");
        click(activity, "确认发送红包");
        reauth(activity, sender);
        funds(activity);
        // The packet message counts only once it has a server id above 0 and a body of the form
        // [人民币红包:token] 祝你开心, where the token is letters, digits, _ or -.
        waitFor("packet message", () -> { for (JSONObject row : rows(activity)) if (row.optString("body").matches("\\[人民币红包:[A-Za-z0-9_-]+\\] 祝你开心") && row.optLong("id") > 0) return true; return false; });
        tab(other, "聊天");
        // The receiver finds the chat by the sender's display name, read from the sender
        // activity's private api field.
        openRow(other, "name", ((NativeApiClient) field(activity, "api")).user().getString("displayName"));
        waitFor("packet in the other account", () -> { for (JSONObject row : rows(other)) if (row.optString("body").startsWith("[人民币红包:")) return true; return false; });
        for (JSONObject row : rows(other)) if (row.optString("body").startsWith("[人民币红包:")) {
            // openMessage is private, so it is called by reflection for each packet row in the
            // receiver's list before 领取红包 is clicked.
            java.lang.reflect.Method open = NativeFullUIActivity.class.getDeclaredMethod("openMessage", JSONObject.class);
            open.setAccessible(true);
            open.invoke(other, row);
        }
        click(other, "领取红包");
        waitFor("claimed", () -> showing(other, "已领取") && showing(other, "0.66 元"));
        // The receiver never earned anything, so its whole balance is the 0.66 from the packet.
        assertEquals("0.66 元", balance(other));
    }

    /** An operation whose answer never came is retried from 待确认操作 with its id; the server applies it once. */
    @Test public void unknownOperationIsRetriedWithItsId() throws Exception {
        String user = name();
        NativeFullUIActivity activity = registered(user).get();
        NativeApiClient api = field(activity, "api");
        String owner = api.user().getString("id"), requestId = "op-" + UUID.randomUUID();
        JSONObject body = NativeUi.json("action", "checkin", "requestId", requestId);
        boolean[] reached = {false};
        // The check-in goes straight through the client, and the test waits until it completed
        // without error, so the server has applied it once.
        api.post(BUSINESS, body).whenComplete((reply, error) -> reached[0] = error == null);
        waitFor("first attempt reached the server", () -> reached[0]);
        NativeOperationJournal journal = new NativeOperationJournal(activity, "https://chat.example");
        // Recording the same body and requestId afterwards leaves an entry that looks like an
        // operation whose reply never came.
        journal.put(owner, BUSINESS, body);
        section(activity, "待确认操作", "待确认操作");
        click(activity, "操作 checkin");
        waitFor("wheel after retry", () -> showing(activity, "签到成功，获得1次抽奖机会"));
        // After the retry from 待确认操作 succeeds, the journal holds no pending entry for this owner.
        assertEquals(0, journal.pending(owner).length());
        journal.close();
        waitFor("one chance", () -> showing(activity, "剩余机会") && showing(activity, "1"));
    }
}
