package cn.com.broadlink.econtrol.plus.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Countries grouped by their first letter (header rows carry the letter), searchable by name.
 * Each entry is a String[] with the name at [0] and the id at [1].
 */
public class CountryListView extends GroupListView {

    private HashMap<Character, ArrayList<String[]>> mData = new HashMap<>();
    /** The groups shown (after a search): each a letter and its entries. */
    private final List<Character> mGroups = new ArrayList<>();
    private final List<List<String[]>> mChildren = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private boolean mShowCode;

    public CountryListView(Context context) {
        super(context);
    }

    public CountryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(Activity activity, HashMap<Character, ArrayList<String[]>> data) {
        init(activity, false, data);
    }

    /** As init(activity, data); with showCode each row shows the entry's [1] after its name. */
    public void init(Activity activity, boolean showCode, HashMap<Character, ArrayList<String[]>> data) {
        mShowCode = showCode;
        mData = data != null ? data : new HashMap<Character, ArrayList<String[]>>();
        mAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        setAdapter(mAdapter);
        onSearch("");
    }

    /** Shows the entries whose lowercased name contains the text (all of them for ""). */
    public void onSearch(String text) {
        mGroups.clear();
        mChildren.clear();
        for (Map.Entry<Character, ArrayList<String[]>> entry : mData.entrySet()) {
            List<String[]> children = new ArrayList<>();
            for (String[] item : entry.getValue()) {
                if (text == null || item[0].toLowerCase().contains(text)) {
                    children.add(item);
                }
            }
            if (!children.isEmpty()) {
                mGroups.add(entry.getKey());
                mChildren.add(children);
            }
        }
        List<String> rows = new ArrayList<>();
        List<int[]> positions = new ArrayList<>();
        for (int g = 0; g < mGroups.size(); g++) {
            rows.add(String.valueOf(mGroups.get(g)));
            positions.add(new int[]{g, -1});
            for (int c = 0; c < mChildren.get(g).size(); c++) {
                String[] item = mChildren.get(g).get(c);
                rows.add(mShowCode ? item[0] + " " + item[1] : item[0]);
                positions.add(new int[]{g, c});
            }
        }
        mRowPositions = positions.toArray(new int[0][]);
        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter.addAll(rows);
        }
    }

    public String[] getCountry(int groupPosition, int childPosition) {
        return mChildren.get(groupPosition).get(childPosition);
    }
}
