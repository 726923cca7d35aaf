package com.belvorix.base.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StringUtils {

    /**
     * Null, "" and "null" are empty. "null" counts because callers store values built with
     * value + "", which turns a missing value into that text.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0 || "null".equals(s);
    }

    /** The items with the separator between them: [5, 7, 9] and "," give "5,7,9". */
    public static String join(List<String> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items.get(i));
        }
        return sb.toString();
    }

    private static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    /** A message's full date and time, e.g. "2023-11-15 07:13". */
    public static String getFormatMessageTime(long millis, Context context) {
        return format("yyyy-MM-dd HH:mm", millis);
    }

    /**
     * Chat-list style: "今天 07:13" today, "昨天 07:13" yesterday, "11-15 07:13" earlier this year,
     * "2022-11-15 07:13" before that.
     */
    public static String getFormatChatTime(long millis, Context context) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
            return format("yyyy-MM-dd HH:mm", millis);
        }
        int days = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);
        if (days == 0) {
            return "今天 " + format("HH:mm", millis);
        } else if (days == 1) {
            return "昨天 " + format("HH:mm", millis);
        }
        return format("MM-dd HH:mm", millis);
    }

    /** An activity's start or end day, e.g. "2023.11.15". */
    public static String getFormatAdTime(long millis, Context context) {
        return format("yyyy.MM.dd", millis);
    }
}
