/*
 * Null-tolerant string utilities for joining, capitalizing, comparing by text, chunking,
 * extracting a number and padding.
 */
package de.brinobex.common;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringHelper {
    /**
     * Null and empty values are dropped; for example, (", ", "a", null, "", "b") gives "a, b".
     */
    public static String joinIfNotIsNullOrEmpty(String delimiter, String... values) {
        List<String> list = new ArrayList<>();

        for (String str : values) {
            if (str != null && !str.isEmpty()) {
                list.add(str);
            }
        }

        return TextUtils.join(delimiter, list);
    }

    public static String getString(Object obj) {
        if (obj == null) {
            return "";
        }

        return obj.toString();
    }

    public static String capitalize(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        // Only a leading word character is replaced. quoteReplacement stops a "$" or "\" in the
        // first letter from being read as a group reference.
        return value.replaceFirst("^(\\w)", Matcher.quoteReplacement(value.substring(0, 1).toUpperCase(Locale.getDefault())));
    }

    /**
     * null and "" compare equal, because getString maps null to "".
     */
    public static boolean equalsVisually(Object obj1, Object obj2) {
        return getString(obj1).equals(getString(obj2));
    }

    public static List<String> splitFixedLength(String str, int count) {
        List<String> subStrings = new ArrayList<>();

        if (str != null && count > 0) {
            // The last chunk may be shorter; for example, ("abcdefg", 3) gives "abc", "def", "g".
            // A null string or a count of zero or less gives an empty list.
            for (int i = 0; str.length() > i; i += count) {
                int length = i + count;

                if (length > str.length()) {
                    length = str.length();
                }

                subStrings.add(str.substring(i, length));
            }
        }

        return subStrings;
    }

    public static String extractNumber(String str, boolean float_) {
        if (str == null) {
            return null;
        }

        // Only the first match is returned. With float_, dots and commas are kept, so "Preis
        // -12,50 EUR" gives "-12,50". Without it, the same text gives "-12".
        String regex = "-?[\\d.,]+";

        if (!float_) {
            regex = "-?\\d+";
        }

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);

        if (matcher.find()) {
            return matcher.group(0);
        }

        return null;
    }

    public static String padLeft(String str, int length, char chr) {
        // The fill is a zeroed char array with '\0' replaced, so padLeft("7", 3, '0') gives "007".
        // Strings already at or over length come back unchanged.
        return new String(new char[Math.max(0, length - str.length())]).replace('\0', chr) + str;
    }

    public static String padRight(String str, int length, char chr) {
        return str + new String(new char[Math.max(0, length - str.length())]).replace('\0', chr);
    }
}
