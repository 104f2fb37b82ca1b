package cn.com.broadlink.econtrol.plus.activity.product.configView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.activity.product.ConfigStepActivity;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import java.util.ArrayList;
import java.util.Map;

/**
 * One card of the configuration steps (CardViewLayout). ConfigStepActivity calls onIn when the card
 * is shown, with what that card needs, and onOut when it is left. This card shows the product's
 * model and reset text; the Wi-Fi card and the configuring card are its subclasses.
 */
public class CardViewPage extends LinearLayout {

    protected final TextView mTextView;

    public CardViewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTextView = new TextView(context);
        addView(mTextView);
    }

    /** The product card. */
    public void onIn(ConfigStepActivity activity, ProductInfoResult.ProductDninfo product) {
        if (product != null) {
            mTextView.setText(product.getModel() + "\n" + (product.getResettext() != null ? product.getResettext() : ""));
        }
    }

    /** The Wi-Fi card. */
    public void onIn(ConfigStepActivity activity) {
    }

    /** The QR card. */
    public void onIn(ConfigStepActivity activity, ProductInfoResult.ProductDninfo product, BLRoomInfo room,
                     String ssid, String password) {
        onIn(activity, product);
    }

    /** The configuring card. */
    public void onIn(ConfigStepActivity activity, ProductInfoResult.ProductDninfo product, BLRoomInfo room,
                     String ssid, String password, int configType, int productType, ArrayList<BLDNADevice> cacheList) {
    }

    /** Leaves the card; the Wi-Fi card answers the network's name and password (ssidStr, ssidPwd). */
    public Map<String, Object> onOut() {
        return null;
    }
}
