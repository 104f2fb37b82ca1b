/*
 * Shows a full-screen Ezviz live stream for a device handed in through the intent. While the
 * serial number is unknown, a one-second Timer polls for it, either from the device's extend data
 * or by a passthrough "get_serial_number" command. Once the Ezviz login is done, the serial is
 * looked up in the account's camera list; QueryDevCameraTask does the same lookup on resume when
 * the serial is already known. A found camera leads through initCameraUI and startLoadingVideo to
 * startRealPlay, which creates an EZPlayer on a worker thread and starts it on the UI thread. The
 * player reports back through handleMessage, while pausing or stopping the page stops playback and
 * onDestroy releases the player.
 */
package cn.com.broadlink.econtrol.plus.activity.camera;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLConstants;
import cn.com.broadlink.econtrol.plus.common.camera.CameraAccessTokenHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.view.LoadingTextView;
import cn.com.broadlink.econtrol.plus.view.OnDoubleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.EzvizAPI;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.req.GetCameraInfoList;
import com.videogo.util.ConnectionDetector;
import com.videogo.util.LocalInfo;
import com.videogo.util.LogUtil;
import com.videogo.util.Utils;

import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen live view for one camera device passed in as the "INTENT_DEVICE" extra. mStatus
 * drives playback: 1 trying, 2 stopped, 3 playing, 4 stopped because the page left the foreground.
 * Playback is started from 0 (first open), 2, 4 or 5.
 */
public class CameraLandscapeActivity extends BaseActivity implements SurfaceHolder.Callback, Handler.Callback {

    private static final String TAG = "CameraHomeFragment";
    /**
     * Read once from the intent in onCreate; the polling timer uses its pid, did and extend, and
     * does nothing while it is null.
     */
    private BLDeviceInfo mShowDevInfo;

    /**
     * Null until queryDevCamera finds a matching camera; the play button, onResume, onStop and
     * startLoadingVideo do nothing with the stream while it is null.
     */
    private EZCameraInfo mCameraInfo = null;
    private LocalInfo mLocalInfo = null;

    /**
     * Null until the timer resolves it. It is written on the Timer thread and read on the UI
     * thread, and onResume restarts polling for as long as it stays null.
     */
    private String mSerialNum;
    /**
     * Non-null only while polling; startGetSerialNumTimer checks it so that only one timer runs at
     * a time.
     */
    private Timer mGetSerialNumTimer;

    /**
     * Built in init with this activity as callback, so player messages reach handleMessage on the
     * thread that ran onCreate; it also carries the delayed loading-text update.
     */
    private Handler mHandler = null;


    /**
     * Ratio taken as msg.arg2 / msg.arg1 on play success, capped at 0.5625: arg1 640 and arg2 480
     * give 0.75, which is cut to 0.5625.
     */
    private float mRealRatio = 0.5625f;

    private int mStatus = 0;
    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;

    private SurfaceView mRealPlaySv = null;
    private SurfaceHolder mRealPlaySh = null;
    private RelativeLayout mLoadingLayout = null;
    private LoadingTextView mRealPlayLoadingTv = null;
    private TextView mRealPlayTipTv = null;
    private ImageView mRealPlayPlayIv = null;

    private int mControlDisplaySec = 0;

    /**
     * Message code that handleMessage routes to updateRealPlayUI; its value lies apart from the
     * player codes 100 to 127 handled in the same switch.
     */
    public static final int MSG_PLAY_UI_UPDATE = 200;

    private float mPlayScale = 1.0f;

    // 实例化EZOpenSDK
    private EZOpenSDK mEZOpenSDK = EZOpenSDK.getInstance();
    // 实例化EZPlayer对象
    private EZPlayer mEZPlayer = null;

    /**
     * When mCameraInfo is null but this is set, startRealPlay plays from the URL instead;
     * setRealPlaySound only acts while it is null.
     */
    private String mRtspUrl = null;
    // 用来保存设备信息的类
    private EZDeviceInfo mDeviceInfo = null;


