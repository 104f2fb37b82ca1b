/*
 * Turns spoken commands into device actions: the iFlytek recognizer produces text, which is
 * matched against the current family's rooms, modules and stored infrared remote buttons, then
 * sent as infrared codes, standard power commands or a scene run. Recognizer callbacks pass the
 * final text to endRecognize, which starts RecognizeCommandTask; its result picks ControlRmTask,
 * ControlPwrTask, executeCustomScene, or a list of tappable candidate rows. Progress and outcomes
 * are appended to the shared mCmdList shown by CmdListAdpater, and replies are spoken by the
 * synthesizer. mRoomInfo is reset per recognition, set by the background task and read by
 * ControlPwrTask.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.appkey.store.BLAppKeyStore;
import cn.com.broadlink.blirdaconlib.BLIrdaConLib;
import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.broadlink.blirdaconlib.BLIrdaConState;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.BLAppDataUploadUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLAppStatsticUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.data.BLVoiceAcRecognizeInfo;
import cn.com.broadlink.econtrol.plus.data.BLVoiceCtrUtils;
import cn.com.broadlink.econtrol.plus.data.BLVoiceTvRecognizeInfo;
import cn.com.broadlink.econtrol.plus.db.dao.BLCloudAcInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleDevTableDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonCodeInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.dao.ModuleRelationInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLCloudAcInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.http.data.VoiceControlCmdInfo;
import cn.com.broadlink.econtrol.plus.http.data.XFUserWordInfo;
import cn.com.broadlink.econtrol.plus.http.data.XFUserWordParam;
import cn.com.broadlink.econtrol.plus.view.BLSceneExecutAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.LexiconListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat-style screen whose rows are VoiceControlCmdInfo entries. When started with the boolean
 * extra "INTENT_ACTION" set, it runs in wake mode: the screen closes itself after 30 seconds
 * without a finished command, and recognizer error 10118 restarts listening silently instead of
 * ending the session.
 */
public class VoiceControlActivity extends TitleActivity {
    
    /**
     * Row kinds stored in VoiceControlCmdInfo.type; the adapter also uses them directly as
     * view-type ids, so any new kind must stay below getViewTypeCount (5). TYPE_CMD is the user's
     * heard text, TYPE_RESULT a reply, TYPE_MODULE a tappable candidate device, TYPE_HELP the
     * static help layout.
     */
    private static final int TYPE_CMD       = 1;
    private static final int TYPE_RESULT    = 2;
    private static final int TYPE_MODULE    = 3;
    private static final int TYPE_HELP      = 4;
    /**
     * Left and right channel scale (0.0 to 1.0) passed to MediaPlayer.setVolume for the
     * start-of-listening beep.
     */
    private static final float BEEP_VOLUME = 0.50f;
    
    
    private final static String TAG  = "VoiceControlActivity";  
    
    private ImageView       mAnimView;
    private ImageView       mLoadingView;
    private ListView        mCmdListView;

    private CmdListAdpater  mCmdListAdpater;
    private Button          mVoiceButton;
    private Button          mBackButton;
    private Button          mHelpButton;
    
    /**
     * Room named in the current command, or null to act on the whole family. startRecognize resets
     * it, RecognizeCommandTask writes it on a background thread, and ControlPwrTask reads it both
     * to choose devices and to build its result text.
     */
    private BLRoomInfo      mRoomInfo = null;
    /**
     * Snapshot of the home screen's family taken in onCreate; most queries below read
     * HomePageActivity.mBlFamilyInfo directly instead, so both must be set before this screen
     * opens.
     */
    private BLFamilyInfo    mBlFamilyInfo;
    
    private BLVoiceCtrUtils mBLVoiceCtrUtils;
    /**
     * Resource strings used by marchName; entry i replaces the digit i+1, so the array needs at
     * least nine entries or marchName throws on a name containing a high digit.
     */
    private String[]        mNumberStrs;
    
    private MediaPlayer     mMediaPlayer = null;
    /**
     * True only when the ringer was in normal mode at startup and the beep player was created.
     */
    private boolean         mPlayBeep = false;
    
    /**
     * Partial recognition texts keyed by the "sn" field of each result; the insertion-ordered map
     * lets onResult rebuild the sentence in arrival order, and a repeated sn overwrites its
     * earlier text. Cleared at every new listening start.
     */
    private HashMap<String,String> mIatResults = new LinkedHashMap<>();
    
    /**
     * Backing list of CmdListAdpater. It is changed only on the UI thread (listeners,
     * onPostExecute, runOnUiThread) and each change is followed by notifyDataSetChanged.
     */
    private List<VoiceControlCmdInfo>    mCmdList = new ArrayList<VoiceControlCmdInfo>();


    private SpeechSynthesizer   mTts;
    private SpeechRecognizer    mIat;
    
    /**
     * Single pending auto-close timer; null means none is scheduled, which startAutoCloseTimer
     * relies on to avoid scheduling two.
     */
    private Timer                     mAutoTimer;
    private boolean                   mWakeUp = false;
    
