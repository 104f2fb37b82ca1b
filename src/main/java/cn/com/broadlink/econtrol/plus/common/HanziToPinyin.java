package cn.com.broadlink.econtrol.plus.common;

import android.icu.text.Transliterator;

/**
 * Writes Chinese text in pinyin (plain letters), through the platform's ICU transliterator.
 */
public final class HanziToPinyin {
    private static HanziToPinyin sInstance;

    private Transliterator mTransliterator;

    private HanziToPinyin() {
        try {
            mTransliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
        } catch (RuntimeException e) {
            mTransliterator = null;
        }
    }

    public static synchronized HanziToPinyin getInstance() {
        if (sInstance == null) {
            sInstance = new HanziToPinyin();
        }
        return sInstance;
    }

    /** The pinyin of the text, without spaces; the text itself when no transliterator is present. */
    public String pinyin(String text) {
        if (text == null || mTransliterator == null) {
            return text;
        }
        return mTransliterator.transliterate(text).replace(" ", "");
    }
}
