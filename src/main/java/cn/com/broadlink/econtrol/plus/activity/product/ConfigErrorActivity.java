/*
 * Shows the failure screen after a device configuration attempt and offers to contact help, retry,
 * or switch to another setup path. The intent supplies the product, room, configuration type and
 * product type. initView picks the title and texts by configuration type, and shows the "next"
 * button only when the product's profile marks certain Wi-Fi config bits. Each click handler
 * branches on the same configuration type: it either returns RESULT_OK with a type for the caller
 * to retry, starts another setup screen, or opens a three-page AP guide for result. A RESULT_OK
 * from that guide is passed back up as CONFIG_AP. Cancel and the back key both return
 * BACK_RESULTCODE.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class ConfigErrorActivity extends TitleActivity {
	
	/**
	 * CONFIG_CO is the default configuration type when the intent has none. CONFIG_AP selects the
	 * AP-specific texts and actions.
	 */
	public static final int CONFIG_CO = 11; //co
	public static final int CONFIG_AP = 12; //ap
	/**
	 * Sent as "INTENT_CONFIG_FLAG" to ConfigStepActivity and compared against mProductType when
	 * retrying in AP mode.
	 */
	public static final int CONFIG_FLAG = 3;
	
    private TextView mContactInfo;
    private TextView mFailTryAgain;
    private TextView mFailNext;
    private TextView mFailTitle;
    private TextView mFailInfo;

    /**
     * When null, the title is left unchanged and the contact, retry and next clicks do nothing.
     */
    public ProductInfoResult.ProductDninfo productinfo;
    private BLRoomInfo              mRoomInfo;
    /**
     * The code handles the values 11, 12, 14 and 15. Any other value falls into the default
     * branches of initView and the click handlers.
     */
    private int configType;
    private int mConfigFlag;
    /**
     * Read from "INTENT_ACTION" with CONFIG_CO (11) as the default, checked against CONFIG_FLAG
     * (3), and forwarded unchanged to the AP guide.
     */
    private int mProductType;
    
    /**
     * RESULT_OK is -1, so a result of 1 lets the caller tell cancel apart from a retry request.
     * REQUEST_TOAP shares the value 1 but is a request code.
     */
    public static final int BACK_RESULTCODE = 1 ;
    public static final int REQUEST_TOAP = 1 ;
    private static final int REQUEST_ORTHER = 2 ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_config_layout_error);
        initData();
        findView();
        initView();
        setListener();
    }
    private void initData() {
        productinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        configType = getIntent().getIntExtra("INTENT_CONFIG_TYPE",CONFIG_CO);
        mProductType = getIntent().getIntExtra("INTENT_ACTION",CONFIG_CO);
        mConfigFlag = getIntent().getIntExtra("INTENT_CONFIG_FLAG",0);
    }

    private void findView() {
        mContactInfo = (TextView) findViewById(R.id.contact_info);
        mFailTryAgain = (TextView) findViewById(R.id.fail_try_again);
        mFailNext = (TextView) findViewById(R.id.fail_next);
        mFailInfo = (TextView) findViewById(R.id.fail_info);
        mFailTitle = (TextView) findViewById(R.id.fail_title);
    }

    private void initView() {
        if (productinfo != null) {
            String title = "";
            // An AP failure gets a fixed "try Wi-Fi" title. Every other type gets "add" followed
            // by the product model.
            if(configType == CONFIG_AP){
                title = getString(R.string.str_devices_device_config_fail_orther_try_wifi);
                mContactInfo.setText(getString(R.string.str_devices_device_config_contact));
            }else{
            	title = getResources().getString(R.string.str_common_add)+" "+productinfo.getModel();
                mContactInfo.setText(getString(R.string.str_other_failure));
            }
            setTitle(title);
        }
        // INVISIBLE rather than GONE keeps the button's layout space when it is hidden.
        if(isNeedShowAp()){
            mFailNext.setVisibility(View.VISIBLE);
        }else{
            mFailNext.setVisibility(View.INVISIBLE);
        }
        
        // This block runs after the isNeedShowAp check, so types 14 and 15 always hide "next" and
        // replace the contact text, whatever the profile says.
        if (configType == 14) {
            mContactInfo.setText(getString(R.string.str_devices_device_config_contact));
            mFailInfo.setText(getString(R.string.str_config_ethrent_fail));
            mFailNext.setVisibility(View.INVISIBLE);
        } else if(configType == 15){
            mContactInfo.setText(getString(R.string.str_devices_device_config_contact));
            mFailInfo.setText(getString(R.string.str_config_subdev_fail));
            mFailNext.setVisibility(View.INVISIBLE);
        }else{
            mFailInfo.setText(getString(R.string.str_devices_device_config_fail));
        }
    }
    
    /**
     * 设置点击事件
     */
    private void setListener() {
        mContactInfo.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (productinfo != null) {
                    // AP, 14 and 15 open the contact-service screen. Other types load the
                    // product's config-failed URL, passed through dnaKitIconUrl, in a Cordova web
                    // page.
                    if (configType == CONFIG_AP
                            || configType == 15
                            || configType == 14) {
                        Intent it = new Intent();// 进入在线联系界面
                        it.setClass(ConfigErrorActivity.this, ContactServiceActivity.class);
                        startActivity(it);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_URL", BLCommonUtils.dnaKitIconUrl(productinfo.getCfgfailedurl()));
                        intent.setClass(ConfigErrorActivity.this, BaseCordovaActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
        
        mFailTryAgain.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                if (productinfo != null) {
                    if (configType == CONFIG_AP) {
                        // When the product type equals CONFIG_FLAG, ConfigStepActivity is started
                        // directly with only the flag extra. Otherwise the three-page AP guide is
                        // shown.
                        if(mProductType == CONFIG_FLAG){
                            Intent intent = new Intent();
                            intent.putExtra("INTENT_CONFIG_FLAG", CONFIG_FLAG);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setClass(ConfigErrorActivity.this, ConfigStepActivity.class);
                            startActivity(intent);
                        }else{
                            intoApPage();
                        }
                    } else if(configType == 14
                            || configType == 15){
                        back();
                    }else {
                        // For the remaining types the caller gets RESULT_OK with the same
                        // configuration type under "INTENT_VALUE", so it can retry in that mode.
                        Intent it = new Intent();
                        it.putExtra("INTENT_VALUE", configType);
                        setResult(RESULT_OK, it);
                        finish();
                    }
                }
            }
        });
        
        mFailNext.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (productinfo != null) {
                    // CONFIG_CO moves on to the AP guide. CONFIG_AP moves on to ConfigStepActivity
                    // with room, product and flag. Any other type does nothing.
                    if (configType == CONFIG_CO) {
                        intoApPage();
                    } else if (configType == CONFIG_AP) {
                        Intent it = new Intent();
                        it.putExtra("INTENT_ROOM", mRoomInfo);
                        it.putExtra("INTENT_OBJECT", productinfo);
                        it.putExtra("INTENT_CONFIG_FLAG", CONFIG_FLAG);
                        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        it.setClass(ConfigErrorActivity.this, ConfigStepActivity.class);
                        startActivity(it);
                    } 
                }
            }
        });
        
        setLeftButtonOnClickListener(getString(R.string.str_common_cancel), -1, null, new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                // Cancel and the back key return the same result, so the caller handles both
                // alike.
                setResult(BACK_RESULTCODE,intent);
                finish();
            }
        });
    }
    
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        setResult(BACK_RESULTCODE,intent);
        finish();
    }
    
    private boolean isNeedShowAp(){
        if (productinfo == null) {
            return false;
        }
        // With no profile for the product's pid, "next" stays hidden.
        BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(productinfo.getPid());
        if (profileInfo!=null) {
            // A zero type is replaced by 2 on the returned profile object before the bits are
            // tested, so a profile without a type shows "next".
            if(profileInfo.getWificonfigtype()==0){
                profileInfo.setWificonfigtype(2);
            }
            // Bit 1 and bit 7 are tested separately. Types 2 (0b10) and 128 (0x80) each return
            // true, while 1 and 4 return false.
            boolean isRf = ((profileInfo.getWificonfigtype()>>1)&0x01) ==1 ;
            boolean isSuperSmart = ((profileInfo.getWificonfigtype()>>7)&0x01) ==1 ;
            if (isRf || isSuperSmart) {
                return true;
            }else {
                return false;
            }
        }else{
            return false;
        }
    }
    
    private void intoApPage() {
    	 // The three pages are built in display order: reset text, second instructions, then a
    	 // page whose button runs CMD_WIFI_SET.
    	 ConfigInfosActivity.PageConfig.Param p1 = new ConfigInfosActivity.PageConfig.Param();
         p1.setTitle(getResources().getString(R.string.str_common_add)+" "+productinfo.getModel());
         p1.setTypeStr(productinfo.getModel());
         p1.setInfoStr(productinfo.getResettext());
         p1.setNextStr(getString(R.string.str_common_next));

         ConfigInfosActivity.PageConfig.Param p2 = new ConfigInfosActivity.PageConfig.Param();
         p2.setTitle(getResources().getString(R.string.str_common_add)+" "+productinfo.getModel());
         p2.setTypeStr(productinfo.getModel());
         p2.setInfoStr(getString(R.string.str_devices_device_config_fail_orther_try_wifi_info2));
         p2.setNextStr(getString(R.string.str_common_next));

         ConfigInfosActivity.PageConfig.Param p3 = new ConfigInfosActivity.PageConfig.Param();
         p3.setTitle(getResources().getString(R.string.str_common_add)+" "+productinfo.getModel());
         p3.setImgID(R.drawable.ap_picture_wlan);
         p3.setInfoStr(getString(R.string.str_devices_device_config_fail_orther_try_wifi_info4));
         p3.setNextStr(getString(R.string.str_into_wifi_set));
         p3.setNextCmd(ConfigInfosActivity.CMD_WIFI_SET);
         // Only the last page carries a result code, RESULT_OK, which onActivityResult below turns
         // into a CONFIG_AP result.
         p3.setResultCode(RESULT_OK);

         ConfigInfosActivity.PageConfig pageConfig = new ConfigInfosActivity.PageConfig();
         pageConfig.getParamArrayList().add(p1);
         pageConfig.getParamArrayList().add(p2);
         pageConfig.getParamArrayList().add(p3);

         Intent intent = new Intent();
         intent.setClass(this, ConfigInfosActivity.class);
         intent.putExtra("INTENT_VALUE", pageConfig);
         intent.putExtra("INTENT_OBJECT", productinfo);
         intent.putExtra("INTENT_ACTION", mProductType);
         // Started for result so the guide's outcome can be returned to this screen's caller.
         startActivityForResult(intent, REQUEST_TOAP);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Only RESULT_OK closes this screen and reports CONFIG_AP to the caller. Any other
            // result leaves the failure screen showing.
            case REQUEST_TOAP:
                if(resultCode==RESULT_OK){
                	 Intent it = new Intent();
                     it.putExtra("INTENT_VALUE", CONFIG_AP);
                     setResult(RESULT_OK, it);
                     finish();
                }
                break;
            case REQUEST_ORTHER:
                // RESULT_OK here reports CONFIG_CO instead, so the caller retries the default
                // mode.
                if(resultCode==RESULT_OK){
                    Intent it = new Intent();
                    it.putExtra("INTENT_VALUE", CONFIG_CO);
                    setResult(RESULT_OK, it);
                    finish();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
