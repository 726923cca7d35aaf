/*
 * Encodes now as 8 base-64 digits, most significant first, followed by 12 suffix digits. The
 * alphabet is in ascending ASCII order, so ids of equal length sort as strings by timestamp.
 */
package com.telteria.video.call.utilities;

import java.util.Random;

/**
 * Generate an conversationId: 8 characters of timestamp followed by 12 random characters.
**/
public class ConversationIdGenerator {

    private static final String ALPHABET = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private static final Random random = new Random();

    private static long lastNow = 0;
    private static final int[] randomSuffix = new int[12];

    public synchronized static String genConversationId(long now) {


        boolean duplicateTime = (now == lastNow);
        lastNow = now;
        final char timeStampChars[] = new char[8];
        StringBuilder id = new StringBuilder(20);

        // 前 8 位的时间
        for (int i=7; i >= 0; i--) {
            timeStampChars[i] = ALPHABET.charAt((int)(now % 64));
            now = now / 64;
        }
        // This holds only for now below 64^8 (2^48), and is checked only when assertions are
        // enabled; otherwise the higher digits are dropped.
        assert (now == 0);
        id.append(timeStampChars);

        // 后面12位是随机
        if (duplicateTime) {
            incrementSuffix();
        } else {
            for (int i = 0; i < 12; i++) {
                randomSuffix[i] = random.nextInt(64);
            }
        }

        for (int i = 0; i < 12; i++) {
            id.append(ALPHABET.charAt(randomSuffix[i]));
        }

        assert (id.length() == 20);
        return id.toString();
    }

    private static void incrementSuffix() {
        for (int i = 11; i >= 0; i--) {
            if (randomSuffix[i] != 63) {
                randomSuffix[i]++;
                break;
            }
            randomSuffix[i] = 0;
        }
    }

}
