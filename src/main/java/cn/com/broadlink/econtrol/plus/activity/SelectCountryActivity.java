/*
 * Lets the user pick a country from a grouped, searchable list and returns its name and id to the
 * caller. onCreate shows a progress dialog and starts a short worker thread that posts back to the
 * UI thread. That posted task dismisses the dialog, inflates the list page, fills the list from
 * CountryUtils' grouped list and only then attaches the listeners. Typing in the search box
 * filters the list and shows or hides a clear button, and tapping a country row finishes with
 * RESULT_OK.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.CountryListView;
import cn.com.broadlink.econtrol.plus.view.CountryUtils;
import cn.com.broadlink.econtrol.plus.view.GroupListView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class SelectCountryActivity extends TitleActivity implements TextWatcher, GroupListView.OnItemClickListener {
    private EditText     editText;
    private ImageView    mClearButton;
    private CountryListView listView;
    private BLProgressDialog mBLProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.str_account_signup_select_county);
        setBackWhiteVisible();
        mBLProgressDialog = BLProgressDialog.createDialog(this, R.string.str_querying);
        mBLProgressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // All view work runs inside runOnUiThread because views may only be touched on the
                // UI thread. The content view is set here and not in onCreate, so listView,
                // editText and mClearButton stay null until this task runs.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBLProgressDialog.dismiss();
                        setContentView(R.layout.country_list_page);
                        listView = (CountryListView) findViewById(R.id.clCountry);
                        editText = (EditText) findViewById(R.id.et_put_identify);
                        mClearButton = (ImageView) findViewById(R.id.iv_clear);
                        listView.init(SelectCountryActivity.this, CountryUtils.getGroupedCountryList(SelectCountryActivity.this));
                        // Listeners are attached only after the findViewById calls above, since
                        // setListener dereferences all three views.
                        setListener();
                    }
                });
            }
        }).start();
    }

    private void setListener(){
        listView.setOnItemClickListener(this);
        editText.addTextChangedListener(this);

        mClearButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Clearing the text fires onTextChanged and afterTextChanged, which reruns the
                // search with an empty query and hides this button.
                editText.setText(null);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The query is lowercased before it reaches the list's search, so typing "Ch" searches for
        // "ch".
        this.listView.onSearch(s.toString().toLowerCase());
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The clear button is visible only while the box holds text to clear.
        if (s.length() != 0)
            mClearButton.setVisibility(View.VISIBLE);
        else {
            mClearButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(GroupListView parent, View v, int groupPosition, int childPosition) {
        // A negative childPosition selects no country, and the tap is ignored.
        if (childPosition >= 0) {
            // Index 0 of the returned array goes back as "INTENT_NAME" and index 1 as "INTENT_ID".
            String[] country = this.listView.getCountry(groupPosition, childPosition);
            Intent intent = new Intent();
            intent.putExtra("INTENT_NAME", country[0]);
            intent.putExtra("INTENT_ID", country[1]);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }
}