    /**
     * Order matters: the device extra is read first, findView must run before setListener and init
     * because both use the views, and the Ezviz login is started only when it is not already done.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.camera_landscape_layout);

        this.mShowDevInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");

        findView();
        setListener();
        init();
        if (!AppContents.getSettingInfo().hikLogin()){
            CameraAccessTokenHelper.getInstance().loginCamera(this);
        }
    }

    /**
     * Runs on the UI thread from onCreate, so the Handler is bound to that thread's looper.
     */
    private void init() {
        mHandler = new Handler(this);
        // 初始化LocalInfo
        mLocalInfo = LocalInfo.getInstance();
        // 设置SurfaceView Holder回调事件
        mRealPlaySv.getHolder().addCallback(this);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Stores the screen size in pixels in the SDK's LocalInfo.
        mLocalInfo.setScreenWidthHeight(dm.widthPixels, dm.heightPixels);


        final float density = getResources().getDisplayMetrics().density;
        // A fixed 25 dp height converted to pixels and rounded up: density 1.5 gives ceil(37.5) =
        // 38, and density 2.0 gives 50.
        final int navBarOverride = (int) Math.ceil(25 * density);
        mLocalInfo.setNavigationBarHeight(navBarOverride);
    }

    private void findView() {
        mRealPlaySv = (SurfaceView) findViewById(R.id.realplay_sv);
        mLoadingLayout = (RelativeLayout) findViewById(R.id.realplay_loading_rl);
        mRealPlayLoadingTv = (LoadingTextView) findViewById(R.id.realplay_loading);
        mRealPlayTipTv = (TextView) findViewById(R.id.realplay_tip_tv);
        mRealPlayPlayIv = (ImageView) findViewById(R.id.realplay_play_iv);
    }


