package app.garnotro.nativeclient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on, without the phone. */
public class RulesTest {
    @Test public void accountNames() {
        assertTrue(NativeAccountInput.username("alice_01"));
        assertTrue(NativeAccountInput.username("Bob"));
        assertFalse(NativeAccountInput.username("ab"));
        assertFalse(NativeAccountInput.username("1alice"));
        assertFalse(NativeAccountInput.username("alice-01"));
        assertFalse(NativeAccountInput.username("a" + "b".repeat(32)));
        assertFalse(NativeAccountInput.username(null));
    }
}
