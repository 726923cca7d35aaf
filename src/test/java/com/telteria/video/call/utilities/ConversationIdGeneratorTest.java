/*
 * Checks ConversationIdGenerator's id layout, eight leading characters from the time value
 * followed by a base-64 suffix, and how CallStatus parses signaling words.
 */
package com.telteria.video.call.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telteria.video.call.CallStatus;

import java.math.BigInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversationIdGeneratorTest {
    /**
     * The characters run in ascending character code order, so comparing ids as strings matches
     * comparing their digit values.
     */
    private static final String ALPHABET = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    /**
     * Ids sort by time; a repeated time counts the random suffix up by one in base 64.
     */
    @Test
    public void idsSortByTimeAndRepeatsCountUp() {
        String first = ConversationIdGenerator.genConversationId(65);
        // 65 is 1 * 64 + 1, so the eight time digits are six zeros then two ones: "------00".
        assertEquals("------00", first.substring(0, 8));
        // 64 * 64 gives "-----0--", which sorts after "------00" at the sixth character.
        assertTrue(first.compareTo(ConversationIdGenerator.genConversationId(64 * 64)) < 0);

        String a = ConversationIdGenerator.genConversationId(1000);
        String b = ConversationIdGenerator.genConversationId(1000);
        assertEquals(a.substring(0, 8), b.substring(0, 8));
        assertEquals(suffix(a).add(BigInteger.ONE), suffix(b));
    }

    @Test
    public void callStatusFromSignalingText() {
        assertEquals(CallStatus.ACCEPTED, CallStatus.fromString("accept"));
        assertEquals(CallStatus.REJECTED, CallStatus.fromString("reject"));
        assertEquals(CallStatus.BUSY, CallStatus.fromString("busy"));
        assertEquals(CallStatus.TIMEOUT, CallStatus.fromString("timeout"));
        // The AssertionError is not an IllegalArgumentException, so it escapes the catch if
        // fromString accepts an unknown word.
        try {
            CallStatus.fromString("accepted");
            throw new AssertionError("unknown text accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Reads the characters after the time part as base-64 digits using ALPHABET, most significant
     * first.
     */
    private static BigInteger suffix(String id) {
        BigInteger value = BigInteger.ZERO;
        for (char c : id.substring(8).toCharArray()) {
            value = value.multiply(BigInteger.valueOf(64)).add(BigInteger.valueOf(ALPHABET.indexOf(c)));
        }
        return value;
    }
}