    /**
     * Setup order matters: SpeechUtility is created with the app key before initVoice creates the
     * recognizer and synthesizer, and initBeepSound runs before initVoice so the player already
     * exists when the recognizer's init callback calls startRecognize. The recognizer's init
     * callback, not this method, starts the first listening session.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voice_control_layout);
        
        setTitleBackgroundColor(Color.TRANSPARENT);
        setBodyNoPadding();
        // Wake mode flag; false when the extra is absent.
        mWakeUp=getIntent().getBooleanExtra("INTENT_ACTION", false);
        mBLVoiceCtrUtils = BLVoiceCtrUtils.getInstance(this);
        SpeechUtility.createUtility(VoiceControlActivity.this, new BLAppKeyStore().XFAPPKey());
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mNumberStrs =  getResources().getStringArray(R.array.ary_1_9_number);
        findView();
        setListener();
        initBeepSound();
        initVoice();
        // The blank footer is added before the adapter is set below, which older platform versions
        // require for addFooterView to work.
        initFooterView();
        
        mCmdListAdpater = new CmdListAdpater(this, mCmdList);
        mCmdListView.setAdapter(mCmdListAdpater);
        
        // Greeting row shown before anything is heard; it has no module, so tapping it does
        // nothing.
        VoiceControlCmdInfo cmdInfo = new VoiceControlCmdInfo();
        cmdInfo.setType(TYPE_RESULT);
        cmdInfo.setContent(getString(R.string.str_audio_speak_out_order));
        mCmdList.add(cmdInfo);
        mCmdListAdpater.notifyDataSetChanged();
        // In wake mode the close countdown starts at once, so the screen finishes after 30 seconds
        // if nothing is said.
        if (mWakeUp) {
        	startAutoCloseTimer();
		}
    }

    private void findView() {
        mAnimView       = (ImageView) findViewById(R.id.anim_view);
        mLoadingView    = (ImageView) findViewById(R.id.loading_view);
        mCmdListView    = (ListView) findViewById(R.id.cmd_listview);
        mVoiceButton    = (Button) findViewById(R.id.btn_voice);
        mBackButton     = (Button) findViewById(R.id.btn_cacel);
        mHelpButton     = (Button) findViewById(R.id.btn_help);
    }
    
    /**
     * Wires the list, the voice button (both tap and long press start listening), the help button
     * and the back button.
     */
    private void setListener() {
        mCmdListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Only candidate rows carry module info, so taps on text and help rows fall through.
            // Any exception from the chosen action is swallowed here, leaving the list unchanged.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    VoiceControlCmdInfo cmdInfo = mCmdList.get(position);
                    if (cmdInfo.getModuleInfo() != null) {
                        // RM modules get a cloud AC code when the saved text has AC words or the
                        // row has no button, otherwise the row's button codes.
                        if (BLModuleType.isRmModule(cmdInfo.getModuleInfo().getType())) {
                            // AC parameters are recomputed from the saved command text; a non-null
                            // result means the text named a temperature or mode, and the module is
                            // sent a generated AC code.
                            BLVoiceAcRecognizeInfo acRecognizeInfo = isAcCtlCmd(cmdInfo.getAction(), cmdInfo.getCmd());
                            if (acRecognizeInfo != null) {
                                new ControlRmTask(cmdInfo.getModuleInfo(), cmdInfo.getCmd()).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, checkOutCloudAcCode(acRecognizeInfo, cmdInfo.getModuleInfo(), cmdInfo.getAction()));
                            } else if (cmdInfo.getBtnInfo() == null) {
                                // With no AC words and no stored button, checkOutCloudAcCode
                                // builds a power-only state for on/off actions; for any other
                                // action it returns null and ControlRmTask then reports failure.
                                new ControlRmTask(cmdInfo.getModuleInfo(), cmdInfo.getCmd()).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, checkOutCloudAcCode(null, cmdInfo.getModuleInfo(), cmdInfo.getAction()));
                            } else{
                                // Rows listed from button matches carry their button, whose stored
                                // codes are sent.
                                new ControlRmTask(cmdInfo.getModuleInfo(), cmdInfo.getCmd()).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, checkoutTvCode(cmdInfo.getModuleInfo(), cmdInfo.getBtnInfo()));
                            }
                        }
                        else if(cmdInfo.getModuleInfo().getType()==BLModuleType.T_SCENE){
                            // Scene modules run their device list instead of being sent a code.
                            executeCustomScene(cmdInfo.getCmd(),cmdInfo.getModuleInfo());
                        }
                        else{
                            // Any other module type is switched through its device's pwr
                            // interfaces.
                            new ControlPwrTask(cmdInfo.getModuleInfo(), cmdInfo.getAction(),  cmdInfo.getCmd()).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                        } 
                    }
                } catch (Exception e) {
                }
            };
        });
        
        mVoiceButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startRecognize();
                return true;
            }
        });
        
        mVoiceButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                startRecognize();
            }
        });
        
        // Appends the help row and scrolls to it; posting with zero delay lets the list lay out
        // the new row before setSelection is applied.
        mHelpButton.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                VoiceControlCmdInfo cmdInfo = new VoiceControlCmdInfo();
                cmdInfo.setType(TYPE_HELP);
                mCmdList.add(cmdInfo);
                mCmdListAdpater.notifyDataSetChanged();
                mCmdListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCmdListView.requestFocusFromTouch();
                        mCmdListView.setSelection(mCmdList.size() -1);
                    }
                }, 0);
            }
        });
        
        mBackButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                back();
            }
        });
    }
    
    /**
     * A blank footer almost a screen tall lets the newest row scroll up near the top. Height is
     * P_HEIGHT minus 120 dp converted by dip2px; for example, if P_HEIGHT is 1920 and dip2px
     * returns 360, the footer is 1560 pixels.
     */
    private void initFooterView() {
        int height = BLSettings.P_HEIGHT - BLCommonUtils.dip2px(this, 120);
        View view = new View(this);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, height));
        mCmdListView.addFooterView(view);
    }
    
    /**
     * Called at every listening start; the params reset clears all recognizer settings, including
     * those set by updateLoadUserPord, so each start re-applies the full set.
     */
    public void setRegicerParam(){
        // 清空参数
        mIat.setParameter( "params", null );
        // 设置听写引擎
        mIat.setParameter( "engine_type", "cloud" );
        // 设置返回结果格式
        mIat.setParameter( "result_type", "json" );
       
        // Recognition language follows the app's locale check: Mandarin when isZh is true,
        // otherwise US English.
        if (BLCommonUtils.isZh(this)) {
            mIat.setParameter( "language", "zh_cn" );
        }else{
            mIat.setParameter( "language", "en_us" );
        }
        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        mIat.setParameter( "vad_bos", "10000" );
        //设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        mIat.setParameter( "vad_eos", "1000" );
        //设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mIat.setParameter( "asr_ptt", "0" );
        //设置音频保存格式和路径
        mIat.setParameter("audio_format", "wav");
        // Each session's audio overwrites the same cache file.
        mIat.setParameter( "asr_audio_path", BLStorageUtils.CACHE_PATH+"/msc/iat.wav" );
    }
    
    /**
     * Runs only from the synthesizer's successful init callback; after a failed init the
     * synthesizer keeps its defaults.
     */
    private void setTtsParam(){
        mTts.setParameter( "params", null );
        //设置使用云端引擎
        mTts.setParameter("engine_type","cloud");
        //设置发音人
        mTts.setParameter("voice_name","xiaoyan");
        //请求音频焦点
        mTts.setParameter("request_audio_focus", "true");
        //设置音频保存格式  
        mTts.setParameter("audio_format", "wav");
      //设置音频保存路径 
        mTts.setParameter("tts_audio_path", BLStorageUtils.CACHE_PATH+"/msc/tts.wav");
    }

    private InitListener    mTtsInitListener    = new InitListener() {
        @Override
        public void onInit(int code) {
            //初始化成功后设置语音合成参数
            if (code == ErrorCode.SUCCESS) {
                // Parameters are applied only on success.
                setTtsParam();
            }
        }
    };
    
    
    /**
     * On successful recognizer init, the user-word lexicon upload is started and listening begins
     * immediately without waiting for the upload result. On failure an error row with the code is
     * added and spoken through endRecognize.
     */
    private InitListener    mInitListener       = new InitListener() {
        @Override
        public void onInit(int code) {
            BLLog.d(TAG, "SpeechRecognizer init() code = " + code);
            if (code == ErrorCode.SUCCESS) {
            	updateLoadUserPord();
            	startRecognize();
            }else{
                endRecognize(false, getString(R.string.str_common_error_code, code), code);
            }
        }
    };
    
    private void initVoice() {
        mIat = SpeechRecognizer.createRecognizer(VoiceControlActivity.this, mInitListener);
        mTts = SpeechSynthesizer.createSynthesizer(VoiceControlActivity.this, mTtsInitListener);
    }

    /**
     * Recognizer callbacks arrive on the UI thread path used by the SDK and drive the view state:
     * listening animation, then loading sweep, then a command row or an error row.
     */
    private RecognizerListener mRecognizerListener = new RecognizerListener() {
        // Code of the most recent recognizer error, kept for the error row and upload.
        private int mErrorCode;

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            
        }

        // Every partial result is merged into mIatResults, but only the last one ends recognition.
        // If the JSON has no readable "sn", the text is stored under a null key, which the map
        // accepts.
        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            String text = parseIatResult(results.getResultString());
            String sn=null;
            try {
                JSONObject resultJson = new JSONObject(results.getResultString());
                sn = resultJson.optString("sn");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The full sentence is rebuilt from all parts on each call. Example: parts stored
            // under "1" and "2" with texts "turn on" and " lamp" give "turn on lamp".
            mIatResults.put(sn, text);
            StringBuffer str=new StringBuffer();
            for (String key : mIatResults.keySet()) {
                str.append(mIatResults.get(key));
            }
            
            // The finishing check keeps a late final result from touching views after the
            // auto-close timer or back button has ended the screen.
            if (isLast) {
            	  if(isFinishing())
                      return ;
                 // onEndOfSpeech cancelled the previous countdown, so in wake mode a fresh
                 // 30-second countdown starts after each command.
                 if (mWakeUp) {
                 	startAutoCloseTimer();
     			}
                endRecognize(true,str.toString(),  0);
            }
        }

        // In wake mode, error code 10118 clears the partial results and restarts listening with
        // the listening animation; any other error, or any error outside wake mode, hides the
        // animation and ends with an error row that is also spoken.
        @Override
        public void onError(SpeechError error) {
            BLLog.d(TAG, ""+error.getPlainDescription(true));
            if(isFinishing())
                return ;
            mErrorCode = error.getErrorCode();
            if (mErrorCode == 10118&&mWakeUp) {
            	mIatResults.clear();
            	mAnimView.setVisibility(View.VISIBLE);
                mVoiceButton.setVisibility(View.GONE);
                mLoadingView.setVisibility(View.GONE);
                mLoadingView.clearAnimation();
                mIat.startListening(mRecognizerListener);
                playAnim();
			}else {
				 mAnimView.setVisibility(View.GONE);
	                endRecognize(false, getString(R.string.str_common_error_code, mErrorCode), mErrorCode);
			}
        }

        // Speech has ended and results are pending: the microphone animation is replaced by the
        // sweeping loading image, and the auto-close countdown is cancelled so the screen stays
        // open while the command is processed.
        @Override
        public void onEndOfSpeech() {
            BLLog.d(TAG, "结束说话");
            mAnimView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.VISIBLE);
            cancelAnim();
            // Resets the horizontal offset so the first sweep starts from the left edge.
            ViewHelper.setTranslationX(mLoadingView, 0);
            playLeftLoadingAnim();
            stopAutoCloseTimer();
        }

        @Override
        public void onBeginOfSpeech() {
            BLLog.d(TAG, "开始说话");
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
           
        }
    };
    
    /**
     * Speaks the message and uploads a failure record with no device ids; the family id is sent
     * when a family is set, otherwise null.
     */
    private void playRecognizeResult(String cmd,String resultMsg,int remarkCode) {
        mTts.startSpeaking(resultMsg, null);
        BLAppDataUploadUtils.Voice.onControl(HomePageActivity.mBlFamilyInfo != null ? HomePageActivity.mBlFamilyInfo.getFamilyId() : null,
                null, null, null, null, null, cmd, resultMsg,false,remarkCode,resultMsg);
    }
    
    /**
     * Speaks the message and uploads a record with the device, sub-device and module ids, the
     * command text, the success flag, a remark code (0 for success, -1 for failures in this
     * screen) and a mark text.
     */
    private void playRecognizeResult(String did,String subdevid,String moduleid,String ainfo,String cmd,String resultMsg,boolean success,int remarkCode,String mark) {
        mTts.startSpeaking(resultMsg, null);
        BLAppDataUploadUtils.Voice.onControl(HomePageActivity.mBlFamilyInfo != null ? HomePageActivity.mBlFamilyInfo.getFamilyId() : null,
                null, did, subdevid, moduleid, ainfo, cmd, resultMsg,success,remarkCode,mark);
    }

    /**
     * Joins the first candidate word of every segment of one recognizer result. Example:
     * {"ws":[{"cw":[{"w":"turn on"}]},{"cw":[{"w":" lamp"}]}]} gives "turn on lamp". On any parse
     * error the text gathered so far is returned, which is empty if "ws" is missing.
     */
    public String parseIatResult(String json) {
        StringBuffer ret = new StringBuffer();
        try {
            JSONObject resultJson = new JSONObject(json);
            JSONArray words = resultJson.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                JSONObject obj = items.getJSONObject(0);
                ret.append(obj.getString("w"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret.toString();
    }

    /**
     * One half of a ping-pong loop: over 1 second the loading image fades in from 0.1 to full
     * opacity while moving right to screen width minus three times 60 dp, then
     * playRightLoadingAnim runs the reverse and calls back here. Example: a 1080-pixel screen and
     * 180 pixels for the three icons give an end offset of 900.
     */
    private void playLeftLoadingAnim() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int wight = BLCommonUtils.dip2px(this, 60) * 3;
        mLoadingView.setImageResource(R.drawable.voice_loading);
        ViewHelper.setAlpha(mLoadingView, 0.1f);
        ViewPropertyAnimator.animate(mLoadingView).setDuration(1000).alpha(1.0f)
                .translationXBy(0).translationX(screenWidth - wight).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        playRightLoadingAnim();
                    }
                });
    }

    /**
     * Mirror of playLeftLoadingAnim with the left-facing image, ending at offset 0 and then
     * starting the rightward sweep again.
     */
    private void playRightLoadingAnim() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int wight = BLCommonUtils.dip2px(this, 60) * 3;
        mLoadingView.setImageResource(R.drawable.voice_loading_left);
        ViewHelper.setAlpha(mLoadingView, 0.1f);
        ViewPropertyAnimator.animate(mLoadingView).setDuration(1000).alpha(1.0f)
                .translationXBy(screenWidth - wight).translationX(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        playLeftLoadingAnim();
                    }
                });
    }

    /**
     * Order matters: old partial results are cleared, any reply still being spoken is stopped
     * before the microphone opens, recognizer settings are re-applied, then the beep plays and
     * listening starts with the microphone animation. The previous command's room is dropped so it
     * cannot scope this one.
     */
    private void startRecognize() {
    	mIatResults.clear();
    	if (mTts.isSpeaking()) {
            mTts.stopSpeaking();
		}
        setRegicerParam();
        playBeepSound();
        mRoomInfo = null;
        mAnimView.setVisibility(View.VISIBLE);
        mVoiceButton.setVisibility(View.GONE);
        mIat.startListening(mRecognizerListener);
        playAnim();
    }
    
    /**
     * Leaves the loading state and shows the voice button again. With isCmd true the heard text
     * becomes a right-aligned row and is handed to RecognizeCommandTask; otherwise a non-empty
     * message is shown as a reply and spoken, and an empty one adds nothing. Both paths then
     * scroll to the newest row.
     */
    private void endRecognize(boolean isCmd,String resultContent,int remarkCode) {
        mLoadingView.clearAnimation();
        mLoadingView.setVisibility(View.GONE);
        mVoiceButton.setVisibility(View.VISIBLE);
        if (isCmd) {
            VoiceControlCmdInfo cmdInfo = new VoiceControlCmdInfo();
            cmdInfo.setContent(resultContent);
            cmdInfo.setType(TYPE_CMD);
            mCmdList.add(cmdInfo);
            mCmdListAdpater.notifyDataSetChanged();
            new RecognizeCommandTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, resultContent.toString());
        }else {
            if (!TextUtils.isEmpty(resultContent)) {
                VoiceControlCmdInfo cmdInfo = new VoiceControlCmdInfo();
                cmdInfo.setContent(resultContent);
                cmdInfo.setType(TYPE_RESULT);
                mCmdList.add(cmdInfo);
                mCmdListAdpater.notifyDataSetChanged();
                playRecognizeResult(null, resultContent, remarkCode);
            }
        }
        // Posting defers the scroll until the list has laid out the rows just added.
        mCmdListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCmdListView.requestFocusFromTouch();
                mCmdListView.setSelection(mCmdList.size() -1);
            }
        }, 0);
    }

    /**
     * Requires the animation view's drawable to be an AnimationDrawable; any other drawable makes
     * the cast throw.
     */
    private void playAnim() {
        AnimationDrawable animationDrawable = ((AnimationDrawable) mAnimView.getDrawable());
        animationDrawable.start();
    }

    private void cancelAnim() {
        AnimationDrawable animationDrawable = ((AnimationDrawable) mAnimView.getDrawable());
        animationDrawable.stop();
    }
    
    /**
     * Adds the "cannot recognize" reply, speaks it and uploads it with remark -1.
     */
    private void isUnFindeCmd(String cmd) {
        VoiceControlCmdInfo cmdInfo = new VoiceControlCmdInfo();
        cmdInfo.setType(TYPE_RESULT);
        cmdInfo.setContent(getString(R.string.str_audio_cannot_recognize_order));
        mCmdList.add(cmdInfo);
        mCmdListAdpater.notifyDataSetChanged();
        playRecognizeResult(cmd,cmdInfo.getContent(), -1);
    }
    
    /**
     * Extracts air-conditioner intent from the command text; negative temp and mode mean not
     * mentioned, as the checks below treat them. The auto-heat phrase forces power 1, mode 1,
     * temperature 25, and auto-cool forces power 1, mode 4, temperature 28. Otherwise the text is
     * checked for a raise, then only if none for a lower, in which case temp is a delta applied
     * later by checkOutCloudAcCode. The action argument is not read.
     */
    private BLVoiceAcRecognizeInfo isAcCtlCmd(int action,String cmd) {
        
        boolean isAdd = false;
        boolean isSub = false;
        
        int temp = mBLVoiceCtrUtils.checkOutAcTemp(cmd);
        int mode = mBLVoiceCtrUtils.checkOutAcMode(cmd);
        int pwr =  -1;
        boolean isAutoHeart = mBLVoiceCtrUtils.checkOutAcIsAutoHeatMode(cmd);
        boolean isAutoCol = mBLVoiceCtrUtils.checkOutAcIsAutoCoolMode(cmd);
        if (isAutoHeart) {
            pwr = 1;
            mode = 1;
            temp = 25;
        }else if (isAutoCol) {
            pwr = 1;
            mode = 4;
            temp = 28;
        }else {
            isAdd =  mBLVoiceCtrUtils.checkOutAcTempIsAdd(cmd);
            isSub = false;
            if (!isAdd) {
                isSub = mBLVoiceCtrUtils.checkOutAcTempIsSub(cmd);
            }
        }
        
        // A result is built when a temperature or mode was found, with power defaulting to on.
        // Example: temp 26 and mode -1 give power 1, temperature 26, mode -1, no raise or lower;
        // with neither found, null is returned.
        if (temp >= 0 || mode >= 0 || (isAdd && isSub) || temp >= 0) {
            if (pwr < 0) {
                pwr = 1;
            }
            BLVoiceAcRecognizeInfo acRecognizeInfo = new BLVoiceAcRecognizeInfo();
            acRecognizeInfo.setAdd(isAdd);
            acRecognizeInfo.setSub(isSub);
            acRecognizeInfo.setMode(mode);
            acRecognizeInfo.setPwr(pwr);
            acRecognizeInfo.setTemp(temp);
            return acRecognizeInfo;
        }
        return null;
    }
    
    /**
     * Finds infrared buttons named in the command. With an empty module list it searches all
     * family modules, or those of the room. Curtain and lamp modules match by module name and need
     * an on or off action, which selects their "on" or "off" button. Other infrared modules match
     * every button whose name appears in the text; non-infrared modules are skipped. Names are
     * lowercased because the caller lowercases the command. Returns an empty list when nothing
     * matches or a database error occurs.
     */
    private List<BLVoiceTvRecognizeInfo> isTvCtlCmd(List<BLModuleInfo> moduleInfos,BLRoomInfo room,String cmd,int action) {
        List<BLVoiceTvRecognizeInfo> recognizeInfo = new ArrayList<BLVoiceTvRecognizeInfo>();
        try {
            BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
            BLRmButtonInfoDao blRmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
            if (moduleInfos.isEmpty()) {
                if (room == null) {
                    moduleInfos = blModuleInfoDao.queryFamilyAllModuleList(HomePageActivity.mBlFamilyInfo.getFamilyId());
                }else {
                    moduleInfos = blModuleInfoDao.queryModuleListByFamilyId(HomePageActivity.mBlFamilyInfo.getFamilyId(), room.getRoomId());
                }
            }
            for (int i = 0; i < moduleInfos.size(); i++) {
                BLModuleInfo blModuleInfo = moduleInfos.get(i);
                // An action of 0 or below means no on/off word was heard, so a curtain or lamp
                // named without one is neither matched nor searched by button.
                if (isRmCurtainAndLamp(blModuleInfo) && cmd.contains(blModuleInfo.getName().toLowerCase())&&action>0) {
                    BLRmButtonInfo  blRmButtonInfo = null;
                    if (action==BLVoiceCtrUtils.ACTION_ON) {
                        blRmButtonInfo=blRmButtonInfoDao.queryBtnInfoByFuncation
                                (blModuleInfo.getModuleId(), "on");
                    }else if (action==BLVoiceCtrUtils.ACTION_OFF) {
                        blRmButtonInfo=blRmButtonInfoDao.queryBtnInfoByFuncation
                                (blModuleInfo.getModuleId(), "off");
                    }
                    
                    if (blRmButtonInfo!=null) {
                        BLVoiceTvRecognizeInfo tvRecognizeInfo = new BLVoiceTvRecognizeInfo();
                        tvRecognizeInfo.setBtnInfo(blRmButtonInfo);
                        tvRecognizeInfo.setModuleInfo(blModuleInfo);
                        recognizeInfo.add(tvRecognizeInfo);
                    }
                    
                    
                }else if(!BLModuleType.isRmModule(blModuleInfo.getType())){
                    continue;
                }else if(isRmCurtainAndLamp(blModuleInfo)){
                    continue;
                }else{
                    List<BLRmButtonInfo> blRmButtonInfos = blRmButtonInfoDao.queryBtnlist(blModuleInfo.getModuleId());
                    for (int j = 0; j < blRmButtonInfos.size(); j++) {
                        BLRmButtonInfo blRmButtonInfo = blRmButtonInfos.get(j);
                        if (TextUtils.isEmpty(blRmButtonInfo.getName())) {
                            continue;
                        }
                        if (cmd.contains(blRmButtonInfo.getName().toLowerCase())) {
                            // For line-switch module types with an on/off action, buttons of the
                            // opposite direction are dropped. Example: for an on action,
                            // "line_2_off" is skipped even if its name appears in the text, while
                            // "line_2_on" is kept.
                            if (isRmTCModule(blModuleInfo)&&action>0) {
                                if ((blRmButtonInfo.getFunction().equals("line_1_off")||blRmButtonInfo.getFunction().equals("line_2_off")||blRmButtonInfo.getFunction().equals("line_3_off"))&&action==BLVoiceCtrUtils.ACTION_ON) {
                                    continue;
                                }else if ((blRmButtonInfo.getFunction().equals("line_1_on")||blRmButtonInfo.getFunction().equals("line_2_on")||blRmButtonInfo.getFunction().equals("line_3_on"))&&action==BLVoiceCtrUtils.ACTION_OFF) {
                                    continue;
                                }
                            }
                            BLVoiceTvRecognizeInfo tvRecognizeInfo = new BLVoiceTvRecognizeInfo();
                            tvRecognizeInfo.setBtnInfo(blRmButtonInfo);
                            tvRecognizeInfo.setModuleInfo(blModuleInfo);
                            recognizeInfo.add(tvRecognizeInfo);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return recognizeInfo;
    }

    /**
     * Collects the infrared codes to send for one button; null when the module or button is null.
     * Control-centre modules store a key sequence in the button's extend text: each character is a
     * function looked up under the related module's relation id, and the first code of each found
     * function is kept in order, missing functions being skipped. Other modules return every code
     * stored for the button id.
     */
    private List<BLRmButtonCodeInfo> checkoutTvCode(BLModuleInfo moduleInfo,BLRmButtonInfo blRmButtonInfo) {
        if (moduleInfo == null || blRmButtonInfo== null) {
            return null;
        }
        List<BLRmButtonCodeInfo> codeInfos  = new ArrayList<BLRmButtonCodeInfo>();
        try {
            BLRmButtonInfoDao blRmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
            if (moduleInfo.getType() == BLModuleType.T_CTRL_CENTRE) {
                ModuleRelationInfoDao blRelationInfoDao = new ModuleRelationInfoDao(getHelper());
                ModuleRelationInfo moduleRelationInfo =  blRelationInfoDao.queryForId(moduleInfo.getModuleId());
                String extend = blRmButtonInfo.getExtend();
                for (int i = 0; i < extend.length(); i++) {
                    String func = extend.charAt(i)+"";
                    List<BLRmButtonCodeInfo> blRmButtonCodeInfos = blRmButtonInfoDao.queryBtnIrCodeListByFuncation(moduleRelationInfo.getRelationId(),func);
                    if (blRmButtonCodeInfos == null || blRmButtonCodeInfos.isEmpty()) {
                        continue;
                    }
                    codeInfos.add(blRmButtonCodeInfos.get(0));
                }
                
            }else {
                BLRmButtonCodeInfoDao blRmButtonCodeInfoDao = new BLRmButtonCodeInfoDao(getHelper());
                codeInfos.addAll(blRmButtonCodeInfoDao.queryCodeListbyBtnId(blRmButtonInfo.getButtonId()));
            }
            
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return codeInfos;
    }
    
    /**
     * Builds one generated infrared code for an AC from its downloaded code file. Plain on/off and
     * all-on/all-off actions with no AC intent become a power-only request (1 for on, 0 for off);
     * with no intent otherwise, or no module, null is returned.
     */
    private List<BLRmButtonCodeInfo> checkOutCloudAcCode(BLVoiceAcRecognizeInfo voiceCtrAcInfo,BLModuleInfo moduleInfo,int action) {

    	if ((action == BLVoiceCtrUtils.ACTION_ON || action == BLVoiceCtrUtils.ACTION_OFF || action == BLVoiceCtrUtils.ACTION_ALL_OFF || action == BLVoiceCtrUtils.ACTION_ALL_ON)&& voiceCtrAcInfo == null) {
    	    voiceCtrAcInfo = new BLVoiceAcRecognizeInfo();
	        voiceCtrAcInfo.setPwr((action==BLVoiceCtrUtils.ACTION_ON||action ==BLVoiceCtrUtils.ACTION_ALL_ON)?1:0);
		}
    	
    	if (voiceCtrAcInfo == null || moduleInfo == null) {
    		return null;
    	}
    	
        List<BLRmButtonCodeInfo> codeInfos = new ArrayList<BLRmButtonCodeInfo>();
        try {
            BLIrdaConLib BLIrdaConLib = new BLIrdaConLib();
            BLCloudAcInfoDao blCloudAcInfoDao = new BLCloudAcInfoDao(getHelper());
            // Last sent state per module; a module never sent before starts from a fresh record.
            BLCloudAcInfo blCloudAcInfo = blCloudAcInfoDao.queryForId(moduleInfo.getModuleId());
            ModuleRelationInfoDao blRelationInfoDao = new ModuleRelationInfoDao(getHelper());
            ModuleRelationInfo blRelationInfo = blRelationInfoDao.queryForId(moduleInfo.getModuleId());
            
            if (blCloudAcInfo == null) {
                blCloudAcInfo = new BLCloudAcInfo();
                blCloudAcInfo.setModuleId(moduleInfo.getModuleId());
            }

            // The code file path is CONCODE_PATH plus the MD5 of the relation's code URL; with no
            // relation, no URL, no file on disk or unreadable product info, null is returned and
            // the caller's send fails.
            if (blRelationInfo == null || TextUtils.isEmpty(blRelationInfo.getCodeUrl())) {
                return null;
            }

            String path = BLStorageUtils.CONCODE_PATH + File.separator
                    + BLEncryptUtils.MD5String(blRelationInfo.getCodeUrl());
            if (!new File(path).exists()) {
                return null;
            }

            BLIrdaConProduct blIrdaConProduct = BLIrdaConLib.irda_con_get_info(path);
            if (blIrdaConProduct == null) {
                return null;
            }
            
            // The stored temperature is raised to the product minimum first, so relative changes
            // start from a valid value.
            if (blCloudAcInfo.getTem() < blIrdaConProduct.min_temperature) {
                blCloudAcInfo.setTem(blIrdaConProduct.min_temperature);
            }
            
            // A raise adds the delta to the stored temperature and caps it at the product maximum;
            // a lower subtracts and floors at the minimum. Example: stored 24, delta 2, max 30
            // gives 26; stored 29, delta 3 gives 32, capped to 30; stored 17, delta 3, min 16
            // gives 14, raised to 16.
            if(voiceCtrAcInfo.isAdd()){
                int temp = blCloudAcInfo.getTem() + voiceCtrAcInfo.getTemp();
                voiceCtrAcInfo.setTemp(temp);
                if (temp > blIrdaConProduct.max_temperature) {
                	voiceCtrAcInfo.setTemp(blIrdaConProduct.max_temperature);
				}
            }else if (voiceCtrAcInfo.isSub()) {
                int temp = blCloudAcInfo.getTem() - voiceCtrAcInfo.getTemp();
                voiceCtrAcInfo.setTemp(temp);
                if(voiceCtrAcInfo.getTemp() < blIrdaConProduct.min_temperature){
                	voiceCtrAcInfo.setTemp(blIrdaConProduct.min_temperature);
                }
            }
            
            // Each field comes from the request when it is zero or above, otherwise from the
            // stored state; fan speed is always the stored one, and the clock is the current hour
            // and minute.
            BLIrdaConState BLIrdaConState = new BLIrdaConState();
            BLIrdaConState.status = (voiceCtrAcInfo.getPwr() < 0 ? blCloudAcInfo.getStatus() : voiceCtrAcInfo.getPwr());
            BLIrdaConState.temperature = (voiceCtrAcInfo.getTemp() < 0 ? blCloudAcInfo.getTem() : voiceCtrAcInfo.getTemp());
            BLIrdaConState.mode = (voiceCtrAcInfo.getMode() < 0 ? blCloudAcInfo.getMode() : voiceCtrAcInfo.getMode());
            BLIrdaConState.wind_speed = blCloudAcInfo.getWindSpeed();
            BLIrdaConState.hour = BLDateUtils.getCurrrentHour();
            BLIrdaConState.minute = BLDateUtils.getCurrrentMin();

            // The returned bytes are stored as one hex-string code.
            byte[] data = BLIrdaConLib.irda_low_data_output(path, 0, 38, BLIrdaConState);
            BLRmButtonCodeInfo codeInfo = new BLRmButtonCodeInfo();
            codeInfo.setCode(BLCommonUtils.bytesToHexString(data));
            codeInfos.add(codeInfo);
            
            // The new state is saved as soon as the code is built, so the next relative command
            // starts from these values.
            blCloudAcInfo.setMode(BLIrdaConState.mode);
            blCloudAcInfo.setTem(BLIrdaConState.temperature);
            blCloudAcInfo.setStatus(BLIrdaConState.status);
            
            blCloudAcInfoDao.createOrUpdate(blCloudAcInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return codeInfos;
    }
    
    /**
     * Blocking send of a code list, so it runs on background threads only. Null gives false and an
     * empty list gives true. Each code waits its own delay in milliseconds, then is tried up to
     * three times; a code that fails all three marks the result false but the remaining codes are
     * still sent. Example: two codes where the first fails three times and the second succeeds
     * return false.
     */
    private boolean controlRMSync(BLModuleInfo moduleInfo,List<BLRmButtonCodeInfo> rmButtonCodeInfos) {
        
        if(rmButtonCodeInfos == null)
            return false;
        boolean succeed = true;
        for (BLRmButtonCodeInfo buttonCodeInfo : rmButtonCodeInfos) {
            try {
                Thread.sleep(buttonCodeInfo.getDelay());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            BLStdControlParam blStdControlParam = BLDevCtrDataUtils.rmIrControl(buttonCodeInfo.getCode());
            for (int i = 0; i < 3; i++) {
                BLStdControlResult stdControlResult = BLLetWrapperUtil.dnaCtrl(null, moduleInfo.getDid(), null, blStdControlParam);
                if (stdControlResult == null||!stdControlResult.succeed()) {
                    if (i == 2) {
                        succeed=false;
                    }
                }else {
                    break;
                }
            }
        }
        return succeed;
    }

    /**
     * Runs a scene module through BLSceneExecutAlert using its stored device list; a scene with no
     * devices does nothing. When the run ends, a completion row is added and spoken with the
     * module's ids and the command text. Any exception is swallowed and leaves the list unchanged.
     */
    private void executeCustomScene(String ainfo,BLModuleInfo moduleInfo){
        try {
            BLModuleDevTableDao moduleDevTableDao=new BLModuleDevTableDao(getHelper());
            List<BLModuleDevInfo> blModuleDevInfos=moduleDevTableDao.queryModuleDevList(moduleInfo.getModuleId());
            if (blModuleDevInfos.isEmpty()) {
                return;
            }
            BLSceneExecutAlert sExecutAlert=new BLSceneExecutAlert();
            sExecutAlert.executeScene(this, moduleInfo.getName(), blModuleDevInfos, new BLSceneExecutAlert.OnSceneExecuteListener() {
                @Override
                public void end() {
                    VoiceControlCmdInfo cmdInfo = new VoiceControlCmdInfo();
                    cmdInfo.setType(TYPE_RESULT);
                    cmdInfo.setContent(getString(R.string.str_add_scene_finish));
                    playRecognizeResult(moduleInfo.getDid(),moduleInfo.getSubDevId(),moduleInfo.getModuleId(),null,ainfo,getString(R.string.str_add_scene_finish), true,0,null);
                    mCmdList.add(cmdInfo);
                    mCmdListAdpater.notifyDataSetChanged();
                }
            }, false);
        } catch (Exception e) {
        }
    }
    
    /**
     * True for module type ids 18, 19, 21 and 22, which are matched by module name in isTvCtlCmd.
     */
    public boolean isRmCurtainAndLamp (BLModuleInfo moduleInfo) {
        int type = moduleInfo.getType();
        return type == 18 || type == 22 || type == 19 || type == 21;
    }
    
    /**
     * True for module type ids 15, 16 and 17, whose line buttons are filtered by on/off direction
     * in isTvCtlCmd.
     */
    public boolean isRmTCModule (BLModuleInfo moduleInfo) {
        int type = moduleInfo.getType();
        return  type == 15 || type== 16 || type== 17;
    }
    
    /**
     * Builds one "set" command that switches every pwr interface of the device's profile: each
     * interface is added with a single value, 0 for off or all-off and 1 otherwise. Example:
     * interfaces pwr1 and pwr2 with an off action give params [pwr1, pwr2] and vals [[0], [0]].
     * Null when no profile is found or it has no pwr interface.
     */
    private BLStdControlParam getPwrParam(int action,String did) {
        BLDevProfileInfo info = BLProfileTools.queryProfileInfoByDid(did);
        if (info!=null) {
            List<String> intfs = checkPwr(info);
            if(!intfs.isEmpty()){
                BLStdControlParam param = new BLStdControlParam();
                param.setAct("set");
                for (String intf : intfs) {
                    param.getParams().add(intf);
                    BLStdData.Value value = new BLStdData.Value();
                    value.setVal((action==BLVoiceCtrUtils.ACTION_ALL_OFF||action==BLVoiceCtrUtils.ACTION_OFF)?0:1);
                    ArrayList<BLStdData.Value> values = new ArrayList<BLStdData.Value>();
                    values.add(value);
                    param.getVals().add(values);
                }
                return param;
            }
        }
        return null;
    }
    
    /**
     * Sends the power command up to three times and returns true at the first success; false when
     * no command could be built or all three attempts fail.
     */
    public boolean executePwrDev(int action,String did){
        BLStdControlParam param=getPwrParam(action, did);
        if (param!=null) {
            for (int i = 0; i < 3; i++) {
                BLStdControlResult controlResult = BLLetWrapperUtil.dnaCtrl(null, did, null,param);
                if (controlResult == null||!controlResult.succeed()) {
                }else {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Only the first profile entry is scanned; every interface name starting with "pwr" is
     * returned in profile order.
     */
    public List<String> checkPwr( BLDevProfileInfo blDevProfileInfo) {
        List<String> cmds = new ArrayList<>();
        for (String suid : blDevProfileInfo.getSuids().get(0).getIntfsList()) {
            if (suid.startsWith("pwr")) {
                cmds.add(suid);
            }
        }
        return cmds;
    }
    
    /**
     * Modules of one type id in the room, or in the whole family when room is null; null on a
     * database error.
     */
    public List<BLModuleInfo> queryModuleByType(BLRoomInfo room,int type) {
        try {
            BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
            
            if (room == null) {
                return blModuleInfoDao.queryFamilyAllModuleList(HomePageActivity.mBlFamilyInfo.getFamilyId(),type);
            }else {
                return blModuleInfoDao.queryModuleListByFamilyId(HomePageActivity.mBlFamilyInfo.getFamilyId(), room.getRoomId(),type);
            }
        } catch (SQLException e) {
           e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Two-pass module search. First pass: every module whose normalized name appears in the
     * command; if any match, they are returned. Second pass: a category keyword from checkOutKey
     * selects modules whose normalized name contains its value. Example: a module named "Desk
     * Lamp" normalizes to "desklamp" and matches the text "turn on desklamp" in the first pass.
     * Returns an empty list when neither pass matches or a database error occurs.
     */
    public List<BLModuleInfo> checkOutDevice(BLRoomInfo roomInfo, String cmd) {
        
        List<BLModuleInfo> moduleInfos = new ArrayList<BLModuleInfo>();
        try {
            BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
            List<BLModuleInfo> moduleInfos2 = null;
            if (roomInfo == null) {
                moduleInfos2 = blModuleInfoDao.queryFamilyAllModuleList(HomePageActivity.mBlFamilyInfo.getFamilyId());
            }else {
                moduleInfos2 =blModuleInfoDao.queryModuleListByFamilyId(HomePageActivity.mBlFamilyInfo.getFamilyId(), roomInfo.getRoomId());
            }
            
            for (int i = 0; i < moduleInfos2.size(); i++) {
                BLModuleInfo blModuleInfo = moduleInfos2.get(i);
                if (cmd.contains(marchName(blModuleInfo.getName()).toLowerCase()) ) {
                    moduleInfos.add(moduleInfos2.get(i));
                }
            }
            
            if (!moduleInfos.isEmpty()) {
                return moduleInfos;
            }
            
           final String key  = checkOutKey(cmd);
            if (key != null) {
                for (int i =0; i < moduleInfos2.size(); i++) {
                    if (marchName(moduleInfos2.get(i).getName()).toLowerCase().contains(key)) {
                        moduleInfos.add(moduleInfos2.get(i));
                    }
                }
            }
            
            // Runs on a background thread, so the "choose one" row is posted to the UI thread; it
            // appears only when the keyword pass finds two or more modules.
            if (moduleInfos.size() >= 2) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VoiceControlCmdInfo cmdInfo = new VoiceControlCmdInfo();
                        cmdInfo.setType(TYPE_RESULT);
                        cmdInfo.setContent(getString(R.string.str_audio_choose_one_to_open,key));
                        mCmdList.add(cmdInfo);
                        mCmdListAdpater.notifyDataSetChanged();
                    }
                });
            }
            
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return moduleInfos;
    }

    /**
     * Normalizes a stored name for matching against recognized text: spaces are removed and each
     * digit 1 to 9 is replaced by the mNumberStrs entry at index digit minus one, while 0 is left
     * as is. Example: "Lamp 2" becomes "Lamp" followed by mNumberStrs[1].
     */
    private String marchName(String name){
        if (name.contains(" ")) {
            name = name.replaceAll(" ", "");
        }
       
        if (name.contains("1")) {
            name = name.replaceAll("1", mNumberStrs[0]);
        }
        if (name.contains("2")) {
            name = name.replaceAll("2", mNumberStrs[1]);
        }
        if (name.contains("3")) {
            name = name.replaceAll("3", mNumberStrs[2]);
        }
        if (name.contains("4")) {
            name = name.replaceAll("4", mNumberStrs[3]);
        }
        if (name.contains("5")) {
            name = name.replaceAll("5", mNumberStrs[4]);
        }
        if (name.contains("6")) {
            name = name.replaceAll("6", mNumberStrs[5]);
        }
        if (name.contains("7")) {
            name = name.replaceAll("7", mNumberStrs[6]);
        }
        if (name.contains("8")) {
            name = name.replaceAll("8", mNumberStrs[7]);
        }
        if (name.contains("9")) {
            name = name.replaceAll("9", mNumberStrs[8]);
        }
		
        return name;
    }
    
    /**
     * devKeys and devKeyValues are parallel arrays; the first key found in the command, in array
     * order, yields the lowercased value at the same index, so earlier keys win when several
     * appear. Null when none is found.
     */
    public String checkOutKey(String cmd) {
        String[] devKeys = mBLVoiceCtrUtils.getDevKeys();
        String[] devKeyValues = mBLVoiceCtrUtils.getDevKeyValues();
        for (int i = 0; i < devKeys.length; i++) {
            if (cmd.contains(devKeys[i].toLowerCase())) {
                return devKeyValues[i].toLowerCase();
            }
        }
        return null;
    }
    
    /**
     * Returns the first family room, in query order, whose normalized lowercased name appears in
     * the command; null when none matches or on a database error.
     */
    public BLRoomInfo checkOutRoom(String cmd) {
        try {
            FamilyRoomRelationDao blFamilyRoomRelationDao = new FamilyRoomRelationDao(getHelper());
          //查出房间
            List<BLRoomInfo> roomInfos = blFamilyRoomRelationDao.queryFamilyAllRoomList(HomePageActivity.mBlFamilyInfo.getFamilyId());
            for (int i = 0; i < roomInfos.size(); i++) {
                if (cmd.contains(marchName(roomInfos.get(i).getName()).toLowerCase())) {
                    return roomInfos.get(i);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Adapter over mCmdList that inflates a different layout per row kind and reuses views through
     * tag-stored holders.
     */
    private class CmdListAdpater extends ArrayAdapter<VoiceControlCmdInfo> {

        private BLImageLoaderUtils mBlImageLoaderUtils;
        public CmdListAdpater(Context context, List<VoiceControlCmdInfo> objects) {
            super(context, 0,0,objects);
            mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        }
        
        /**
         * The row kind doubles as the view type, so recycled views are only handed to rows of the
         * same kind.
         */
        @Override
        public int getItemViewType(int position) {
            return getItem(position).getType();
        }
        
        /**
         * Must be greater than the largest row kind, which is 4.
         */
        @Override
        public int getViewTypeCount() {
            return 5;
        }
        
        /**
         * Inflates and tags a holder only for a fresh view; a recycled view already matches the
         * kind and reuses its holder. Help rows have no holder because their layout is static.
         * User text is right-aligned, replies left-aligned, and candidate rows show the module
         * name and icon.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            CmdViewHolder cmdViewHolder = null;
            ViewHolder holder = null;
 
            if (convertView == null) {
                switch (getItemViewType(position)) {
                    case TYPE_CMD:
                    case TYPE_RESULT:
                        cmdViewHolder = new CmdViewHolder();
                        convertView = getLayoutInflater().inflate(R.layout.voice_control_cmd_layout, null);
                        cmdViewHolder.cmdView = (TextView) convertView.findViewById(R.id.cmd_view);
                        convertView.setTag(cmdViewHolder);
                        break;
                    case TYPE_MODULE:
                        holder = new ViewHolder();
                        convertView = getLayoutInflater().inflate(R.layout.voice_module_item_layout, null);
                        holder.deivceIconView = (ImageView) convertView.findViewById(R.id.module_icon_view);
                        holder.deivceNameView = (TextView) convertView.findViewById(R.id.module_name_tv);
                        convertView.setTag(holder);
                        break;
                    case TYPE_HELP:
                        convertView = getLayoutInflater().inflate(R.layout.voice_control_help_layout, null);
                        break;
                    default:
                        break;
                }
            }else {
                switch (getItemViewType(position)) {
                    case TYPE_CMD:
                    case TYPE_RESULT:
                        cmdViewHolder  = (CmdViewHolder) convertView.getTag();
                        break;
                    case TYPE_MODULE:
                        holder  = (ViewHolder) convertView.getTag();
                        break;
                    default:
                        break;
                }
            }
            
            
            switch (getItemViewType(position)) {
                case TYPE_CMD:
                    cmdViewHolder.cmdView.setGravity(Gravity.RIGHT);
                    cmdViewHolder.cmdView.setText(getItem(position).getContent());
                	break;
                case TYPE_RESULT:
                    cmdViewHolder.cmdView.setGravity(Gravity.LEFT);
                    cmdViewHolder.cmdView.setText(getItem(position).getContent());
                    break;
                case TYPE_MODULE:
                    BLModuleInfo blModuleInfo = getItem(position).getModuleInfo();
                    holder.deivceNameView.setText(blModuleInfo.getName());
                    mBlImageLoaderUtils.displayImage(blModuleInfo.getIconPath(), holder.deivceIconView, null);
                	break;

                default:
                    break;
            }
            return convertView;
        }

        private class ViewHolder {
            ImageView   deivceIconView;
            TextView    deivceNameView;

        }

        private class CmdViewHolder {
            TextView cmdView;
        }
    }
    
    /**
     * The beep is enabled only when the ringer mode is normal at startup; it then plays on the
     * music stream at half volume. The ringer mode is not checked again later.
     */
    private void initBeepSound() {
        mPlayBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(VoiceControlActivity.AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            mPlayBeep = false;
        }
        if (mPlayBeep) {
            mMediaPlayer = MediaPlayer.create(this, R.raw.vioce);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
        }
    }
    
    private void playBeepSound() {
        // The null check covers a player that failed to be created.
        if (mPlayBeep && mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }
    
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };
    
    /**
     * Decides what a recognized command does on a background thread; onPostExecute reads the
     * fields set here and starts the matching action on the UI thread.
     */
    private class RecognizeCommandTask extends AsyncTask<String, Void, Integer> {
        private final int UNFIND_CMD    = -1;
        private final int UNFIND_DEVICE = -2;
        private final int SUCCESS       = 100;
        /**
         * Filled by doInBackground: candidate modules, AC intent and button matches, read back in
         * onPostExecute.
         */
        private List<BLModuleInfo> mModuleList;
        private BLVoiceAcRecognizeInfo acRecognizeInfo;
        private List<BLVoiceTvRecognizeInfo> tvRecognizeInfos;
        
        private int mAction;
        private String mCmd;
        
        /**
         * Decision order: empty input fails; room and action are found first, and all-on/all-off
         * succeeds at once without a device search. Scene matches win over everything else. Then
         * any infrared button match succeeds. For on/off, a matched module succeeds; with none, AC
         * intent falls back to modules of type 10. For other actions, AC intent is required and
         * the matches are narrowed to infrared modules. Example: "turn on desklamp" with one
         * non-infrared match returns SUCCESS and later starts ControlPwrTask.
         */
        @Override
        protected Integer doInBackground(String... params) {
            if (params.length<=0||params[0]==null) {
                return UNFIND_CMD;
            }
            mCmd=params[0];
            // Matching below compares against lowercased names, so the command is lowercased once
            // here.
            mCmd = mCmd.toLowerCase();
            //查房间
            mRoomInfo = checkOutRoom(mCmd);
            
            //查询动作，全部开关直接返回
            mAction = mBLVoiceCtrUtils.checkOutAction(mCmd);
            // All-on/all-off is handled entirely by ControlPwrTask, which picks the devices
            // itself.
            if (mAction == BLVoiceCtrUtils.ACTION_ALL_ON || mAction == BLVoiceCtrUtils.ACTION_ALL_OFF) {
                return SUCCESS;
            }
            
            //查询设备
            mModuleList = checkOutDevice(mRoomInfo,mCmd);
            //场景不查询空调
            List<BLModuleInfo> sceneModuleList = new ArrayList<>(); 
            // When any scene module is named, only scenes are kept, so AC and button matching are
            // skipped.
            for (int i = 0; i < mModuleList.size(); i++) {
                if (mModuleList.get(i).getType() == BLModuleType.T_SCENE) {
                    sceneModuleList.add(mModuleList.get(i));
                }
            }
            if (!sceneModuleList.isEmpty()) {
                mModuleList =sceneModuleList;
               return SUCCESS;
            }
            //查询空调参数
          acRecognizeInfo = isAcCtlCmd(mAction,mCmd);
          //查询红外设备按键
            tvRecognizeInfos = isTvCtlCmd(mModuleList,mRoomInfo,mCmd,mAction);
            // Button matches take priority over module matches in onPostExecute.
            if (!tvRecognizeInfos.isEmpty()) {
               return SUCCESS;
            }
            
            if(mAction==BLVoiceCtrUtils.ACTION_ON||mAction==BLVoiceCtrUtils.ACTION_OFF){
                if(mModuleList.isEmpty()){
                    if(acRecognizeInfo==null){
                        return UNFIND_CMD;
                    }else{
                        // With AC intent but no named device, every module of type 10 in the room
                        // or family becomes a candidate.
                        mModuleList = queryModuleByType(mRoomInfo,10);
                        if (mModuleList.isEmpty()) {
                            return UNFIND_CMD;
                        }
                        return SUCCESS;
                    }
                }else{
                    return SUCCESS;
                }
            }
            
            if(mModuleList.isEmpty()){
                if(acRecognizeInfo==null){
                    return UNFIND_CMD;
                }else{
                    mModuleList = queryModuleByType(mRoomInfo,10);
                    if(mModuleList.isEmpty()){
                        return UNFIND_CMD;
                    }else{
                        return SUCCESS;
                    }
                }
            }else{
                // Without a temperature or mode, an action other than on/off on named modules is
                // not understood.
                if(acRecognizeInfo==null){
                    return UNFIND_CMD;
                }else{
                    List<BLModuleInfo> acModuleInfos = new ArrayList<BLModuleInfo>();
                    for (int i = 0; i < mModuleList.size(); i++) {
                        BLModuleInfo moduleInfo = mModuleList.get(i);
                        if (BLModuleType.isRmModule(moduleInfo.getType())) {
                            acModuleInfos.add(moduleInfo);
                        }
                    }
                    if (acModuleInfos.isEmpty()) {
                        return UNFIND_CMD;
                    }else {
                        mModuleList = acModuleInfos;
                    }
                    return SUCCESS;
                }
            }
        }
        
        /**
         * Runs on the UI thread. All-on/all-off starts ControlPwrTask with no module. One button
         * match is sent directly; several become candidate rows carrying module, button, command
         * and action for the click handler. Otherwise one module is acted on by its kind, and
         * several become candidate rows without a button, so a tap sends an AC code instead.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
           boolean success= true;
            if(result == UNFIND_CMD){
                isUnFindeCmd(mCmd);
                success=false;
            }else if(result == UNFIND_DEVICE){
                VoiceControlCmdInfo cmdInfo = new VoiceControlCmdInfo();
                cmdInfo.setType(TYPE_RESULT);
                cmdInfo.setContent(getString(R.string.str_audio_cannot_find_devices));
                mCmdList.add(cmdInfo);
                mCmdListAdpater.notifyDataSetChanged();
                success=false;
            }else {
                if(mAction==BLVoiceCtrUtils.ACTION_ALL_ON||mAction==BLVoiceCtrUtils.ACTION_ALL_OFF){
                    new ControlPwrTask(null, mAction, mCmd).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                }else{
                    if (tvRecognizeInfos !=null && !tvRecognizeInfos.isEmpty()) {
                        if (tvRecognizeInfos.size() == 1) {
                            new ControlRmTask(tvRecognizeInfos.get(0).getModuleInfo(), mCmd).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, checkoutTvCode(tvRecognizeInfos.get(0).getModuleInfo(), tvRecognizeInfos.get(0).getBtnInfo()));
                        }else {
                            for (int i = 0; i < tvRecognizeInfos.size(); i++) {
                                BLVoiceTvRecognizeInfo tvRecognizeInfo = tvRecognizeInfos.get(i);
                                VoiceControlCmdInfo cmdInfo = new VoiceControlCmdInfo();
                                cmdInfo.setModuleInfo(tvRecognizeInfo.getModuleInfo());
                                cmdInfo.setBtnInfo(tvRecognizeInfo.getBtnInfo());
                                cmdInfo.setType(TYPE_MODULE);
                                cmdInfo.setCmd(mCmd);
                                cmdInfo.setAction(mAction);
                                mCmdList.add(cmdInfo);
                            }
                            mCmdListAdpater.notifyDataSetChanged();
                        }
                    }else {
                        if (mModuleList.size() == 1) {
                            BLModuleInfo moduleInfo = mModuleList.get(0);
                            if (BLModuleType.isRmModule(moduleInfo.getType())) {
                                    // Any infrared module here gets a generated AC code; with no
                                    // AC intent, an on/off action gives a power-only code.
                                    new ControlRmTask(moduleInfo, mCmd).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, checkOutCloudAcCode(acRecognizeInfo,moduleInfo,mAction));
                            }else if (moduleInfo.getType()==BLModuleType.T_SCENE) {
                                executeCustomScene(mCmd,moduleInfo);
                            }else{
                                // A non-infrared, non-scene module needs a device id for power
                                // control; without one the command is reported as not recognized.
                                if (!TextUtils.isEmpty(moduleInfo.getDid())) {
                                    new ControlPwrTask(moduleInfo, mAction, mCmd).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                                }else {
                                    isUnFindeCmd(mCmd);
                                }
                            } 
                        }else {
                            for (int i = 0; i < mModuleList.size(); i++) {
                                VoiceControlCmdInfo cmdInfo = new VoiceControlCmdInfo();
                                cmdInfo.setModuleInfo(mModuleList.get(i));
                                cmdInfo.setType(TYPE_MODULE);
                                cmdInfo.setCmd(mCmd);
                                cmdInfo.setAction(mAction);
                                mCmdList.add(cmdInfo);
                            }
                            mCmdListAdpater.notifyDataSetChanged();
                        }
                    }
                }
            }
            
            // Only UNFIND_CMD counts as a failure here; listing candidates or starting an action
            // is logged as success before the action's outcome is known.
            BLAppStatsticUtils.setEventVoiceContrl(success?"voice_ctl_success":"voice_ctl_failed", mCmd);
        }
    }


    /**
     * Sends infrared codes for one module. The caller builds the code list on the UI thread and
     * passes it as the first execute argument; a null list reports failure.
     */
    private class ControlRmTask extends AsyncTask<List<BLRmButtonCodeInfo>, Void, Boolean> {
        private BLModuleInfo    moduleInfo;
        private String mCmd;
        private VoiceControlCmdInfo mSendingInfo;
        
        public ControlRmTask(BLModuleInfo moduleInfo,String cmd) {
            mCmd=cmd;
            this.moduleInfo = moduleInfo;
        }
        
        /**
         * Shows a "sending" row that onPostExecute removes.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            VoiceControlCmdInfo cmdInfo = new VoiceControlCmdInfo();
            cmdInfo.setType(TYPE_RESULT);
            cmdInfo.setContent(getString(R.string.str_audio_send_order, mCmd));
            mCmdList.add(cmdInfo);
            mSendingInfo = cmdInfo;
            mCmdListAdpater.notifyDataSetChanged();
        }
        
        @Override
        protected Boolean doInBackground(List<BLRmButtonCodeInfo>... params) {
           List<BLRmButtonCodeInfo> rmButtonCodeInfos=params[0];
           if (rmButtonCodeInfos == null) {
               return false;
           }
            return controlRMSync(moduleInfo,rmButtonCodeInfos);
        }
        
        
        /**
         * Replaces the sending row with a success or failure reply and speaks it, uploading remark
         * 0 on success and -1 with the reply text on failure.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Removes the sending row added in onPreExecute.
            mCmdList.remove(mSendingInfo);
            mCmdListAdpater.notifyDataSetChanged();
            
            VoiceControlCmdInfo cmdInfo = new VoiceControlCmdInfo();
            cmdInfo.setType(TYPE_RESULT);
            if (result) {
                cmdInfo.setContent(getString(R.string.str_audio_execute_successfully));
                playRecognizeResult(moduleInfo.getDid(),moduleInfo.getSubDevId(),moduleInfo.getModuleId(),null,mCmd,cmdInfo.getContent(), true,0,null);
            }else {
                cmdInfo.setContent(getString(R.string.str_audio_order_fail_and_repeat));
                playRecognizeResult(moduleInfo.getDid(),moduleInfo.getSubDevId(),moduleInfo.getModuleId(),null,mCmd,cmdInfo.getContent(), false,-1,cmdInfo.getContent());
            }
            mCmdList.add(cmdInfo);
            mCmdListAdpater.notifyDataSetChanged();
        }
    }
    
    /**
     * Power control by device id. success starts true, is cleared in doInBackground and read in
     * onPostExecute; the returned result is always null and unused.
     */
    private class ControlPwrTask extends AsyncTask<Void, Void, BLStdControlResult> {
        private BLModuleInfo    moduleInfo;
        private int             mAction;
        private String          mCmd;
        private boolean         success=true;
        private VoiceControlCmdInfo mSendingInfo;
        
        public ControlPwrTask(BLModuleInfo moduleInfo,int action,String cmd) {
            this.mAction = action;
            this.mCmd = cmd;
            this.moduleInfo = moduleInfo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            VoiceControlCmdInfo cmdInfo = new VoiceControlCmdInfo();
            cmdInfo.setType(TYPE_RESULT);
            cmdInfo.setContent(getString(R.string.str_audio_send_order, mCmd));
            mCmdList.add(cmdInfo);
            mSendingInfo = cmdInfo;
            mCmdListAdpater.notifyDataSetChanged();
        }

        /**
         * All-on/all-off switches every device of the named room, or of the whole family, through
         * its pwr interfaces, and any failure clears success. It then sends infrared codes to the
         * family's switch modules regardless of room, choosing the button by module type; those
         * infrared results do not change success. On/off acts on the single module's device, and
         * any other action fails.
         */
        @Override
        protected BLStdControlResult doInBackground(Void... params) {
            switch (mAction) {
                case BLVoiceCtrUtils.ACTION_ALL_ON:
                case BLVoiceCtrUtils.ACTION_ALL_OFF:
                    try {
                        FamilyDeviceRelationDao familyDeviceRelationDao = new FamilyDeviceRelationDao(getHelper());
                        List<BLDeviceInfo> deviceInfos = null;
                        if (mRoomInfo == null) {
                            deviceInfos = familyDeviceRelationDao.queryDeviceAllListByFamilyId(HomePageActivity.mBlFamilyInfo.getFamilyId());
                        }else {
                            deviceInfos = familyDeviceRelationDao.queryDeviceListByRoomId(mRoomInfo.getRoomId());
                        }
                        for (int i = 0; i < deviceInfos.size(); i++) {
                            boolean isSuccess=executePwrDev(mAction, deviceInfos.get(i).getDid());
                            if (!isSuccess) {
                                success=false;
                            }
                        }
                        BLRmButtonInfoDao blRmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
                        BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
                        List<BLModuleInfo> switchModuleInfos = blModuleInfoDao.queryFamilySwitchModuleList(mBlFamilyInfo.getFamilyId());
                        if (!switchModuleInfos.isEmpty()) {
                            for (int i =0;i<switchModuleInfos.size();i++) {
                                List<BLRmButtonCodeInfo> buttonCodeInfos = null;
                                BLModuleInfo moduleInfo = switchModuleInfos.get(i);
                                if (moduleInfo.getType() == BLModuleType.T_RM_AC) {
                                    // With no AC intent, the all-on/all-off action becomes a
                                    // power-only AC code.
                                    buttonCodeInfos = checkOutCloudAcCode(null, moduleInfo, mAction);
                                }else if (moduleInfo.getType() == BLModuleType.T_RM_CURTAIN||moduleInfo.getType() ==BLModuleType.T_RM_CURTAIN_2
                                        ||moduleInfo.getType() == BLModuleType.T_RM_LAMP||moduleInfo.getType() ==BLModuleType.T_RM_LAMP_2) {
                                    BLRmButtonInfo buttonInfo= blRmButtonInfoDao.queryBtnInfoByFuncation(moduleInfo.getModuleId(),mAction==BLVoiceCtrUtils.ACTION_ALL_ON?"on":"off");
                                    buttonCodeInfos  = checkoutTvCode(moduleInfo, buttonInfo);
                                }else if (moduleInfo.getType() == BLModuleType.T_RM_LINE_SWITCH_2 ||moduleInfo.getType() == BLModuleType.T_RM_LINE_SWITCH_3 ) {
                                    BLRmButtonInfo buttonInfo= blRmButtonInfoDao.queryBtnInfoByFuncation(moduleInfo.getModuleId(),mAction==BLVoiceCtrUtils.ACTION_ALL_ON?"all_on":"all_off");
                                    buttonCodeInfos  = checkoutTvCode(moduleInfo, buttonInfo);
                                }else if (moduleInfo.getType() == BLModuleType.T_RM_LINE_SWITCH_1 ) {
                                    BLRmButtonInfo buttonInfo= blRmButtonInfoDao.queryBtnInfoByFuncation(moduleInfo.getModuleId(),mAction==BLVoiceCtrUtils.ACTION_ALL_ON?"line_1_on":"line_1_off");
                                    buttonCodeInfos  = checkoutTvCode(moduleInfo, buttonInfo);
                                }
                                
                                // Module types not listed above leave the code list null, so
                                // nothing is sent for them.
                                controlRMSync(moduleInfo, buttonCodeInfos);
                            }
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    break;
                case BLVoiceCtrUtils.ACTION_ON:
                case  BLVoiceCtrUtils.ACTION_OFF:
                    success=executePwrDev(mAction, moduleInfo.getDid());
                    break;
                default:
                    success=false;
                    break;
            }
            return null;
        }

        /**
         * Success text names the room, or the family when no room was named; on/off also names the
         * module. The on/off case falls through to default, which adds nothing. Failures are
         * spoken only when a module exists, so a failed all-on/all-off shows its row without
         * speaking it.
         */
        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            
            // Removes the sending row added in onPreExecute.
            mCmdList.remove(mSendingInfo);
            mCmdListAdpater.notifyDataSetChanged();
            VoiceControlCmdInfo cmdInfo = new VoiceControlCmdInfo();
            cmdInfo.setType(TYPE_RESULT);
            if (success) {
                switch (mAction) {
                    case BLVoiceCtrUtils.ACTION_ALL_ON:
                    case BLVoiceCtrUtils.ACTION_ALL_OFF:
                        cmdInfo.setContent(getString(R.string.str_audio_all_execute_successfully, mRoomInfo != null ? mRoomInfo.getName() : mBlFamilyInfo.getName(), mAction == BLVoiceCtrUtils.ACTION_ALL_ON?getString(R.string.str_common_start):getString(R.string.str_place_close)));
                        break;
                    case BLVoiceCtrUtils.ACTION_ON:
                    case  BLVoiceCtrUtils.ACTION_OFF:
                        cmdInfo.setContent(getString(R.string.str_audio_order_succeed, mRoomInfo != null ? mRoomInfo.getName() : mBlFamilyInfo.getName(),moduleInfo.getName(), mAction == BLVoiceCtrUtils.ACTION_ON?getString(R.string.str_common_start):getString(R.string.str_place_close)));
                    default:
                        break;
                }
                if (mAction==BLVoiceCtrUtils.ACTION_ALL_ON||mAction==BLVoiceCtrUtils.ACTION_ALL_OFF||mAction==BLVoiceCtrUtils.ACTION_ON||mAction==BLVoiceCtrUtils.ACTION_OFF) {
                    if(moduleInfo!=null){
                        playRecognizeResult(moduleInfo.getDid(),moduleInfo.getSubDevId(),moduleInfo.getModuleId(),null,mCmd,cmdInfo.getContent(),true,0,null);
                    }else{
                        playRecognizeResult(null,null,null,null,mCmd,cmdInfo.getContent(),true,0,null);
                    }
                }
               
            }else {
                cmdInfo.setContent(getString(R.string.str_audio_order_fail_and_repeat));
                if(moduleInfo!=null){
                    playRecognizeResult(moduleInfo.getDid(),moduleInfo.getSubDevId(),moduleInfo.getModuleId(),null,mCmd,cmdInfo.getContent(), false,-1,cmdInfo.getContent());
                }
            }
            mCmdList.add(cmdInfo);
            mCmdListAdpater.notifyDataSetChanged();
        }
    }
    
    /**
     * Cancels recognition, stops speech and releases the beep player, then cancels the auto-close
     * timer so it cannot call finish on a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mIat!=null) {
            mIat.cancel();
            mIat.destroy();
        }
        if (mTts!=null) {
            mTts.stopSpeaking();
            mTts.destroy();
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        stopAutoCloseTimer();
    }
    
    /**
     * Builds the recognizer's user-word list from the all-on and all-off phrases, device keywords
     * and their values, every family module name, every room name and the family name, then
     * uploads it as the "userword" lexicon using fastjson. A database error leaves out the names
     * but the resource words are still uploaded. The upload result is only logged.
     */
    private void updateLoadUserPord(){
        List<String > wordStrings =new ArrayList<String>();
        String[] opens = getResources().getStringArray(R.array.ary_cat_all_opens);
        String[] closes = getResources().getStringArray(R.array.ary_cat_all_closes);
        String[] keys = getResources().getStringArray(R.array.ary_dev_keys);
        String[] devKeyvalues = getResources().getStringArray(R.array.ary_dev_key_vals);
        
        for (int i = 0; i < opens.length; i++) {
            wordStrings.add(opens[i]);
        }
        for (int i = 0; i < closes.length; i++) {
            wordStrings.add(closes[i]);
        }
        for (int i = 0; i < keys.length; i++) {
            wordStrings.add(keys[i]);
        }
        for (int i = 0; i < devKeyvalues.length; i++) {
            wordStrings.add(devKeyvalues[i]);
        }
        
        try {
           List<BLModuleInfo> moduleInfos  =  new BLModuleInfoDao(getHelper()).queryFamilyAllModuleList(HomePageActivity.mBlFamilyInfo.getFamilyId());
           for (int i = 0; i < moduleInfos.size(); i++) {
               wordStrings.add(moduleInfos.get(i).getName());
           }
           List<BLRoomInfo> roomInfos= new FamilyRoomRelationDao(getHelper()).queryFamilyAllRoomList(HomePageActivity.mBlFamilyInfo.getFamilyId());
           for (int i = 0; i < roomInfos.size(); i++) {
               wordStrings.add(roomInfos.get(i).getName());
           }
           wordStrings.add(HomePageActivity.mBlFamilyInfo.getName());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        

        
        XFUserWordInfo wordInfo = new XFUserWordInfo();
        wordInfo.setWords(wordStrings);
        XFUserWordParam xfUserWordParam = new XFUserWordParam();
        xfUserWordParam.getUserword().add(wordInfo);
        mIat.setParameter("engine_type", "cloud");
        mIat.setParameter("text_encoding", "utf-8");
        mIat.updateLexicon("userword", JSON.toJSONString(xfUserWordParam), new LexiconListener() {
            // Both outcomes are only logged; recognition does not wait for this callback.
            public void onLexiconUpdated(String lexiconId, SpeechError error) {
                if (error != null) {
                    BLLog.e("update userword err", error.toString());
                } else {
                    BLLog.e("update userword", "success");
                }
            };
        });
    }
    
    /**
     * Schedules a one-shot finish after 30000 ms (30 seconds). If a timer is already pending, the
     * call does nothing, so callers must stop the old timer before starting a new countdown.
     */
    private void startAutoCloseTimer(){
    	if (mAutoTimer==null) {
    		mAutoTimer = new Timer();
    		mAutoTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					finish();
				}
			}, 30000);
		}
    }
    
    /**
     * Cancels the pending close and clears the field so startAutoCloseTimer can schedule again.
     */
    private void stopAutoCloseTimer(){
    	if (mAutoTimer!=null) {
    		mAutoTimer.cancel();
    		mAutoTimer=null;
		}
    }
}
