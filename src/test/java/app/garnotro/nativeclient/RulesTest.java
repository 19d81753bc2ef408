/*
 * Checks NativeBusinessPolicy and NativeAccountInput as plain JUnit tests with no activity. These
 * cover amount parsing and formatting, identity number checks against a fixed current time, payout
 * account fields, and username rules. Every rejection is read through refused, which returns the
 * IllegalArgumentException message so each assertion can pin the exact text shown to users.
 */
package app.garnotro.nativeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;

/** The rules the jobs rest on, without the phone. */
public class RulesTest {
    /**
     * Returns the message of the IllegalArgumentException the check throws. It fails with
     * "accepted" if nothing is thrown, and any other exception type propagates and fails the test.
     */
    private static String refused(Runnable check) {
        try { check.run(); } catch (IllegalArgumentException error) { return error.getMessage(); }
        throw new AssertionError("accepted");
    }

    @Test public void amounts() {
        // Surrounding spaces are trimmed, and the result is in cents: "12" becomes 1200 and "0.5"
        // becomes 50.
        assertEquals(1234, NativeBusinessPolicy.cents(" 12.34 "));
        assertEquals(1200, NativeBusinessPolicy.cents("12"));
        assertEquals(50, NativeBusinessPolicy.cents("0.5"));
        // More than two decimals, a minus sign and exponent notation all fail with the same format
        // message.
        assertEquals("金额最多两位小数", refused(() -> NativeBusinessPolicy.cents("1.234")));
        assertEquals("金额最多两位小数", refused(() -> NativeBusinessPolicy.cents("-1")));
        assertEquals("金额最多两位小数", refused(() -> NativeBusinessPolicy.cents("1e3")));
        // Zero and 10000000.01 parse as numbers but are refused with the separate validity
        // message.
        assertEquals("请填写有效金额", refused(() -> NativeBusinessPolicy.cents("0.00")));
        assertEquals("请填写有效金额", refused(() -> NativeBusinessPolicy.cents("10000000.01")));
        assertEquals("12.34 元", NativeBusinessPolicy.money(1234));
    }

    @Test public void identityNumbers() {
        // Now is fixed at the start of a day in the Asia/Shanghai zone, so the date checks do not
        // depend on the machine clock.
        long now = LocalDate.of(2026, 12, 16).atStartOfDay(ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli();
        // A lowercase final x is accepted and returned in upper case.
        assertEquals("11010519491231002X", NativeBusinessPolicy.document("11010519491231002x", now));
        // The same number with a different final character fails the check-digit test, and a
        // 16-character number fails the length check.
        assertEquals("身份证号码校验位不正确，请检查", refused(() -> NativeBusinessPolicy.document("110105194912310021", now)));
        assertEquals("身份证号码应为18位，末位可以是X", refused(() -> NativeBusinessPolicy.document("1101051949123100", now)));
        // An impossible day of the month, and a birth date after the fixed now, both fail with the
        // date message.
        assertEquals("身份证号码中的出生日期不正确，请检查", refused(() -> NativeBusinessPolicy.document("110105194902300023", now)));
        assertEquals("身份证号码中的出生日期不正确，请检查", refused(() -> NativeBusinessPolicy.document("110105202712310029", now)));
    }

    @Test public void collectionMethods() {
        NativeBusinessPolicy.collection("bank", "张三", "6222020200012345678", "工商银行", "北京分行", "13800138000", false);
        // With the last argument true, an 12-digit card, a name with Latin letters and a hyphen,
        // and empty branch and phone fields are all accepted.
        NativeBusinessPolicy.collection("bank", "Anna-Lee", "622202020001", "工商银行", "", "", true);
        assertEquals("银行卡号须为12至24位数字", refused(() -> NativeBusinessPolicy.collection("bank", "张三", "62220202", "工商银行", "北京分行", "13800138000", false)));
        // Only the phone's second digit differs from the accepted one, yet it is refused. A name
        // containing a digit is refused too.
        assertEquals("请填写正确的银行预留手机号", refused(() -> NativeBusinessPolicy.collection("bank", "张三", "6222020200012345678", "工商银行", "北京分行", "12800138000", false)));
        assertEquals("请填写收款人姓名", refused(() -> NativeBusinessPolicy.collection("bank", "张三3", "6222020200012345678", "工商银行", "北京分行", "13800138000", false)));
        NativeBusinessPolicy.collection("alipay", "张三", "zhang.san@example.com", "", "", "", true);
        NativeBusinessPolicy.collection("alipay", "张三", "13800138000", "", "", "", true);
        assertEquals("支付宝账号须为本人手机号或邮箱，最多64个字符", refused(() -> NativeBusinessPolicy.collection("alipay", "张三", "zhangsan", "", "", "", true)));
        NativeBusinessPolicy.collection("wechat", "张三", "zhang_san88", "", "", "", true);
        NativeBusinessPolicy.collection("wechat", "张三", "13800138000", "", "", "", true);
        assertEquals("请填写本人微信号或绑定手机号", refused(() -> NativeBusinessPolicy.collection("wechat", "张三", "8zhang", "", "", "", true)));
        // A method key outside the three tested here is refused, and status maps "pending" to its
        // display label.
        assertEquals("不支持的收款方式", refused(() -> NativeBusinessPolicy.collection("paypal", "张三", "x", "", "", "", true)));
        assertEquals("处理中", NativeBusinessPolicy.status("pending"));
    }

    @Test public void accountNames() {
        assertTrue(NativeAccountInput.username("alice_01"));
        assertTrue(NativeAccountInput.username("Bob"));
        // Usernames need at least three characters, must not start with a digit, must not contain
        // a hyphen, and must not be 33 characters long. null is rejected rather than throwing.
        assertFalse(NativeAccountInput.username("ab"));
        assertFalse(NativeAccountInput.username("1alice"));
        assertFalse(NativeAccountInput.username("alice-01"));
        assertFalse(NativeAccountInput.username("a" + "b".repeat(32)));
        assertFalse(NativeAccountInput.username(null));
    }
}
