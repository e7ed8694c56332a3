/*
 * Runs the password tool's main method through Console.out, which returns its output as text, and
 * checks three outcomes. With only a mode given, it prints the usage line. With empty text, either
 * mode prints "2" and an empty line. With non-empty text, it must throw ArithmeticException.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.internal;

import org.junit.Test;
import testsupport.Console;

import static org.junit.Assert.*;

/** J31: the password tool. Its KEY is blank on purpose, so only empty text goes through. */
public class WSPasswordUtilTest {
    @Test
    public void j31_mainPrintsUsageOrTheScrambledTextAndFailsOnNonEmptyText() throws Exception {
        assertEquals("1\nUsage: WSPasswordUtil <[encode|decode]> <password>",
                Console.out(() -> WSPasswordUtil.main(new String[]{"encode"})));
        assertEquals("2\n\n", Console.out(() -> WSPasswordUtil.main(new String[]{"encode", ""})));
        assertEquals("2\n\n", Console.out(() -> WSPasswordUtil.main(new String[]{"decode", ""})));
        try {
            WSPasswordUtil.main(new String[]{"encode", "secret"});
            fail("a blank key cannot scramble text");
        } catch (ArithmeticException expected) {
        }
    }
}
