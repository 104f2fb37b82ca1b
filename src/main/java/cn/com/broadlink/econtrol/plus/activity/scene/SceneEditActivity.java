/*
 * Edits an existing scene or creates a new one. A scene has a name, a yes/no "common use" flag, an
 * optional room, an optional icon and an ordered list of device commands, each with a delay.
 * onCreate takes the module passed in (null means a new scene), loads its command rows from the
 * local database and builds the views. Child activities report back through onActivityResult,
 * which dispatches on the request code to update the name, room, command list or icon; picked
 * icons always go through the crop screen first. Save runs SaveContentTask, which uploads a new
 * icon if there is one, then sends the encrypted create or edit request, and on success writes the
 * module and its command rows to the local database before leaving.
 */
package cn.com.broadlink.econtrol.plus.activity.scene;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.CropActivity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.UpdateTypeBean;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.broadlink.econtrol.plus.common.BLBitmapUtils;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLModuleUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleDevTableDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostFileAccessor;
import cn.com.broadlink.econtrol.plus.http.data.AddPicResult;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BLCutomSceneCmdItemInfo;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleParam;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleResult;
import cn.com.broadlink.econtrol.plus.http.data.FilePostParam;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.http.data.UserIdParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLLinkagePrensenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.BLSceneDelayWheelViewAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SceneEditActivity extends TitleActivity {
    
    /**
     * onActivityResult dispatches on these codes, so each must stay distinct.
     */
    private static final int INSERT_COMMAND                = 7;
    private static final int ADD_COMMAND                   = 6;
    private static final int EDIT_COMMAND                  = 5;
    private static final int EDIT_NAME                     = 4;
    private static final int PHOTO_CODE                    = 3;
    private static final int EDIT_ICON                     = 8;
    private static final int PHOTOZOOM                     = 2;
    private static final int PHOTOHRAPH                    = 1;
    private static final int NONE                          = 0;
    private static final int ROOM_SELECT                   = 9;
    private LinearLayout   mIconLayout;
    private RelativeLayout mNameLayout;
    private RelativeLayout mTypeLayout;
    private RelativeLayout mRoomLayout;

    private ImageView      mSceneIconView;
    private TextView       mSceneNameView;
    private TextView       mSceneTypeView;
    private TextView       mRoomTypeView;

    private ListView       mCmdListView;
    private Button         mAddCommandBtn;

    /**
     * Initial name from the caller. It is shown only when no module was passed in, that is, for a
     * new scene.
     */
    private String         mName;
    /**
     * When true, a successful save opens the home page on its scene tab instead of returning the
     * saved module as an activity result.
     */
    private boolean        mFromAddMore;

    /**
     * Command rows in execution order. The adapter wraps this same list, so any add, set or remove
     * here must be followed by mSceneCmdAdapter.notifyDataSetChanged(). The row at index 0 always
     * has its delay forced to 0 by the adapter.
     */
    private List<BLModuleDevInfo> mCmdDevList = new ArrayList<>();

    /**
     * Null when creating a scene. This choice decides the add or edit endpoint, which module id is
     * stored, and whether old command rows are deleted on save.
     */
    private BLModuleInfo 		 mModuleInfo;
    private BLFamilyInfo 		 mFamilyInfo;
    private BLLinkagePrensenter  mLinkagePresenter;
    private SceneCmdAdapter 	 mSceneCmdAdapter;
    /**
     * Set only after a cropped icon has been written to the cache directory. When non-empty, the
     * save task uploads this file before saving the scene.
     */
    private String               mNewIconPath;
    /**
     * The selected room, or null for no room. A null room is sent as an empty room id.
     */
    private BLRoomInfo         mBLRoomInfo;
    
    /**
     * Values written into the module extend through reWriteSceneShow and compared against what
     * readSceneShow returns.
     */
    public static final String COMMON_USE   = "true";
    public static final String UN_COMMON_USE= "false";
    
    
    /**
     * The camera and storage permissions must both be granted before any icon source is offered.
     */
    private final String[] PERMISSIONS = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final int REQUEST_PERMISSIONS = 9001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_scene_layout);
        setTitle(R.string.str_add_scene_custom_scene);
        setBackWhiteVisible();

        // The family is read from a static field on the home page. Save uses it for the family id
        // and version, so it must be set before this screen opens.
        mFamilyInfo = HomePageActivity.mBlFamilyInfo;

        mModuleInfo  = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mName        = getIntent().getStringExtra("INTENT_NAME");
        mFromAddMore = getIntent().getBooleanExtra("INTENT_ACTION", false);

        mLinkagePresenter = new BLLinkagePrensenter(this);

        // The order matters: initData fills mCmdDevList before initView wraps it in the adapter,
        // and refreshView then picks between the empty-state button and the list from that
        // content.
        findView();
        setListener();
        initData();
        initView();
        refreshView();
    }

    private void findView() {
        mIconLayout    = (LinearLayout)   findViewById(R.id.icon_layout);
        mNameLayout    = (RelativeLayout) findViewById(R.id.name_layout);
        mTypeLayout    = (RelativeLayout) findViewById(R.id.type_layout);
        mRoomLayout    = (RelativeLayout) findViewById(R.id.room_layout);
        mSceneIconView = (ImageView)      findViewById(R.id.scene_icon_view);
        mSceneNameView = (TextView)       findViewById(R.id.scene_name_view);
        mSceneTypeView = (TextView)       findViewById(R.id.scene_type_view);
        mRoomTypeView  = (TextView)       findViewById(R.id.scene_room_view);
        mCmdListView   = (ListView)       findViewById(R.id.dev_listview);
        mAddCommandBtn = (Button)         findViewById(R.id.btn_add_command);
    }

    private void setListener() {
        mIconLayout.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				// When permissions are still missing, the icon picker is opened later from
				// onRequestPermissionsResult, and only if every permission was granted.
				if(initPermission()){
                    selectIcon();
                }
			}
		});
        mNameLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View arg0) {
                Intent intent = new Intent();
                // The current text is passed so the name editor starts from it. The edited name
                // comes back under the EDIT_NAME request code.
                intent.putExtra("INTENT_NAME", mSceneNameView.getText().toString());
                intent.setClass(SceneEditActivity.this, SceneNameEditActivity.class);
                startActivityForResult(intent, EDIT_NAME);
            }
        });
        mTypeLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View arg0) {
            	selectType();
            }
        });
        mRoomLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View arg0) {
            	selectRoom();
            }
        });
        mAddCommandBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View arg0) {
                // The index is ignored for ADD_COMMAND because editCmd appends the returned
                // command to the end of the list.
                addCammendActivity(ADD_COMMAND, 0);
            }
        });
        // The title-bar save button checks the name, the type and that at least one command
        // exists, then starts the background save.
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_green_nor_color),
                new OnSingleClickListener() {

                    @Override
                    public void doOnClick(View arg0) {
                        saveSceneContent();
                    }
                });
    }

    /**
     * Returns true only when every permission in PERMISSIONS is already granted. Otherwise it
     * requests them all and returns false, so the caller must not continue.
     */
    private boolean initPermission() {
        boolean allGranted = true;
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        if (!allGranted) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSIONS);
        }
        return allGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            // An empty grantResults array (an interrupted request) counts as denied, so the icon
            // picker only opens when at least one result exists and all of them are granted.
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (!allGranted) {
                showNoPermissionAlert();
            } else {
                selectIcon();
            }
        }
    }

    private void showNoPermissionAlert() {
        // Storage and camera are named together because the request always asks for both.
        String message = getString(R.string.str_denied_permission_hint, getString(R.string.str_permission_storage) + "，" + getString(R.string.str_permission_camera));
        BLAlert.showDilog(this, getString(R.string.str_common_hint), message, getString(R.string.go_setting), getString(R.string.str_cancel), new BLDialogOnClickListener() {
            @Override
            public void onPositiveClick() {
                super.onPositiveClick();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null));
                // A new task is needed so the system app-details settings screen opens outside
                // this activity's task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

	/**
	 * Opens the device and command picker. The request code tells onActivityResult whether to
	 * append, insert at the index or replace at the index, and the picker sends the index back in
	 * INTENT_INDEX.
	 */
	private void addCammendActivity(int requsetCode, int index) {
        Intent intent = new Intent();
        intent.setClass(SceneEditActivity.this, SceneSelectDevListActivity.class);
        intent.putExtra("INTENT_CLASS", SceneEditActivity.class.getName());
        intent.putExtra("INTENT_INDEX", index);
        startActivityForResult(intent, requsetCode);
    }

    private void initView() {
        mSceneNameView.setTextColor(getResources().getColor(R.color.bl_black_color));

        mSceneCmdAdapter = new SceneCmdAdapter(this, mCmdDevList);

        // The footer holds a second add button, so commands can still be added once the list is
        // visible and the standalone button is hidden.
        View footer = this.getLayoutInflater().inflate(R.layout.scene_cmd_list_footer_layout, null);
        mCmdListView.addFooterView(footer);
        mCmdListView.setAdapter(mSceneCmdAdapter);

        mRoomTypeView.setText(R.string.str_appliances_choose_room_please);
        if (mModuleInfo != null) {
            mSceneNameView.setText(mModuleInfo.getName());

            // Any stored value other than "false", including a missing one, shows the scene as
            // common use.
            if(!UN_COMMON_USE.equals(BLModuleUtils.readSceneShow(mModuleInfo.getExtend()))){
            	mSceneTypeView.setText(R.string.str_common_yes);
            }else{
            	mSceneTypeView.setText(R.string.str_common_no);
            }
            initRoomView(mModuleInfo.getRoomId());
        } else {
            // A new scene starts as common use.
            mSceneNameView.setText(mName);
            mSceneTypeView.setText(R.string.str_common_yes);
        }

        footer.findViewById(R.id.btn_add_command).setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View arg0) {
                addCammendActivity(ADD_COMMAND, 0);
            }
        });

        // An existing remote icon is shown until a newly cropped image replaces it in the view.
        if (mModuleInfo != null && !TextUtils.isEmpty(mModuleInfo.getIconPath())) {
            BLImageLoaderUtils.getInstence(this).displayImage(mModuleInfo.getIconPath(), mSceneIconView, null);
        }
    }

    private void refreshView() {
        // With no commands, the standalone add button replaces the list. Because the adapter calls
        // this on every data change, removing the last command brings the button back.
        if (mCmdDevList.isEmpty()) {
            mAddCommandBtn.setVisibility(View.VISIBLE);
            mCmdListView.setVisibility(View.GONE);
        } else {
            mAddCommandBtn.setVisibility(View.GONE);
            mCmdListView.setVisibility(View.VISIBLE);
        }
    }

    private void selectIcon() {

        // The item order fixes the indices in the switch below: 0 for camera, 1 for gallery, 2 for
        // the image library.
        BLListAlert.showAlert(this, null,
                new String[] { getString(R.string.str_common_take_photo), getString(R.string.str_common_choose_from_photos), getString(R.string.str_common_choose_from_imagelib) },
                new BLListAlert.OnItemClickLister() {

                    @Override
                    public void onClick(int index) {
                        switch (index) {
                            case 0:
                                initCamera();
                                break;
                            case 1:
                                startToImage();
                                break;
                            case 2:
                                startToImageLib();
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    private void initRoomView(String roomId) {
        // An empty id clears the room, so a scene with no room is saved with an empty room id.
        if (TextUtils.isEmpty(roomId)) {
            mRoomTypeView.setText(R.string.str_appliances_choose_room_please);
            mBLRoomInfo = null;
        } else {
            try {
                // When the id is not found locally, the room stays null and the label keeps its
                // previous text. Database errors are only logged.
                mBLRoomInfo = new BLRoomInfoDao(getHelper()).queryForId(roomId);
                if(mBLRoomInfo != null) {
                	mRoomTypeView.setText(mBLRoomInfo.getName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    private void selectRoom() {
        Intent html5Intent = new Intent();
        // The current room is passed so the picker can preselect it. The picker returns a room id,
        // not an object, in INTENT_VALUE.
        html5Intent.putExtra("INTENT_ROOM", mBLRoomInfo);
        html5Intent.setClass(this, RoomSelectActivity.class);
        startActivityForResult(html5Intent, ROOM_SELECT);
    }

    /**
     * The type is stored only as the displayed yes/no text, and saveSceneContent compares that
     * text with the "yes" string to get the flag.
     */
    private void selectType() {
        BLListAlert.showAlert(this, null,
                new String[] { 
        		getString(R.string.str_common_yes), getString(R.string.str_common_no),
                },
                new BLListAlert.OnItemClickLister() {

                    @Override
                    public void onClick(int index) {
                        switch (index) {
                            case 0:
                                mSceneTypeView.setText(R.string.str_common_yes);
                                break;
                            case 1:
                                mSceneTypeView.setText(R.string.str_common_no);
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    private void initCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        // The camera writes to temp.png in the cache directory through a FileProvider URI.
        // onActivityResult reads the same file path for PHOTOHRAPH.
        Uri uri = FileProvider.getUriForFile(this, "cn.net.cloudthink.smarthome.fileprovider", new File(BLStorageUtils.CACHE_PATH, "temp.png"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, PHOTOHRAPH);
    }

    private void startToImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PHOTOZOOM);// 采用ForResult打开或者委托打开相册
    }

    private void startToImageLib() {
        UpdateTypeBean updateTypeBean = new UpdateTypeBean();
        updateTypeBean.setUpdateCmd(1);
        // The module id is filled in only when editing. A new scene has no id yet.
        if (mModuleInfo != null) {
            updateTypeBean.setId(mModuleInfo.getModuleId());
        }
        updateTypeBean.setIdType(String.valueOf(1));
        updateTypeBean.setOrther(String.valueOf(10));

        Intent intent = new Intent(this, ImageLibMainActivity.class);
        intent.putExtra("imagelib_update_cmd", updateTypeBean);
        startActivityForResult(intent, EDIT_ICON);
    }

    /**
     * Applies a command returned by the picker. EDIT_COMMAND replaces the row at the index,
     * INSERT_COMMAND inserts before it and ADD_COMMAND appends. A null command leaves the list
     * unchanged.
     */
    private void editCmd(int requestCode, Intent data) {
        BLModuleDevInfo cmd = (BLModuleDevInfo) data.getSerializableExtra("INTENT_OBJECT");
        int index = data.getIntExtra("INTENT_INDEX", 0);
        if (cmd != null) {
            if (requestCode == EDIT_COMMAND) {
                // The replacement command keeps the delay of the row it replaces. For example, if
                // the old row had a delay of 5000 and the new command had none, the saved extend
                // ends up with delay 5000.
                BLCutomSceneCmdItemInfo delayInfo = JSON.parseObject(
                        mCmdDevList.get(index).getExtend(), BLCutomSceneCmdItemInfo.class);
                if (delayInfo != null) {
                    int delay = delayInfo.getDelay();
                    BLCutomSceneCmdItemInfo  extern = JSON.parseObject(cmd.getExtend(), BLCutomSceneCmdItemInfo.class);
                    extern.setDelay(delay);
                    cmd.setExtend(JSON.toJSONString(extern));
                }
                mCmdDevList.set(index, cmd);
            } else if (requestCode == INSERT_COMMAND) {
                mCmdDevList.add(index, cmd);
            } else {
                mCmdDevList.add(cmd);
            }
            mSceneCmdAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Activity.RESULT_CANCELED is 0, so a cancelled child activity changes nothing.
        if (resultCode == NONE) {
            return;
        }
        // The three command codes all go to editCmd and stop here, so they never reach the icon or
        // room branches below.
        if(requestCode == ADD_COMMAND || requestCode == INSERT_COMMAND || requestCode == EDIT_COMMAND){
        	editCmd(requestCode, data);
        	return;
        }
        
        if (requestCode == EDIT_NAME) {
            mSceneNameView.setText(data.getStringExtra("INTENT_NAME"));
            return;
        }
        // 裁剪拍照得到的图片
        if (requestCode == PHOTOHRAPH) {
            // The camera result is handled before the null-data check because, when EXTRA_OUTPUT
            // is given, the picture is in the temp file and the returned intent may be null.
            startPhotoZoom(null, BLStorageUtils.CACHE_PATH + File.separator + "temp.png");
        }
        if (data == null) {
            return;
        }

        if (requestCode == PHOTOZOOM) {
            // The gallery returns a content URI, so the crop screen gets a URI instead of a file
            // path.
            startPhotoZoom(data.getData(), null);
        }
        // 处理结果
        if (requestCode == EDIT_ICON && resultCode == Activity.RESULT_OK) {
            String imagePath = data.getStringExtra("INTENT_PHONE");

            // The image library returns a file path, which is cropped the same way as a camera
            // photo.
            startPhotoZoom(null, imagePath);
        }

        if (requestCode == PHOTO_CODE && resultCode == Activity.RESULT_OK) {
            // The crop screen returns a file path in the "data" extra. The bitmap is scaled to
            // 300×300 and then made circular before it is shown.
            Bitmap bitmap = BLBitmapUtils.changBitmapSize(BLBitmapUtils.getBitmapFromFile(new File(data.getStringExtra("data"))), 300, 300);
            bitmap = BLBitmapUtils.toImageCircle(bitmap);
            mSceneIconView.setImageDrawable(new BitmapDrawable(bitmap));

            // A millisecond timestamp name keeps each crop in its own cache file. mNewIconPath
            // then marks the icon for upload on save.
            String fileName = System.currentTimeMillis() + ".png";
            BLFileUtils.saveBitmapToFile(bitmap, BLStorageUtils.CACHE_PATH, fileName);
            mNewIconPath = BLStorageUtils.CACHE_PATH + File.separator + fileName;
        }
        // The room picker returns a room id, which initRoomView resolves against the local room
        // table.
        if (requestCode == ROOM_SELECT && resultCode == Activity.RESULT_OK) {
            initRoomView(data.getStringExtra("INTENT_VALUE"));
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Takes either a URI or a file path, and leaves the other null. The crop size is 160×160, and
     * the result comes back under PHOTO_CODE.
     */
    public void startPhotoZoom(Uri uri, String path) {
    	Intent intent = new Intent();
		intent.putExtra("INTENT_CROP_X", 160);
		intent.putExtra("INTENT_CROP_Y", 160);
		intent.putExtra("INTENT_IMAGE_URI", uri);
		intent.putExtra("INTENT_IMAGE_PATH", path);
		intent.setClass(this, CropActivity.class);
		startActivityForResult(intent, PHOTO_CODE);
    }

    /**
     * Validation runs in order: name, then type, then at least one command. The first failure
     * shows a toast and nothing is saved.
     */
    private void saveSceneContent() {
        String name = mSceneNameView.getText().toString();
        String type = mSceneTypeView.getText().toString();
        if (TextUtils.isEmpty(name)) {
            BLCommonUtils.toastShow(this, R.string.str_settings_enter_place_name);
            return;
        }
        if (TextUtils.isEmpty(type)) {
            BLCommonUtils.toastShow(this, R.string.str_settings_choose_scene_type);
            return;
        }
		if (mCmdDevList.isEmpty()) {
			BLCommonUtils.toastShow(this, R.string.scene_null_content);
		} else {
			// The flag is taken from the displayed text, so it is true only when the label matches
			// the "yes" string.
			boolean common_use = getString(R.string.str_common_yes).equals(type);
			// The task receives the name at index 0 and the "true"/"false" flag at index 1.
			new SaveContentTask().execute(new String[] { name , common_use?COMMON_USE:UN_COMMON_USE});
		}
    }

    /**
     * save task
     */
    private class SaveContentTask extends AsyncTask<String, Void, CreateModuleResult> {

        /**
         * Shown in onPreExecute and dismissed in onPostExecute, so it stays up for the whole
         * network round trip.
         */
        private BLProgressDialog progressDialog;
        /**
         * Built in doInBackground and read in onPostExecute to write the same values to the local
         * database.
         */
        private ModuleInfo       cloudModuleInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(SceneEditActivity.this, R.string.str_common_saving);
            progressDialog.show();
        }

        @Override
        protected CreateModuleResult doInBackground(String... arg0) {
            
            //icon pic post
            String iconPath = null;
            // A new icon must upload successfully, or the whole save stops and returns null.
            // Without a new icon, an edited scene keeps its current icon path and a new scene has
            // none.
            if(!TextUtils.isEmpty(mNewIconPath)){
            	iconPath = postPic();
                if (iconPath == null) { // post icon error
                	return null;
                }
            }else if(mModuleInfo!=null){
            	iconPath = mModuleInfo.getIconPath();
            }

            //save
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(SceneEditActivity.this);
            // A timestamp result supplies both the AES key and the timestamp used in the
            // signature. Without it, nothing is sent.
            if (timestampResult == null || timestampResult.getError() != 0) { // get error timestamp
                return null;
            }
            String name = arg0[0];
            String commonUse = arg0[1];
            
            CreateModuleParam createModule = new CreateModuleParam();
            createModule.setUserid(AppContents.getUserInfo().getUserId());
            createModule.setVersion(mFamilyInfo.getVersion());

            cloudModuleInfo = new ModuleInfo();
            if (mModuleInfo != null) {
                cloudModuleInfo.setModuleid(mModuleInfo.getModuleId());
                // Editing rewrites only the show flag inside the existing extend and keeps the
                // rest. A new scene starts from an empty extend.
                cloudModuleInfo.setExtend(BLModuleUtils.reWriteSceneShow(mModuleInfo.getExtend(),commonUse));
                cloudModuleInfo.setExtern(mModuleInfo.getExtern());
            } else {
                cloudModuleInfo.setExtend(BLModuleUtils.reWriteSceneShow("",commonUse));
            }
            cloudModuleInfo.setFamilyid(mFamilyInfo.getFamilyId());
            cloudModuleInfo.setModuletype(BLModuleType.T_SCENE);
            cloudModuleInfo.setName(name);
            cloudModuleInfo.setIcon(iconPath);
            cloudModuleInfo.setFlag(BLModuleType.FLAG_HIDDEN);
            // Move type 1 is sent in both branches. Only the room id differs, and it is empty when
            // no room is chosen.
            if(mBLRoomInfo != null){
            	cloudModuleInfo.setRoomid(mBLRoomInfo.getRoomId());
            	createModule.setMovetype(1);
            	createModule.setNewroomid(mBLRoomInfo.getRoomId());
            }else{
            	cloudModuleInfo.setRoomid("");
            	createModule.setMovetype(1);
            	createModule.setNewroomid("");
            }

            // Each command becomes one device entry, in list order. Its extend JSON, which holds
            // the name and delay, is sent as the content.
            for (BLModuleDevInfo subDevInfo : mCmdDevList) {
                ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
                moduleContent.setDid(subDevInfo.getDid());
                moduleContent.setSdid(subDevInfo.getSdid());
                moduleContent.setContent(subDevInfo.getExtend());
                cloudModuleInfo.getModuledev().add(moduleContent);
            }

            createModule.setModuleinfo(cloudModuleInfo);

            String upString = JSON.toJSONString(createModule);
            // The JSON body is encrypted with the key from the timestamp result. The signature is
            // an MD5 over the plain body, a fixed string, the timestamp and the user id.
            byte[] anniuJsonString = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), upString);
            UserHeadParam userHeadParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(upString
                    + "YOUR_SIGN_SALT" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));

            userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            userHeadParam.setFamilyid(mFamilyInfo.getFamilyId());

            // Without a module the add endpoint is used, and with one the edit-with-room endpoint.
            // Both take the same encrypted body and header.
            CreateModuleResult result = new FamilyHttpPostAccesser(SceneEditActivity.this).execute(
                            (mModuleInfo == null) ? BLApiUrls.Family.ADD_MODULE() : BLApiUrls.Family.EDIT_MODULE_INFO_AND_ROOM(),
                            mFamilyInfo.getFamilyId(), userHeadParam, anniuJsonString, CreateModuleResult.class);
            // an edited scene may be referenced by linkages, refresh them
            if (result != null && result.isSuccess() && mModuleInfo != null) {
                mLinkagePresenter.updateLinkage(mFamilyInfo.getFamilyId());
            }
            return result;
        }

        @Override
        protected void onPostExecute(CreateModuleResult result) {
            super.onPostExecute(result);
            // The dialog is not dismissed once the activity is finishing.
            if (!SceneEditActivity.this.isFinishing()) {
                progressDialog.dismiss();
            }
            // On failure (null result or a non-zero error), the screen stays open with the user's
            // edits and nothing is written locally.
            if (result != null && result.getError() == 0) {

                // The family version from the server is stored locally so later requests send the
                // current version.
                mFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mFamilyInfo);

                // Returns null if the local write fails. In that case the caller gets a null
                // INTENT_MODULE extra.
                BLModuleInfo moduleInfo = saveModuleInfoToDB(result, cloudModuleInfo);

                // When opened from the add-more flow, the home page is opened on its scene tab
                // instead of returning a result.
                if (mFromAddMore) {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_PAGE_ID", HomePageActivity.PAGE_SCENE);
                    intent.setClass(SceneEditActivity.this, HomePageActivity.class);
                    startActivity(intent);
                } else {
                    Intent data = new Intent();
                    data.putExtra("INTENT_MODULE", moduleInfo);
                    setResult(Activity.RESULT_OK, data);
                }

                back();
            }
        }

        /**
         * Writes the saved module and its commands to the local database. For an edit, the
         * module's old command rows are deleted first, so the table ends up holding exactly the
         * current list.
         */
        private BLModuleInfo saveModuleInfoToDB(CreateModuleResult result, ModuleInfo cloudInfo) {

            try {
                BLModuleInfo moduleInfo = new BLModuleInfo();
                // An edit keeps its existing id. A new scene takes the id the server assigned in
                // the result.
                moduleInfo.setModuleId((mModuleInfo != null) ? mModuleInfo.getModuleId() : result.getModuleid());
                moduleInfo.setFamilyId(mFamilyInfo.getFamilyId());
                moduleInfo.setName(cloudInfo.getName());
                moduleInfo.setExtend(cloudInfo.getExtend());
                moduleInfo.setType(cloudInfo.getModuletype());
                moduleInfo.setIconPath(cloudInfo.getIcon());
                moduleInfo.setRoomId(cloudInfo.getRoomid());
                moduleInfo.setExtern(cloudInfo.getExtern());

                new BLModuleInfoDao(getHelper()).createOrUpdate(moduleInfo);

                BLModuleDevTableDao dao = new BLModuleDevTableDao(getHelper());
                if (mModuleInfo != null) {
                    dao.deleteByModuleId(mModuleInfo.getModuleId());
                }

                // Each command row is stamped with the module id before insertion. This also
                // changes the objects held by the adapter.
                for (BLModuleDevInfo devInfo : mCmdDevList) {
                    devInfo.setModuleId(moduleInfo.getModuleId());
                }

                dao.insertData(mCmdDevList);

                return moduleInfo;
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }

        // post scene icon
        private String postPic() {
            // Uploads the cropped icon file as a multipart post and returns the server's picture
            // path, or null on any failure. The signed and encrypted body here is only the user
            // id.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(SceneEditActivity.this);

            if (timestampResult == null || timestampResult.getError() != 0) { // get
                // error
                // timestamp
                return null;
            }
            UserIdParam userIdParam = new UserIdParam();
            userIdParam.setUserid(AppContents.getUserInfo().getUserId());
            String userIdString = JSON.toJSONString(userIdParam);
            byte[] anniuJsonString = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), userIdString);
            UserHeadParam userHeadParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(userIdString
                    + "YOUR_SIGN_SALT" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));

            userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            userHeadParam.setLanguage(BLCommonUtils.getLanguage());

            FilePostParam param = new FilePostParam();
            param.setText(anniuJsonString);
            // Reads the file written after cropping. mNewIconPath must not be empty when this
            // runs.
            param.setPicdata(new File(mNewIconPath));

            BLHttpPostFileAccessor accessor = new BLHttpPostFileAccessor(SceneEditActivity.this);
            AddPicResult addPicResult = accessor.execute(BLApiUrls.Family.ADD_PIC(), userHeadParam, param, AddPicResult.class);

            return (addPicResult != null && addPicResult.getError() == 0) ? addPicResult.getPicpath() : null;
        }

    }

    /**
     * Row adapter over mCmdDevList. Each row shows a command name and a delay button, and the
     * first row instead shows a start marker.
     */
    private class SceneCmdAdapter extends ArrayAdapter<BLModuleDevInfo> {

        private class ViewHolder {
            ImageView topView;
            Button    delayBtn;
            TextView  cmdNameView;
        }

        public SceneCmdAdapter(Context context, List<BLModuleDevInfo> objects) {
            // The resource ids are 0 because getView inflates its own layout and never uses
            // ArrayAdapter's default view.
            super(context, 0, 0, objects);
        }            
        
        /**
         * Every data change also calls refreshView, so the switch between the add button and the
         * list always follows the list's size.
         */
        @Override
        public void notifyDataSetChanged() {
        	super.notifyDataSetChanged();
        	refreshView();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.scene_cmd_list_item_layout, null);
                viewHolder.topView = (ImageView) convertView.findViewById(R.id.top_point_view);
                viewHolder.delayBtn = (Button) convertView.findViewById(R.id.delay_btn);
                viewHolder.cmdNameView = (TextView) convertView.findViewById(R.id.cmd_name_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The command's name and delay come from its extend JSON. When that parses to null,
            // the row shows no name and its delay button does nothing.
            final BLCutomSceneCmdItemInfo cmdItemInfo = JSON.parseObject(getItem(position).getExtend(), BLCutomSceneCmdItemInfo.class);
            // The first command runs without a delay. A non-zero delay on it is reset to 0 and
            // written back into the row's extend, so that zero is also what gets saved.
            if (position == 0) { // first item not delay
            	if(cmdItemInfo != null && cmdItemInfo.getDelay() != 0){
            		cmdItemInfo.setDelay(0);
            		getItem(position).setExtend(JSON.toJSONString(cmdItemInfo));
            	}
                viewHolder.topView.setVisibility(View.VISIBLE);
                viewHolder.delayBtn.setVisibility(View.GONE);
            } else {
                viewHolder.topView.setVisibility(View.GONE);
                viewHolder.delayBtn.setVisibility(View.VISIBLE);
            }

            if (cmdItemInfo != null) {
            	
                viewHolder.cmdNameView.setText(cmdItemInfo.getName());
                // Delays are in milliseconds. From 60000 up they show as whole minutes with
                // integer division, so 90000 shows "1m". Below that they show as seconds, so 1500
                // shows "1.5s".
                if(cmdItemInfo.getDelay() > 59999){
                	viewHolder.delayBtn.setText(String.valueOf(cmdItemInfo.getDelay()/60000) + "m");
                }else{
                	viewHolder.delayBtn.setText(String.valueOf(cmdItemInfo.getDelay()/1000.0F) + "s");
                }
                
            }

            viewHolder.delayBtn.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View arg0) {
                    // The listener captures this row's parsed info, so the picked delay is written
                    // into that object and then back into the row's extend.
                    selectDelayTimerAlert(getItem(position), cmdItemInfo);
                }
            });

            viewHolder.cmdNameView.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View arg0) {
                    // Tapping the name opens the insert, edit and delete actions for this row
                    // position.
                    cmdEditAlert(position);
                }
            });

            return convertView;
        }

        /**
         * The action array's order fixes the indices: 0 inserts a new command before this row, 1
         * replaces this row, and 2 deletes it.
         */
        private void cmdEditAlert(final int index) {
            BLListAlert.showAlert(SceneEditActivity.this, null, getResources().getStringArray(R.array.scene_more_action_array), new BLListAlert.OnItemClickLister() {

                @Override
                public void onClick(int listIndex) {
                    switch (listIndex) {
                        case 0:
                        	addCammendActivity(INSERT_COMMAND, index);
                            break;
                        case 1:
                        	addCammendActivity(EDIT_COMMAND, index);
                            break;
                        case 2:
                            // Deleting row 0 makes the next row the first one, and its delay is
                            // zeroed the next time the list is drawn.
                            mCmdDevList.remove(index);
                            mSceneCmdAdapter.notifyDataSetChanged();
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        /**
         * update cmd timer info.
         * 
         * @param moduleDevInfo
         * @param cmdItemInfo
         */
        private void selectDelayTimerAlert(final BLModuleDevInfo moduleDevInfo, final BLCutomSceneCmdItemInfo cmdItemInfo) {
            // Rows whose extend could not be parsed have no delay to edit.
            if (cmdItemInfo == null) {
                return;
            }
            BLSceneDelayWheelViewAlert.showAlert(SceneEditActivity.this, cmdItemInfo.getDelay(),
                    new BLSceneDelayWheelViewAlert.OnValueSelectListener() {

                        @Override
                        public void onSelect(int value) {
                            cmdItemInfo.setDelay(value);
                            // The new delay goes into the row's extend JSON, which is what the
                            // save task sends as each command's content.
                            moduleDevInfo.setExtend(JSON.toJSONString(cmdItemInfo));
                            mSceneCmdAdapter.notifyDataSetChanged();
                        }
                    });
        }

    }
    
    
    /**
     * Loads the existing scene's command rows from the local table into mCmdDevList. Any exception
     * leaves the list empty.
     */
    private void initData() {

        try {
            if (mModuleInfo != null) {
                // The rows come back in the table's stored order, which becomes the order shown
                // and saved.
                List<BLModuleDevInfo> modeList = new BLModuleDevTableDao(getHelper()).queryModuleDevList(mModuleInfo.getModuleId());
                mCmdDevList.clear();
                mCmdDevList.addAll(modeList);
            }
        } catch (Exception e) {
        }
    }
    
}
