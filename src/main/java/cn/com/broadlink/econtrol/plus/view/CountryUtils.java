/*
 * Reads the country list from the provider and groups the entries by the upper-cased first letter
 * of each name. A TreeMap sorts the letters, and the result is copied into a LinkedHashMap so the
 * order survives behind the HashMap return type.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.mvp.data.CountryInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.CountryContentProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * The countries of the address data ({@link CountryContentProvider}) grouped by the upper-case
 * first letter of their name, the letters in order; each entry is {name, code}.
 */
public final class CountryUtils {

    private CountryUtils() {
    }

    public static HashMap<Character, ArrayList<String[]>> getGroupedCountryList(Context context) {
        // The TreeMap orders keys by char value, so groups come out alphabetically, e.g. 'A'
        // before 'B'.
        TreeMap<Character, ArrayList<String[]>> sorted = new TreeMap<>();
        List<CountryInfo> countries = CountryContentProvider.getInstance(context).queryCountrylist();
        for (CountryInfo info : countries) {
            // Entries with a null or empty name are dropped, since they have no first letter to
            // group by.
            if (TextUtils.isEmpty(info.getCountry())) {
                continue;
            }
            // For example, "france" and "France" both go into group 'F'; inside a group, entries
            // keep the order of the query.
            Character letter = Character.toUpperCase(info.getCountry().charAt(0));
            ArrayList<String[]> list = sorted.get(letter);
            if (list == null) {
                list = new ArrayList<>();
                sorted.put(letter, list);
            }
            list.add(new String[]{info.getCountry(), info.getCode()});
        }
        // The copy keeps the sorted iteration order, which a plain HashMap would not guarantee.
        return new LinkedHashMap<>(sorted);
    }
}
