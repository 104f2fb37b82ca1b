/*
 * Lets the user pick saved scenes from the current family and add them as scene commands to an S1
 * cloud rule passed in through the "INTENT_ACTION" extra. Each chosen scene's devices are turned
 * into per-device commands: each device's stored JSON is parsed, an SDK control payload is built
 * and the device record is looked up. The rule is changed in place. Two list views show scenes
 * still available and scenes already in the rule. Both adapters wrap the same lists the activity
 * edits, so the activity only has to notify them. Save returns the changed rule as the result.
 */
package cn.com.broadlink.econtrol.plus.activity.s1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.db.dao.BLDeviceInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleDevTableDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLCustomSceneCmdParam;
import cn.com.broadlink.econtrol.plus.http.data.BLCutomSceneCmdItemInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1CloudIftttInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1CommandDevicelInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1CommandSceneInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;

import com.alibaba.fastjson.JSON;
import com.norvidor.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class S1SelectSceneActivity extends TitleActivity {

	private ListView				mSceneListView;
	private ListView				mSelectSceneListView;

	/**
	 * Scenes not yet in the rule; SceneAdapter wraps this same list, so removing an entry here
	 * removes its row.
	 */
	private List<BLModuleInfo>		mSceneDataList;
	/**
	 * Order values of every device and scene command already in the rule, kept sorted ascending so
	 * the last entry is the highest.
	 */
	private List<Integer>			mOrderList;

	private BLModuleInfoDao			mBLModuleInfoDao;
	private BLDeviceInfoDao			mBLDeviceInfoDao;
	private BLModuleDevTableDao		mBLModuleDevTableDao;
	private S1CloudIftttInfo		mCloudIftttInfo;

	private SceneAdapter			mSceneAdapter;
	private SelectSceneAdapter		mSelectSceneAdapter;

	public S1SelectSceneActivity() {
		mSceneDataList = new ArrayList<BLModuleInfo>();
		mOrderList = new ArrayList<Integer>();
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.s1_select_scene_layout );
		setBackWhiteVisible();
		setTitle( R.string.str_add_scene );

		// This must come before queryScene and initOrderList, which both read the rule's command
		// lists.
		mCloudIftttInfo = (S1CloudIftttInfo) getIntent().getSerializableExtra( "INTENT_ACTION" );
		queryScene();
		initOrderList();

		findView();
		setListener();

		// Wraps the rule's own scene command list, so scenes appended to it in addSceneToIfttt
		// show up after notifyDataSetChanged.
		mSelectSceneAdapter = new SelectSceneAdapter( this, mCloudIftttInfo.getCommandInfo().getSceneCommandList() );
		mSceneAdapter = new SceneAdapter( this, mSceneDataList );
		mSceneListView.setAdapter( mSceneAdapter );
		mSelectSceneListView.setAdapter( mSelectSceneAdapter );
	}

	private void findView() {
		mSceneListView = (ListView) findViewById( R.id.scene_lsit );
		mSelectSceneListView = (ListView) findViewById( R.id.select_scene_lsit );
	}

	private void setListener() {
		mSceneListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick( AdapterView<?> parent, View view, int index, long id ) {
				addSceneToIfttt( mSceneDataList.get( index ) );
			}
		} );

		// Hands the changed rule back under the same extra key it arrived with.
		setRightButtonOnClickListener( R.string.str_common_save, getResources().getColor( R.color.bl_gree_selector ),
				new OnSingleClickListener() {

					@Override
					public void doOnClick( View paramView ) {
						Intent data = new Intent();
						data.putExtra( "INTENT_ACTION", mCloudIftttInfo );
						setResult( RESULT_OK, data );
						back();
					}
				} );
	}

	/**
	 * Rebuilt from scratch each time, so duplicate orders are kept and the list always reflects
	 * the rule's current commands.
	 */
	private void initOrderList() {
		mOrderList.clear();
		for ( S1CommandDevicelInfo commandDevicelInfo : mCloudIftttInfo.getCommandInfo().getDeviceCommandList() ) {
			mOrderList.add( commandDevicelInfo.getOrder() );
		}

		for ( S1CommandSceneInfo commandSceneInfo : mCloudIftttInfo.getCommandInfo().getSceneCommandList() ) {
			mOrderList.add( commandSceneInfo.getOrder() );
		}

		Collections.sort( mOrderList );
	}

	/**
	 * Rejects scenes with no devices or with more than 8 (exactly 8 is accepted). Otherwise it
	 * appends a new scene command to the rule and moves the scene from the available list to the
	 * selected one.
	 */
	private void addSceneToIfttt( BLModuleInfo moduleInfo ) {
		try {
			List<BLModuleDevInfo> moduleDevInfos = mBLModuleDevTableDao.queryModuleDevList( moduleInfo.getModuleId() );
			if ( moduleDevInfos.isEmpty() ) {
				BLCommonUtils.toastShow( this, R.string.scene_null_content );
			}
			else if ( moduleDevInfos.size() > 8 ) {
				BLCommonUtils.toastShow( this, R.string.scene_content_too_much );
			}
			else {
				S1CommandSceneInfo sceneInfo = new S1CommandSceneInfo();
				sceneInfo.setName( moduleInfo.getName() );
				sceneInfo.setModuleId( moduleInfo.getModuleId() );

				// new scene goes after the highest existing order
				int order = 0;
				// Example: existing orders 0, 3 and 1 sort to 0, 1, 3, so the new scene gets 4.
				// With no commands at all it gets 0.
				if ( !mOrderList.isEmpty() ) {
					order = mOrderList.get( mOrderList.size() - 1 ) + 1;
				}

				sceneInfo.setOrder( order );

				List<S1CommandDevicelInfo> contentList = new ArrayList<S1CommandDevicelInfo>();

				for ( BLModuleDevInfo moduleDevInfo : moduleDevInfos ) {
					S1CommandDevicelInfo commandDevicelInfo = checkOutCommand( moduleDevInfo );

					// Devices whose stored data yields no command are dropped, so the content can
					// hold fewer entries than moduleDevInfos.
					if ( commandDevicelInfo != null ) {
						contentList.add( commandDevicelInfo );
					}
				}

				sceneInfo.setContent( contentList );
				mCloudIftttInfo.getCommandInfo().getSceneCommandList().add( sceneInfo );

				// Removing the scene keeps it from being added twice in one session.
				mSceneDataList.remove( moduleInfo );
				mSceneAdapter.notifyDataSetChanged();
				mSelectSceneAdapter.notifyDataSetChanged();

				// Recomputed so the scene just added counts toward the next new scene's order.
				initOrderList();
			}
		} catch ( SQLException e ) {
			e.printStackTrace();
		}

	}

	/**
	 * Creates the three DAOs used later by the adapters and checkOutCommand. It then loads the
	 * family's module list, queried with 5 as the second argument, and skips scenes the rule
	 * already holds.
	 */
	private void queryScene() {
		try {
			mBLModuleInfoDao = new BLModuleInfoDao( getHelper() );
			mBLDeviceInfoDao = new BLDeviceInfoDao( getHelper() );
			mBLModuleDevTableDao = new BLModuleDevTableDao( getHelper() );
			// Reads the family id from a static field on HomePageActivity, so that field must
			// already be set when this activity starts.
			List<BLModuleInfo> sceneModuleList = mBLModuleInfoDao.queryFamilyAllModuleList( HomePageActivity.mBlFamilyInfo.getFamilyId(), 5 );

			for ( int i = 0; i < sceneModuleList.size(); i++ ) {
				BLModuleInfo moduleInfo = sceneModuleList.get( i );
				if ( !isSelectScene( moduleInfo ) ) {
					mSceneDataList.add( moduleInfo );
				}
			}

		} catch ( SQLException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches by module id only; scene commands whose module id is null never match anything.
	 */
	private boolean isSelectScene( BLModuleInfo moduleInfo ) {
		for ( S1CommandSceneInfo info : mCloudIftttInfo.getCommandInfo().getSceneCommandList() ) {
			if ( info.getModuleId() != null && info.getModuleId().equals( moduleInfo.getModuleId() ) ) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Lists the scenes still available to add, loading each icon by path.
	 */
	class SceneAdapter extends ArrayAdapter<BLModuleInfo> {
		private LayoutInflater		mInflater;
		private BLImageLoaderUtils	mBlImageLoaderUtils;

		public SceneAdapter( Context context, List<BLModuleInfo> objects ) {
			super( context, 0, 0, objects );
			mInflater = LayoutInflater.from( context );
			mBlImageLoaderUtils = BLImageLoaderUtils.getInstence( context );
		}

		class ViewHolder {
			ImageView	sceneIcon;
			TextView	sceneName;
			ImageView	selectIcon;
		}

		@Override
		public View getView( final int position, View convertView, ViewGroup parent ) {
			ViewHolder viewHolder;
			// Standard holder reuse: the child views are looked up once per inflated row and kept
			// in the view's tag.
			if ( convertView == null ) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate( R.layout.s1_cloud_scene_list_item_layout, null );
				viewHolder.sceneIcon = (ImageView) convertView.findViewById( R.id.scene_icon );
				viewHolder.sceneName = (TextView) convertView.findViewById( R.id.scene_name );
				viewHolder.selectIcon = (ImageView) convertView.findViewById( R.id.icon_select );
				convertView.setTag( viewHolder );
			}
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.sceneName.setText( getItem( position ).getName() );
			mBlImageLoaderUtils.displayImage( getItem( position ).getIconPath(), viewHolder.sceneIcon, new SimpleImageLoadingListener() {

				@Override
				public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage ) {
					super.onLoadingComplete( imageUri, view, loadedImage );
					// A finished load with no bitmap falls back to the default scene icon.
					if ( loadedImage == null ) {
						((ImageView) view).setImageResource( R.drawable.scene_default_icon );
					}
				}
			} );
			return convertView;
		}

	}

	/**
	 * Lists scene commands already in the rule. Their icons are fetched from the module table by
	 * module id, because the command only stores name and id.
	 */
	class SelectSceneAdapter extends ArrayAdapter<S1CommandSceneInfo> {
		private LayoutInflater		mInflater;
		private BLImageLoaderUtils	mBlImageLoaderUtils;

		public SelectSceneAdapter( Context context, List<S1CommandSceneInfo> objects ) {
			super( context, 0, 0, objects );
			mInflater = LayoutInflater.from( context );
			mBlImageLoaderUtils = BLImageLoaderUtils.getInstence( context );
		}

		class ViewHolder {
			ImageView	sceneIcon;
			TextView	sceneName;
			ImageView	selectIcon;
		}

		@Override
		public View getView( final int position, View convertView, ViewGroup parent ) {
			ViewHolder viewHolder;
			if ( convertView == null ) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate( R.layout.s1_cloud_scene_list_item_layout, null );
				viewHolder.sceneIcon = (ImageView) convertView.findViewById( R.id.scene_icon );
				viewHolder.sceneName = (TextView) convertView.findViewById( R.id.scene_name );
				viewHolder.selectIcon = (ImageView) convertView.findViewById( R.id.icon_select );
				convertView.setTag( viewHolder );
			}
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.sceneName.setText( getItem( position ).getName() );
			// The default icon is set first so a recycled row does not keep the previous row's
			// image. Commands without a module id, or whose module is not found, keep it.
			viewHolder.sceneIcon.setImageResource( R.drawable.scene_default_icon );
			try {
				if ( getItem( position ).getModuleId() != null ) {
					// Runs a database lookup each time a row is bound.
					BLModuleInfo moduleInfo = mBLModuleInfoDao.queryForId( getItem( position ).getModuleId() );
					if ( moduleInfo != null ) {
						mBlImageLoaderUtils.displayImage( moduleInfo.getIconPath(), viewHolder.sceneIcon, new SimpleImageLoadingListener() {

							@Override
							public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage ) {
								super.onLoadingComplete( imageUri, view, loadedImage );
								if ( loadedImage == null ) {
									((ImageView) view).setImageResource( R.drawable.scene_default_icon );
								}
							}
						} );
					}
				}
			} catch ( SQLException e ) {
				e.printStackTrace();
			}

			return convertView;
		}

	}

	/**
	 * Turns one scene device entry into an S1 device command, or returns null. It returns after
	 * the first command parameter whose device exists in the device table. Later parameters are
	 * not used. Null is returned if the extend JSON parses to null or no parameter's device is
	 * found.
	 */
	public S1CommandDevicelInfo checkOutCommand( BLModuleDevInfo moduleDevInfo ) throws SQLException {

		BLCutomSceneCmdItemInfo blCutomSceneCmdItemInfo = JSON.parseObject( moduleDevInfo.getExtend(), BLCutomSceneCmdItemInfo.class );
		if ( blCutomSceneCmdItemInfo != null ) {
			for ( BLCustomSceneCmdParam blCustomSceneCmdItemInfo : blCutomSceneCmdItemInfo.getCmdParamList() ) {

				BLStdControlParam blStdControlParam = BLDevCtrDataUtils.setDevStatus( blCustomSceneCmdItemInfo );
				// The SDK encodes the standard control parameters for this device and sub-device
				// into raw bytes. These bytes are stored below as a hex string.
				byte[] returnData = BLLet.Controller.dnaControlData( moduleDevInfo.getDid(), moduleDevInfo.getSdid(), blStdControlParam );
				BLDeviceInfo info = null;
				try {
					// A failed lookup is logged and treated like a missing device, so the loop
					// moves on to the next parameter.
					info = mBLDeviceInfoDao.queryForId( moduleDevInfo.getDid() );
				} catch ( SQLException e ) {
					e.printStackTrace();
				}
				if ( info != null ) {
					S1CommandDevicelInfo s1CommandDevicelInfo = new S1CommandDevicelInfo();
					// When the SDK returns no data, the command is still returned but without a
					// command string.
					if ( returnData != null ) {
						s1CommandDevicelInfo.setCommand( info.getDeviceType(), BLCommonUtils.bytesToHexString( returnData ) );
					}
					// Integer arithmetic: a stored delay of 1500 becomes 1500 * 2 / 1000 = 3, and
					// 400 becomes 0.
					s1CommandDevicelInfo.setDelay( blCutomSceneCmdItemInfo.getDelay() * 2 / 1000 );
					// Each device command keeps its own position inside the scene; these values
					// are not added to mOrderList.
					s1CommandDevicelInfo.setOrder( moduleDevInfo.getOrderIndex() );
					// The MAC is stored without separators.
					s1CommandDevicelInfo.setMac( BLCommonUtils.getNoSplitMac( info.getMac() ) );
					s1CommandDevicelInfo.setTerminalId( info.getTerminalId() );
					s1CommandDevicelInfo.setPublicKey( info.getKey() );
					return s1CommandDevicelInfo;
				}

			}
		}

		return null;

	}

}
