package cn.com.broadlink.econtrol.plus.common;

import java.util.regex.Pattern;

/**
 * Input checks for names, codes and accounts.
 */
public final class BLRegexUtils {
    private static final Pattern SPECIAL = Pattern.compile("[`~!@#$%^&*()+=|{}':;,\\[\\].<>/?\\\\\"]");

    private BLRegexUtils() {
    }

    public static boolean isEmail(String text) {
        return BLCommonUtils.isEmail(text);
    }

    /** Whether the text holds a punctuation or symbol character that names and codes may not use. */
    public static boolean isSpecialChar(String text) {
        return text != null && SPECIAL.matcher(text).find();
    }

    /** Whether the text holds an emoji or another character outside the basic plane. */
    public static boolean isEmoji(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            int type = Character.getType(cp);
            if (cp > 0xFFFF || type == Character.OTHER_SYMBOL || type == Character.SURROGATE) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }
}