    /**
     * The play icon restarts loading only once a camera is known, and a double tap on the video
     * surface leaves the page through back().
     */
    private void setListener() {
        mRealPlayPlayIv.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                if (mCameraInfo != null)
                    initCameraUI();
            }
        });
        mRealPlaySv.setOnClickListener(new OnDoubleClickListener() {
            @Override
            public void doDoubleOnClick(View view) {
                back();
            }
        });
    }

    /**
     * On first open only the polling starts, because the serial is still null. Later resumes
     * either run the camera lookup asynchronously (serial known, login done, no camera yet) or
     * restart playback directly when the camera is already known.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mSerialNum == null) {
            startGetSerialNumTimer();
        }

        if (AppContents.getSettingInfo().hikLogin() && mSerialNum != null && this.mCameraInfo == null) {
            new QueryDevCameraTask().execute();
        }

        if (this.mCameraInfo != null) {
            initCameraUI();
        }
    }

    /**
     * Without camera info nothing was played. Otherwise status 4 is set so that startLoadingVideo
     * restarts the stream on the next resume, and the surface is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.mCameraInfo == null) {
            return;
        }
        // 页面不可见的时候，停止直播
        if (mStatus != 2) {
            stopRealPlay();
            setRealPlayStopUI();
            mStatus = 4;
        }
        mRealPlaySv.setVisibility(View.INVISIBLE);
    }

    /**
     * Also cancels serial polling, and marks status 4 even when nothing was playing, because
     * stopRealPlay first sets 2 and the next line overwrites it.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopGetSerialNumTimer();
        if (mStatus != 2) {
            stopRealPlay();
            setRealPlayStopUI();
            mStatus = 4;
        }
    }

    /**
     * Releases the SDK player after the stream has already been stopped by onPause; the field is
     * cleared so no later callback uses the released player.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mEZPlayer != null) {
            mEZOpenSDK.releasePlayer(mEZPlayer);
            mEZPlayer = null;
        }
    }

    private void startGetSerialNumTimer() {
        // The null check keeps a second timer from starting when onResume runs again before
        // onPause.
        if (mGetSerialNumTimer == null) {
            mGetSerialNumTimer = new Timer();
            // Polls every 1000 ms on the Timer thread, starting at once. The timer stops itself
            // through playCmera once a serial number is known and the camera login is done, and
            // onPause stops it too.
            // mSerialNum is written here, off the UI thread.
            mGetSerialNumTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mShowDevInfo != null) {
                        // For this one fixed pid, the serial is derived locally from the did and
                        // extend data, with no device round trip.
                        if (mShowDevInfo.getPid().equals("0000000000000000000000008d270000")) {
                            mSerialNum = BLConstants.EZCameraConstants.getExtendSn(mShowDevInfo.getDid(), mShowDevInfo.getExtend());
                        } else if (BLLet.Controller.queryDeviceState(mShowDevInfo.getDid()) != 3) {
                            // 设备不离线时才透传查询序列号
                            mSerialNum = getSerialNumTimer();
                        }

                        // Until the Ezviz login completes, the timer keeps running and re-queries
                        // the serial every second.
                        if (mSerialNum != null && AppContents.getSettingInfo().hikLogin()) {
                            playCmera();
                        }
                    }
                }
            }, 0, 1000);
        }
    }

    /**
     * The field is cleared before cancel so that startGetSerialNumTimer can create a fresh timer;
     * a run already in progress is not interrupted by cancel.
     */
    private void stopGetSerialNumTimer() {
        Timer timer = mGetSerialNumTimer;
        if (timer != null) {
            mGetSerialNumTimer = null;
            timer.cancel();
        }
    }


    /**
     * Sends the command synchronously on the calling (timer) thread. It returns the serial only
     * when the transport succeeds and the reply's code is 0; any other outcome gives null, so the
     * timer tries again on the next tick.
     */
    private String getSerialNumTimer() {
        BLPassthroughResult res = BLLet.Controller.dnaPassthrough(this.mShowDevInfo.getDid(), null, getSerialNum());

        if (res != null && res.succeed()) {
            SerialNumberInfo result = getSerialNum(res.getData());
            if (result != null && result.getCode() == 0) {
                return result.getSerial_number();
            }
        }

        return null;
    }

    /**
     * Stops the timer first so that ticks cannot overlap this network lookup. If no camera
     * matches, polling is not restarted; because the serial is then known, the next onResume
     * retries through QueryDevCameraTask.
     */
    private void playCmera() {
        stopGetSerialNumTimer();
        if (AppContents.getSettingInfo().hikLogin() && this.mCameraInfo == null) {
            EZCameraInfo result = queryDevCamera(mSerialNum);
            if (result != null) {
                this.mCameraInfo = result;
                // The lookup runs on the timer thread, so the UI work is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initCameraUI();
                    }
                });
            }
        }
    }


    /**
     * Fetches only the first page of up to 30 cameras and returns the first one whose serial
     * contains the given one, also filling mDeviceInfo. It returns null for a null serial, an
     * empty list, no match, or a BaseException from either SDK call.
     */
    private EZCameraInfo queryDevCamera(String serialNum) {
        try {
            EzvizAPI ezAPI = EzvizAPI.getInstance();
            GetCameraInfoList request = new GetCameraInfoList();
            request.setPageSize(30);
            request.setPageStart(0);
            List<EZCameraInfo> deviceInfo = ezAPI.getCameraListNewApi(0, 30);
            if (serialNum == null || deviceInfo == null || deviceInfo.isEmpty()) return null;
            for (EZCameraInfo device : deviceInfo) {

                // Uses a substring match rather than equality, so "ABC" would also match a camera
                // serial "XABCY".
                if (device.getDeviceSerial().contains(serialNum)) {
                    mDeviceInfo = mEZOpenSDK.getDeviceInfo(device.getDeviceSerial());
                    return device;
                }
            }
        } catch (BaseException e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    private byte[] getSerialNum() {
        JsonObject obj = new JsonObject();
        obj.addProperty("command", "get_serial_number");
        // Frames the JSON with a length header: {"command":"get_serial_number"} is 31 characters,
        // so the bytes sent are "LEN:31\n" followed by the JSON.
        String send = "LEN:" + obj.toString().length() + "\n" + obj.toString();
        return send.getBytes();
    }


    /**
     * Trims surrounding whitespace from the reply and returns null when Gson fails to parse it;
     * the caller then treats it as no serial.
     */
    private SerialNumberInfo getSerialNum(byte[] payload) {
        String json = new String(payload).trim();
        SerialNumberInfo model = null;
        try {
            model = new Gson().fromJson(json, SerialNumberInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }


    /**
     * Shared entry point for the play button, onResume, playCmera and QueryDevCameraTask.
     */
    private void initCameraUI() {

        startLoadingVideo();
    }

    /**
     * The holder is kept so that a player created later can be given it in startRealPlay; an
     * existing player receives it at once.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // 将surfaceHolder实例传入EZPlayer中
        if (mEZPlayer != null) {
            mEZPlayer.setSurfaceHold(holder);
        }
        mRealPlaySh = holder;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Detaches the surface from the player and clears the kept holder, so a player created
     * afterwards gets null until the surface is created again.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mEZPlayer != null) {
            mEZPlayer.setSurfaceHold(null);
        }
        mRealPlaySh = null;
    }

    /**
     * Applies the sound setting stored in LocalInfo; called only after a successful start, and
     * only for camera-based play.
     */
    private void setRealPlaySound() {
        if (mEZPlayer != null && mRtspUrl == null) {
            if (mLocalInfo.isSoundOpen()) {
                mEZPlayer.openSound();
            } else {
                mEZPlayer.closeSound();
            }
        }
    }

    // 开始萤石云视频播放。
    @SuppressLint("NewApi")
    private void startRealPlay() {
        LogUtil.d(TAG, "startRealPlay");
        if (mStatus == 1 || mStatus == 3) { // 1,正在尝试,不进行操作;3,已开始取流成功状态
            return;
        }

        // Shows the network tip without changing mStatus, so a later attempt can still start
        // playback.
        if (!ConnectionDetector.isNetworkAvailable(this)) { // 检查网络是否可用
            setRealPlayFailUI(getString(R.string.realplay_play_fail_becauseof_network));
            return;
        }

        mStatus = 1; // 取流状态:正在尝试开始取流状态，不去变动方向和大小流
        setRealPlayLoadingUI(); // 设置播放页面开始尝试播放状态
        if (mCameraInfo != null) {



			Runnable run = new Runnable() {

				@Override
				public void run() {

					// Player creation and the device-info request run on a worker thread because
					// they may go to the network. mDeviceInfo is therefore assigned off the UI
					// thread.
					final EZPlayer player = mEZOpenSDK.createPlayer(
							mCameraInfo.getDeviceSerial(),
							mCameraInfo.getCameraNo());

					// When no player is created, the worker ends with mStatus still 1, so
					// startLoadingVideo will not call startRealPlay again until a stop resets the
					// status.
					if (null == player) {
						return;
					}

					// Fetched here only when queryDevCamera has not already filled it.
					if (mDeviceInfo == null) {
						// 获取设备信息
						try {
							mDeviceInfo = mEZOpenSDK.getDeviceInfo(mCameraInfo
									.getDeviceSerial());
						} catch (BaseException e) {
							e.printStackTrace();
							// The player just created is released before giving up; mStatus
							// likewise stays 1.
							mEZOpenSDK.releasePlayer(player);
							return;
						}
					}


					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// If the page was paused or stopped while the worker ran, the status
							// is no longer 1 and the new player is discarded.
							if (mStatus != 1) {
								mEZOpenSDK.releasePlayer(player);
								return;
							}
							// Any earlier player is released before it is replaced.
							if (mEZPlayer != null) {
								mEZOpenSDK.releasePlayer(mEZPlayer);
							}
							mEZPlayer = player;
							// Encrypted devices need the verify code that the settings store per
							// device serial.
							if (mDeviceInfo.getIsEncrypt() == 1) {
								mEZPlayer.setPlayVerifyCode(AppContents.getSettingInfo().getHikVerifyCode(mCameraInfo.getDeviceSerial()));
							}
							// for callback
							mEZPlayer.setHandler(mHandler);
							mEZPlayer.setSurfaceHold(mRealPlaySh);
							// 开始实时预览
							mEZPlayer.startRealPlay();
						}
					});
				}
			};

			// Each call starts a new plain thread.
			new Thread(run).start();
        } else if (mRtspUrl != null) {
            // 通过rtsp url创建播放器
            mEZPlayer = mEZOpenSDK.createPlayerWithUrl(mRtspUrl);
            if (null == mEZPlayer) {
                return;
            }
            mEZPlayer.setHandler(mHandler);
            mEZPlayer.setSurfaceHold(mRealPlaySh);
            mEZPlayer.startRealPlay();
        }
        // Shows 0% right away; player messages 100, 125, 126 and 127 then raise it to 20, 40, 60
        // and 80.
        updateLoadingProgress(0);
    }

    /**
     * Playback starts only when the device's status is 1, and only from status 0, 2, 4 or 5, so
     * calls made while trying or playing are ignored. A missing device info or any other device
     * status stops the stream and shows the not-exist tip.
     */
    private void startLoadingVideo() {
        mRealPlaySv.setVisibility(View.VISIBLE);
        if (mCameraInfo == null) {
            return;
        }
        if (mDeviceInfo != null && mDeviceInfo.getStatus() == 1) {
            if (mStatus == 0 || mStatus == 2 || mStatus == 5 || mStatus == 4) {
                startRealPlay();
            }
        } else {
            if (mStatus != 2) {
                stopRealPlay();
            }
            setRealPlayFailUI(getString(R.string.realplay_fail_device_not_exist));
        }
    }

    // 停止萤石云视频播放。
    private void stopRealPlay() {
        // The status becomes 2 even when no player exists, which lets startLoadingVideo start
        // again later.
        LogUtil.d(TAG, "stopRealPlay");
        mStatus = 2;
        if (mEZPlayer != null) {
            mEZPlayer.stopRealPlay();
        }
    }



    // 以下为UI控制函数
    // 开始加载设置相关UI参数
    private void setRealPlayLoadingUI() {
        mRealPlaySv.setVisibility(View.INVISIBLE);
        mRealPlaySv.setVisibility(View.VISIBLE);
        mRealPlayTipTv.setVisibility(View.GONE);
        mRealPlayPlayIv.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.VISIBLE);
    }

    // 停止播放设置相关UI参数
    private void setRealPlayStopUI() {
        // Shows the play icon so the user can restart the stream by tapping it.
        mLoadingLayout.setVisibility(View.GONE);
        mRealPlayTipTv.setVisibility(View.GONE);
        mRealPlayPlayIv.setVisibility(View.VISIBLE);
    }

    // 开始播放出错设置相关UI参数
    private void setRealPlayFailUI(String err) {
        // The loading layout stays visible behind the tip, and the play icon is hidden.
        mLoadingLayout.setVisibility(View.VISIBLE);
        mRealPlayTipTv.setVisibility(View.VISIBLE);
        mRealPlayTipTv.setText(err);
        mRealPlayPlayIv.setVisibility(View.GONE);
    }

    // 开始播放成功设置相关UI参数
    private void setRealPlaySuccessUI() {
        mLoadingLayout.setVisibility(View.GONE);
        mRealPlayTipTv.setVisibility(View.GONE);
        mRealPlayPlayIv.setVisibility(View.GONE);
        setRealPlaySound();
    }

    // 更新播放加载图标进度
    // progress表示更新进度条进度
    private void updateLoadingProgress(int progress) {
        // Shows the given percentage now, then after 500 ms a random value up to 19 higher: 20
        // becomes somewhere from 20 to 39.
        if (null == mRealPlayLoadingTv) {
            return;
        }

        mRealPlayLoadingTv.setText(progress + "%");
        mHandler.postDelayed(new Runnable() {
            public void run() {
                if (null != mRealPlayLoadingTv) {
                    Random rand = new Random();
                    mRealPlayLoadingTv.setText((progress + rand.nextInt(20)) + "%");
                }
            }
        }, 500);
    }

    // Handler处理播放
    @Override
    public boolean handleMessage(Message msg) {
        // Returns false, so the Handler's own handleMessage is also called after this one.
        LogUtil.i(TAG, "handleMessage:" + msg.what);
        switch (msg.what) {
            case 100: // 开始取流预览
                updateLoadingProgress(20);
                break;
            case 102: // 开始播放成功
                handlePlaySuccess(msg);
                break;
            case 103: // 开始播放失败
                handlePlayFail(msg.arg1);
                break;
            case 108:// 开始录像失败
                Utils.showToast(this, R.string.remoteplayback_record_fail);
                break;
            case 110:// 截屏失败
                Utils.showToast(this, R.string.remoteplayback_capture_fail);
                break;
            case 111: // 密码错误
                handlePasswordError(R.string.realplay_password_error_title, R.string.realplay_password_error_message3,
                        R.string.realplay_password_error_message1);
                break;
            case 112: // 设备是加密设备
                handlePasswordError(R.string.realplay_encrypt_password_error_title,
                        R.string.realplay_encrypt_password_error_message, 0);
                break;
            case 125:
                updateLoadingProgress(40);
                break;
            case 126:
                updateLoadingProgress(60);
                break;
            case 127:
                updateLoadingProgress(80);
                break;
            case MSG_PLAY_UI_UPDATE:
                updateRealPlayUI();
                break;
        }
        return false;
    }

    // 更新播放UI
    private void updateRealPlayUI() {

        // The counter wraps back to 0 when it reaches 5.
        if (mControlDisplaySec == 5) {

            mControlDisplaySec = 0;
        }

    }

    // 处理不同开始播放失败错误码
    // errorCode表示开始播放的失败错误码
    private void handlePlayFail(int errorCode) {
        // Stops first so the status is 2 and a later start is allowed. Codes that open the Ezviz
        // login page return without a tip, and the password codes hand off to handlePasswordError.
        LogUtil.d(TAG, "handlePlayFail:" + errorCode);
        stopRealPlay();
        String errorStr = null;
        switch (errorCode) {
            case 400034:
                errorStr = getString(R.string.realplay_fail_connect_device);
                break;
            case 400003:
                errorStr = getString(R.string.camera_not_online);
                break;
            case 110003:
            case 110002:
                EzvizAPI.getInstance().gotoLoginPage(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                return;
            case 101011:
                errorStr = Utils.getErrorTip(this, R.string.check_feature_code_fail, errorCode);
                break;
            case 380253:
            case 380128:
                EzvizAPI.getInstance().gotoLoginPage(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                return;
            case 120004:
                EzvizAPI.getInstance().gotoLoginPage(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                return;
            case 400901:
                errorStr = getString(R.string.realplay_fail_device_not_exist);
                break;
            case 120005:
                errorStr = Utils.getErrorTip(this, R.string.check_feature_code_fail, errorCode);
                EzvizAPI.getInstance().gotoLoginPage(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                return;
            case 400902:
                EzvizAPI.getInstance().gotoLoginPage(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                return;
            case 400037:
                mRealPlaySv.getHolder().addCallback(this);
                break;
            case 400035:
            case 400036:
                handlePasswordError(R.string.realplay_password_error_title, R.string.realplay_password_error_message3,
                        R.string.realplay_password_error_message1);
                return;
            case 380045:
                errorStr = getString(R.string.remoteplayback_over_link);
                break;
            default:
                errorStr = Utils.getErrorTip(this, R.string.realplay_play_fail, errorCode);
                break;
        }
        setRealPlayFailUI(errorStr);
    }

    // 处理密码错误
    // errorId为错误码ID，msgId为错误信息ID，desId为描述ID
    @SuppressLint("NewApi")
    private void handlePasswordError(int errorId, int msgId, int desId) {
        // Stops the stream and shows the error, leaving status 2 so a later resume can start again.
        stopRealPlay();
        setRealPlayStopUI();
        LogUtil.d(TAG, "startRealPlay");
        // Without camera info, no tip is shown.
        if (mCameraInfo != null) {
            if (mStatus == 1 || mStatus == 3) { // 1,正在尝试,不进行操作;3,已开始取流成功状态
                return;
            }
        } else {
            return;
        }

        // With no network, the network tip replaces the errorId text.
        if (!ConnectionDetector.isNetworkAvailable(this)) { // 检查网络是否可用
            setRealPlayFailUI(getString(R.string.realplay_play_fail_becauseof_network));
            return;
        }

        setRealPlayFailUI(getString(errorId));
    }

    // 处理播放成功
    // msg表示播放成功返回信息
    private void handlePlaySuccess(Message msg) {
        // Status 3 makes startRealPlay ignore further start calls until a stop.
        mStatus = 3;
        // video is ready to play
        if (msg.arg1 != 0) {
            mRealRatio = Math.min(((float) msg.arg2 / msg.arg1), 0.5625f);
        }
        setRealPlaySuccessUI();
    }

    /**
     * Runs queryDevCamera in the background and updates the UI in onPostExecute on the UI thread;
     * a null result leaves mCameraInfo unset.
     */
    private class QueryDevCameraTask extends AsyncTask<Void, Void, EZCameraInfo> {

        @Override
        protected EZCameraInfo doInBackground(Void... voids) {
            return queryDevCamera(mSerialNum);
        }

        @Override
        protected void onPostExecute(EZCameraInfo ezCameraInfo) {
            super.onPostExecute(ezCameraInfo);

            if (ezCameraInfo != null) {
                mCameraInfo = ezCameraInfo;
                initCameraUI();
            }

        }
    }

    private void setQualityMode(final int mode) {

    }


    /**
     * Gson target for the passthrough reply; the field names match the JSON keys "code" and
     * "serial_number", and getSerialNumTimer accepts only code 0.
     */
    public class SerialNumberInfo {
        private int code;
        private String serial_number;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getSerial_number() {
            return serial_number;
        }

        public void setSerial_number(String serial_number) {
            this.serial_number = serial_number;
        }
    }
}
