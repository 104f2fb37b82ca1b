/*
 * Collects the network name and password that the configuring card hands to the SDK.
 */
package cn.com.broadlink.econtrol.plus.activity.product.configView;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.product.ConfigStepActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;

import java.util.HashMap;
import java.util.Map;

/** The Wi-Fi card: the network's name (the phone's network to start with) and password. */
public class ConfigWifiCardView extends CardViewPage {

    /**
     * Created in code with fixed ids, so the framework can save and restore their text along with
     * the view state.
     */
    private final EditText mSsidView;
    private final EditText mPasswordView;

    public ConfigWifiCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSsidView = new EditText(context);
        mSsidView.setId(R.id.config_ssid);
        mSsidView.setHint(R.string.str_devices_input_wifi_name);
        mPasswordView = new EditText(context);
        mPasswordView.setId(R.id.config_password);
        // Text input with the password variation, so the typed characters are masked.
        mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addView(mSsidView);
        addView(mPasswordView);
    }

    @Override
    public void onIn(ConfigStepActivity activity) {
        // Only an empty field is filled, so a name the user typed survives leaving the card and
        // coming back to it.
        if (TextUtils.isEmpty(mSsidView.getText())) {
            String ssid = BLCommonUtils.getWIFISSID(activity);
            mSsidView.setText(ssid != null ? ssid : "");
        }
    }

    /** Null (and a hint) without a network name: the steps stay on this card. */
    @Override
    public Map<String, Object> onOut() {
        // The name is trimmed and must not be empty; the password is kept exactly as typed and may
        // be empty.
        String ssid = mSsidView.getText().toString().trim();
        if (ssid.isEmpty()) {
            BLCommonUtils.toastShow(getContext(), R.string.str_devices_input_wifi_name);
            return null;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("ssidStr", ssid);
        map.put("ssidPwd", mPasswordView.getText().toString());
        return map;
    }
}
