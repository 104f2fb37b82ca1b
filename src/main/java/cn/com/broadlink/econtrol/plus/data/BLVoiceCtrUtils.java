package cn.com.broadlink.econtrol.plus.data;

import android.content.Context;
import android.content.res.Resources;

import cn.com.broadlink.econtrol.plus.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads voice-control words out of recognised text (already lower-cased by the caller). The word
 * lists are string arrays: the app's ary_cat_all_* and ary_dev_* lists and this class's
 * data_voice_* lists.
 */
public class BLVoiceCtrUtils {

    /** Switch everything on (ary_cat_all_opens). */
    public static final int ACTION_ALL_ON = 0;
    /** Switch everything off (ary_cat_all_closes). */
    public static final int ACTION_ALL_OFF = 1;
    /** Switch the named devices on. */
    public static final int ACTION_ON = 2;
    /** Switch the named devices off. */
    public static final int ACTION_OFF = 3;
    /** No switch word. */
    public static final int ACTION_NONE = -1;

    /** Air-conditioner modes (BLIrdaConState.mode), the indexes of data_voice_ac_modes. */
    public static final int AC_MODE_AUTO = 0;
    public static final int AC_MODE_HEAT = 1;
    public static final int AC_MODE_DRY = 2;
    public static final int AC_MODE_FAN = 3;
    public static final int AC_MODE_COOL = 4;

    private static final Pattern NUMBER = Pattern.compile("\\d+");

    private static BLVoiceCtrUtils sInstance;

    private final String[] mAllOpens;
    private final String[] mAllCloses;
    private final String[] mOpens;
    private final String[] mCloses;
    private final String[] mDevKeys;
    private final String[] mDevKeyValues;
    private final String[] mAcModes;
    private final String[] mTempAdd;
    private final String[] mTempSub;
    private final String[] mAutoHeat;
    private final String[] mAutoCool;

    private BLVoiceCtrUtils(Context context) {
        Resources res = context.getResources();
        mAllOpens = res.getStringArray(R.array.ary_cat_all_opens);
        mAllCloses = res.getStringArray(R.array.ary_cat_all_closes);
        mDevKeys = res.getStringArray(R.array.ary_dev_keys);
        mDevKeyValues = res.getStringArray(R.array.ary_dev_key_vals);
        mOpens = res.getStringArray(R.array.data_voice_opens);
        mCloses = res.getStringArray(R.array.data_voice_closes);
        mAcModes = res.getStringArray(R.array.data_voice_ac_modes);
        mTempAdd = res.getStringArray(R.array.data_voice_temp_add);
        mTempSub = res.getStringArray(R.array.data_voice_temp_sub);
        mAutoHeat = res.getStringArray(R.array.data_voice_auto_heat);
        mAutoCool = res.getStringArray(R.array.data_voice_auto_cool);
    }

    /** The word lists are read once, from the application's resources. */
    public static synchronized BLVoiceCtrUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BLVoiceCtrUtils(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    /** The spoken device words (ary_dev_keys). */
    public String[] getDevKeys() {
        return mDevKeys;
    }

    /** The module-name words, index for index with getDevKeys (ary_dev_key_vals). */
    public String[] getDevKeyValues() {
        return mDevKeyValues;
    }

    /**
     * ACTION_ALL_ON / ACTION_ALL_OFF for an "everything" word, else ACTION_OFF / ACTION_ON for a
     * switch word (off is checked first), else ACTION_NONE.
     */
    public int checkOutAction(String cmd) {
        if (containsAny(cmd, mAllCloses)) {
            return ACTION_ALL_OFF;
        }
        if (containsAny(cmd, mAllOpens)) {
            return ACTION_ALL_ON;
        }
        if (containsAny(cmd, mCloses)) {
            return ACTION_OFF;
        }
        if (containsAny(cmd, mOpens)) {
            return ACTION_ON;
        }
        return ACTION_NONE;
    }

    /**
     * The first number of one or two digits in the text, or -1: a target temperature, or with a
     * "warmer"/"cooler" word the step the caller adds to or takes from the stored one.
     */
    public int checkOutAcTemp(String cmd) {
        if (cmd == null) {
            return -1;
        }
        Matcher matcher = NUMBER.matcher(cmd);
        while (matcher.find()) {
            String digits = matcher.group();
            if (digits.length() <= 2) {
                return Integer.parseInt(digits);
            }
        }
        return -1;
    }

    /** The AC_MODE_* named in the text, or -1. */
    public int checkOutAcMode(String cmd) {
        for (int mode = 0; mode < mAcModes.length; mode++) {
            if (containsAny(cmd, mAcModes[mode].split(","))) {
                return mode;
            }
        }
        return -1;
    }

    /** True for a "warmer" request. */
    public boolean checkOutAcTempIsAdd(String cmd) {
        return containsAny(cmd, mTempAdd);
    }

    /** True for a "cooler" request. */
    public boolean checkOutAcTempIsSub(String cmd) {
        return containsAny(cmd, mTempSub);
    }

    /** True for "I am cold" (heat at 25 degrees). */
    public boolean checkOutAcIsAutoHeatMode(String cmd) {
        return containsAny(cmd, mAutoHeat);
    }

    /** True for "I am hot" (cool at 28 degrees). */
    public boolean checkOutAcIsAutoCoolMode(String cmd) {
        return containsAny(cmd, mAutoCool);
    }

    private static boolean containsAny(String cmd, String[] words) {
        if (cmd == null || words == null) {
            return false;
        }
        for (String word : words) {
            String trimmed = word.trim();
            if (!trimmed.isEmpty() && cmd.contains(trimmed)) {
                return true;
            }
        }
        return false;
    }
}
