/*
 * Runs a step-by-step guide from a serializable list of pages. onCreate builds four views once,
 * and showPage refills them from the page at mPage. A click on the next view goes to onNext, which
 * moves forward one page at a time. On the last page, onNext may open the Wi-Fi settings, then
 * finishes with that page's result code. mPage is the state that showPage and onNext share.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.activity.TitleActivity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A guide of pages (INTENT_VALUE, a PageConfig) shown one after another: each page's title, device
 * type, picture and text, and its next button. The last page's next command 2 opens the system's
 * Wi-Fi settings (to join the device's hotspot); the last page then ends with its result code.
 */
public class ConfigInfosActivity extends TitleActivity {

    /** The next command that opens the Wi-Fi settings. */
    public static final int CMD_WIFI_SET = 2;

    /**
     * Serializable, so the whole guide travels in one intent extra. The order of the list is the
     * order of the pages.
     */
    public static class PageConfig implements Serializable {
        private ArrayList<Param> paramArrayList = new ArrayList<Param>();

        public ArrayList<Param> getParamArrayList() {
            return paramArrayList;
        }

        /**
         * One page of the guide. An imgID of 0 means no picture. nextCmd and resultCode are read
         * only from the last page.
         */
        public static class Param implements Serializable {
            private String title;
            private String typeStr;
            private String infoStr;
            private String nextStr;
            private int    imgID;
            private int    nextCmd;
            private int    resultCode;

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getTypeStr() {
                return typeStr;
            }

            public void setTypeStr(String typeStr) {
                this.typeStr = typeStr;
            }

            public String getInfoStr() {
                return infoStr;
            }

            public void setInfoStr(String infoStr) {
                this.infoStr = infoStr;
            }

            public String getNextStr() {
                return nextStr;
            }

            public void setNextStr(String nextStr) {
                this.nextStr = nextStr;
            }

            public int getImgID() {
                return imgID;
            }

            public void setImgID(int imgID) {
                this.imgID = imgID;
            }

            public int getNextCmd() {
                return nextCmd;
            }

            public void setNextCmd(int nextCmd) {
                this.nextCmd = nextCmd;
            }

            public int getResultCode() {
                return resultCode;
            }

            public void setResultCode(int resultCode) {
                this.resultCode = resultCode;
            }
        }
    }

    private PageConfig mConfig;
    /**
     * Index of the page on show. showPage sets it before its bounds check.
     */
    private int        mPage;
    private TextView   mTypeView;
    private ImageView  mImgView;
    private TextView   mInfoView;
    private TextView   mNextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        mConfig = (PageConfig) getIntent().getSerializableExtra("INTENT_VALUE");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mTypeView = new TextView(this);
        mImgView = new ImageView(this);
        mInfoView = new TextView(this);
        mNextView = new TextView(this);
        layout.addView(mTypeView);
        layout.addView(mImgView);
        layout.addView(mInfoView);
        layout.addView(mNextView);
        setContentView(layout);
        mNextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNext();
            }
        });
        showPage(0);
    }

    private void showPage(int page) {
        mPage = page;
        // With no config, or an index past the end, the views keep their current content. With an
        // empty list the screen stays blank.
        if (mConfig == null || page >= mConfig.getParamArrayList().size()) {
            return;
        }
        PageConfig.Param param = mConfig.getParamArrayList().get(page);
        setTitle(param.getTitle());
        mTypeView.setText(param.getTypeStr());
        // An image id of 0 is treated as no picture: no resource is loaded, and the view is
        // hidden.
        if (param.getImgID() != 0) {
            mImgView.setImageResource(param.getImgID());
        }
        mImgView.setVisibility(param.getImgID() != 0 ? View.VISIBLE : View.GONE);
        mInfoView.setText(param.getInfoStr());
        mNextView.setText(param.getNextStr());
    }

    private void onNext() {
        if (mConfig == null) {
            return;
        }
        // Pages before the last only advance. With three pages, clicks go from 0 to 1 to 2, and
        // only a click on page 2 reaches the code below.
        if (mPage < mConfig.getParamArrayList().size() - 1) {
            showPage(mPage + 1);
            return;
        }
        PageConfig.Param param = mConfig.getParamArrayList().get(mPage);
        // Command 2 opens the Wi-Fi settings as a separate screen, and this one still finishes.
        // Leaving the settings therefore returns past the guide to the screen below it.
        if (param.getNextCmd() == CMD_WIFI_SET) {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }
        // The result code comes from the last page's data, so each guide sets what its caller
        // receives. No data intent is attached.
        setResult(param.getResultCode());
        finish();
    }
}
