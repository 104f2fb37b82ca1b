/*
 * Builds the home screen: a header with the current family's name and buttons for a family picker,
 * an add menu, voice control and edit mode, a tab strip over a ViewPager of per-room pages, and an
 * optional weather child fragment. HomePageActivity pushes the selected family in through
 * switchFamily or refreshFamilyView, which reload mRoomList from FamilyRoomRelationDao and redraw
 * the header through initView. Tab changes flow through onPageSelected, which cancels drag mode on
 * the page, resets the edit button and forwards hidden and shown events to the room fragments.
 * Scrolling the ScrollableLayout recolors the header and hides the weather view past limits
 * computed once in init.
 */
package cn.com.broadlink.econtrol.plus.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.VoiceControlActivity;
import cn.com.broadlink.econtrol.plus.activity.family.MyFamilyListActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.SceneEditActivity;
import cn.com.broadlink.econtrol.plus.activity.thrid.ThridServiceListActivity;
import cn.com.broadlink.econtrol.plus.adapter.RoomFragmentAdapter;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLAppDataUploadUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLCheckFamilyLocUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.PagerSlidingTabStrip;
import cn.com.broadlink.econtrol.plus.view.scrollview.CanScrollVerticallyDelegate;
import cn.com.broadlink.econtrol.plus.view.scrollview.ScrollableLayout;

import java.util.ArrayList;
import java.util.List;

public class HomePageFragment extends BaseFragment {

    /**
     * Request code passed to requestPermissions for the microphone and matched in
     * onRequestPermissionsResult; results with any other code are ignored there.
     */
    private static final int REQUEST_PERMISSION_RECORD_AUDIO = 9001;
    /**
     * Rooms shown for the current family, refilled in place by notifyRoomDataSetChanged; the same
     * list object is handed to RoomFragmentAdapter, and pager positions index into it.
     */
    private List<BLRoomInfo> mRoomList = new ArrayList<BLRoomInfo>();

    private PagerSlidingTabStrip mRoomTableView;
    private ImageView mFaimlyArrowView;
    private TextView mFamilyNameView, mEditView;
    private FrameLayout mTopLayout;
    private View mShadow;
    private LinearLayout mDrawerLayout, mBtnAllLayout;
    private ImageView mVoiceButton, mAddTypeButton;
    private ScrollableLayout mScrollableLayout;
    private RoomFragmentAdapter mRoomFragmentAdapter;
    /**
     * Backing list for the family popup; PopAdapter keeps this exact reference, so
     * updateFamilyListData clears and refills it rather than reassigning it.
     */
    private List<BLFamilyInfo> familyList;
    private ListView mPopFamilyList;
    /**
     * Page last reported by onPageSelected; -1 until the first selection, which onHiddenModule
     * treats as no previous page to hide.
     */
    private int mSelectRoomPosition = -1;
    private RelativeLayout mWelcomeLayout;
    private TextView mWelcomeBtn;
    private ViewPager mRoomViewPager;
    private View mPopFamily, mPopAddType;
    private PopAdapter mPopFamilyListAdapter, mPopAddTypeListAdapter;
    /**
     * Each window is created lazily by showPopup on first use and then reused; null until its
     * button is first tapped.
     */
    private PopupWindow popupWindowFamily, popupWindowAddType;
    private TextView mAddHomeView;
    private ListView mPopAddTypeList;
    private HomePageActivity mActivity;
    /**
     * Scroll limits in pixels computed in init: mMaxScrollY is how far the header collapses,
     * mMaxWeatherScrollY the distance past which the weather view is hidden.
     */
    private int mMaxScrollY, mMaxWeatherScrollY;
    private FrameLayout mWeatherFragmentLayout;
    public BLImageLoaderUtils mBlImageLoaderUtils;
    private WeatherFragment mWeatherFragment;
    /**
     * Status bar color last applied by setTabWhite or setTabNormal, reapplied in onHiddenChanged
     * when the fragment is shown again.
     */
    private int mStatusBarColor = 0;
    private BLRoomInfo mCurrentRoomInfo;
    /**
     * Family shown by this fragment, set by switchFamily or refreshFamilyView; while null,
     * initView skips the header, and isHasAnyDevice and notifyRoomDataSetChanged do nothing.
     */
    private BLFamilyInfo mBlFamilyInfo;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.home_page_fragment_layout, container, false);
        familyList = new ArrayList<BLFamilyInfo>();

        // The host must be a HomePageActivity, or this cast throws ClassCastException.
        mActivity = (HomePageActivity) getActivity();
        mBlImageLoaderUtils = mActivity.mBlImageLoaderUtils;

        // findView must run first because setListener, initView and init all dereference the views
        // it finds.
        findView(view);

        setListener();

        initView();

        // init creates mRoomFragmentAdapter and computes the scroll limits, after initView has
        // already run once.
        init();

        return view;
    }

    private void findView(View view) {
        mScrollableLayout = (ScrollableLayout) view.findViewById(R.id.scrollable_layout);
        mWeatherFragmentLayout = (FrameLayout) view.findViewById(R.id.weather_fragment);
        mDrawerLayout = (LinearLayout) view.findViewById(R.id.drawer_layout);
        mTopLayout = (FrameLayout) view.findViewById(R.id.top_layout);
        mRoomViewPager = (ViewPager) view.findViewById(R.id.room_viewpager);
        mFamilyNameView = (TextView) view.findViewById(R.id.family_name_view);
        mFaimlyArrowView = (ImageView) view.findViewById(R.id.family_arrow_view);
        mAddTypeButton = (ImageView) view.findViewById(R.id.btn_add_type);
        mVoiceButton = (ImageView) view.findViewById(R.id.btn_voice);
        mEditView = (TextView) view.findViewById(R.id.btn_edit);
        mShadow = view.findViewById(R.id.home_shadow);
        mRoomTableView = (PagerSlidingTabStrip) view.findViewById(R.id.room_tabs);
        mBtnAllLayout = (LinearLayout) view.findViewById(R.id.btn_layout);
        mWelcomeLayout = (RelativeLayout) view.findViewById(R.id.btn_add_type_dict);
        mWelcomeBtn = (TextView) view.findViewById(R.id.btn_add_type_dict_btn);

        // Both popups inflate the same list layout separately, so each has its own ListView; only
        // the family popup's bottom view is kept, as the add-family entry.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPopFamily = inflater.inflate(R.layout.pop_list_layout, null);
        mPopFamilyList = (ListView) mPopFamily.findViewById(R.id.pop_list);
        mAddHomeView = (TextView) mPopFamily.findViewById(R.id.pop_bottom_view);

        mPopAddType = inflater.inflate(R.layout.pop_list_layout, null);
        mPopAddTypeList = (ListView) mPopAddType.findViewById(R.id.pop_list);

        initPopList();
    }

    private void initPopList() {
        // The adapter wraps familyList by reference, so later refills show after
        // notifyDataSetChanged.
        mPopFamilyListAdapter = new PopAdapter<BLFamilyInfo>(getActivity(), familyList);
        mPopFamilyList.setAdapter(mPopFamilyListAdapter);

        // The order of these three entries fixes the position switch in the add-type click
        // listener: 0 adds a device, 1 creates a scene, 2 opens third-party services.
        List<String> mTypeList = new ArrayList<String>();
        mTypeList.add(getString(R.string.str_devices_add));
        mTypeList.add(getString(R.string.str_scene_add));
        mTypeList.add(getString(R.string.str_add_thrid_service));

        mPopAddTypeListAdapter = new PopAdapter<String>(getActivity(), mTypeList);
        mPopAddTypeList.setAdapter(mPopAddTypeListAdapter);
    }

    /**
     * Copies the family manager's list into familyList, marks the current family for the check
     * icon and resizes the popup list; when the manager or its list is null nothing changes and
     * the old list stays shown. Synchronized so concurrent callers don't interleave clear and
     * addAll on the shared list.
     */
    public synchronized void updateFamilyListData() {
        if (mApplication.mBLFamilyManager == null) {
            return;
        }
        ArrayList<BLFamilyInfo> familyList = mApplication.mBLFamilyManager.getFamilyList();
        if (null != familyList) {
            this.familyList.clear();
            this.familyList.addAll(familyList);
            if (null != mBlFamilyInfo) {
                // setTarget comes before notifyDataSetChanged so the redrawn rows put the check
                // icon on the current family.
                mPopFamilyListAdapter.setTarget(mBlFamilyInfo.getFamilyId());
            }

            setListViewHeight();

            mPopFamilyListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Caps the popup list at four rows: with more than four families it measures the first four
     * row views and adds three divider gaps, otherwise it wraps content. For six families with
     * rows measuring 48 px and a 1 px divider, the height is 4 * 48 + 3 * 1 = 195 px, and the
     * remaining rows scroll.
     */
    private void setListViewHeight() {
        if (mPopFamilyListAdapter.getCount() > 4) {
            int listHeight = 0;
            for (int i = 0; i < 4; i++) {
                View viewItem = mPopFamilyListAdapter.getView(i, null, mPopFamilyList);
                // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
                viewItem.measure(0, 0);
                listHeight += viewItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = mPopFamilyList.getLayoutParams();
            params.height = listHeight + (mPopFamilyList.getDividerHeight() * (4 - 1));

            mPopFamilyList.setLayoutParams(params);
        } else {
            ViewGroup.LayoutParams params = mPopFamilyList.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            mPopFamilyList.setLayoutParams(params);
        }
    }

    private void setListener() {
        // Closes the popup first, then asks the activity to switch; the position indexes
        // familyList, the same list the adapter shows.
        mPopFamilyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (null != popupWindowFamily && popupWindowFamily.isShowing()) {
                    popupWindowFamily.dismiss();
                }

                mActivity.switchFamily(familyList.get(position), true);
            }
        });

        mPopAddTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (null != popupWindowAddType && popupWindowAddType.isShowing()) {
                    popupWindowAddType.dismiss();
                }

                // Positions match the order of mTypeList built in initPopList.
                switch (position) {
                    case 0:
                        BLCheckFamilyLocUtils.getInstance(mActivity).try2AddDev();
                        BLAppDataUploadUtils.UserClick.onClickFunEntry(4, 1);
                        break;
                    case 1:
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_ACTION", true);
                        intent.setClass(getActivity(), SceneEditActivity.class);
                        startActivity(intent);
                        BLAppDataUploadUtils.UserClick.onClickFunEntry(3, 1);
                        break;
                    case 2:
                        Intent item = new Intent();
                        item.setClass(getActivity(), ThridServiceListActivity.class);
                        startActivity(item);
                        break;
                    default:
                }
            }
        });

        mWelcomeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BLCheckFamilyLocUtils.getInstance(mActivity).try2AddDev();
            }
        });

        // Refreshes the family list before showing so the popup reflects the manager's current
        // families; the add-type button hides mAddHomeView, so it is made visible again here
        // before the family popup opens.
        mDrawerLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                updateFamilyListData();
                mAddHomeView.setVisibility(View.VISIBLE);
                setListViewHeight();
                // showPopup returns the cached or new window; storing it back lets the next tap
                // toggle it closed.
                popupWindowFamily = showPopup(popupWindowFamily, mPopFamily,
                        mDrawerLayout, false);
                BLAppDataUploadUtils.UserClick.onClickFunEntry(1, 1);
            }
        });

        mAddTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAddHomeView.setVisibility(View.GONE);
                popupWindowAddType = showPopup(popupWindowAddType, mPopAddType,
                        mAddTypeButton, true);
            }

        });

        // Opens voice control directly when the microphone permission is granted; otherwise
        // requests it, and the flow continues in onRequestPermissionsResult.
        mVoiceButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                            REQUEST_PERMISSION_RECORD_AUDIO);
                } else {
                    startActivity(new Intent(getActivity(), VoiceControlActivity.class));
                }
            }
        });

        // Toggles drag mode on the current room page and keeps the label in step. A page with
        // modules switches between drag and normal, a page without modules can only leave drag
        // mode, and otherwise a toast says the room cannot be edited. Pages that are not a
        // ModuleFragment are ignored.
        mEditView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BaseFragment currentFragment = mRoomFragmentAdapter.getFragment(mRoomViewPager.getCurrentItem());
                if (currentFragment instanceof ModuleFragment) {
                    final ModuleFragment moduleFragment = (ModuleFragment) currentFragment;
                    if (moduleFragment.getModuleSize() > 0) {
                        if (moduleFragment.isDrag()) {
                            moduleFragment.onBackPressed();
                            mEditView.setText(R.string.str_common_edit);
                        } else {
                            moduleFragment.intoDrag();
                            mEditView.setText(R.string.str_common_finish);
                        }
                    } else {
                        if (moduleFragment.isDrag()) {
                            moduleFragment.onBackPressed();
                            mEditView.setText(R.string.str_common_edit);
                        } else {
                            Toast.makeText(getActivity(), R.string.cannot_edit_the_room_because_it_no_contains_modules, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            }
        });

        // Lets the ScrollableLayout ask the current room page, through the adapter and by page
        // index, whether its content can still scroll at scrollY.
        mScrollableLayout.setCanScrollVerticallyDelegate(new CanScrollVerticallyDelegate() {
            @Override
            public boolean canScrollVertically(int scrollY) {
                return mRoomFragmentAdapter.canScrollVertically(mRoomViewPager.getCurrentItem(), scrollY);
            }
        });

        mRoomTableView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The bounds check skips initCurrentRoom for positions outside mRoomList.
                if (!mRoomList.isEmpty() && position < mRoomList.size()) {
                    initCurrentRoom(mRoomList.get(position));
                }

                // Reselecting the same page sends no hide or show events; on the first selection
                // the previous index is -1, so only the new page is told it is shown.
                if (position != mSelectRoomPosition) {
                    onHiddenModule(position, mSelectRoomPosition);
                    mSelectRoomPosition = position;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mScrollableLayout.setOnPullScrollListener(new ScrollableLayout.PullScrollListener() {
            @Override
            public void onScroll(int currentY) {
                // The code compares -currentY with the limits, so the header turns white only when
                // currentY is exactly -mMaxScrollY. With mMaxScrollY 561, currentY -561 gives the
                // white style and -560 restores the normal one; with mMaxWeatherScrollY 186, the
                // weather view is hidden from -187 on.
                if (-currentY == mMaxScrollY) {
                    setTabWhite();
                } else {
                    setTabNormal();
                }

                if (-currentY > mMaxWeatherScrollY) {
                    mWeatherFragmentLayout.setVisibility(View.GONE);
                } else {
                    mWeatherFragmentLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        mAddHomeView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Closes the family popup before starting the family list activity.
                if (null != popupWindowFamily && popupWindowFamily.isShowing()) {
                    popupWindowFamily.dismiss();
                }

                Intent intent = new Intent(getActivity(), MyFamilyListActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the microphone request is handled; a denial, or an empty grantResults array from a
        // cancelled request, shows the alert pointing to app settings.
        if (REQUEST_PERMISSION_RECORD_AUDIO == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(getActivity(), VoiceControlActivity.class));
            } else {
                showNoPermissionAlert();
            }
        }
    }

    /**
     * Builds the denial message from a format string and the permission's display name; the
     * positive button opens this app's page in system settings.
     */
    private void showNoPermissionAlert() {
        String format = getString(R.string.str_denied_permission_hint, getString(R.string.str_permission_record));
        BLAlert.showDilog(getActivity(), null, format, getString(R.string.go_setting), getString(R.string.str_cancel), new BLDialogOnClickListener() {
            @Override
            public void onPositiveClick() {
                super.onPositiveClick();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getActivity().getPackageName(), null));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * Collapsed header style: dark text and icons on a light background and a white status bar.
     * The color is saved in mStatusBarColor so it can be restored after the fragment is hidden and
     * shown.
     */
    private void setTabWhite() {
        mTopLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        mFamilyNameView.setTextColor(Color.parseColor("#222222"));
        mFaimlyArrowView.setImageResource(R.drawable.icon_arrow_black_down);
        mEditView.setTextColor(Color.parseColor("#222222"));
        mVoiceButton.setImageResource(R.drawable.icon_voice_black);
        mAddTypeButton.setImageResource(R.drawable.icon_add_black);
        mActivity.setStatusBarColor(Color.WHITE);
        mStatusBarColor = Color.WHITE;
    }

    /**
     * Expanded header style with light text and icons; status bar color 0 is passed to the
     * activity and recorded in the same way.
     */
    private void setTabNormal() {
        mTopLayout.setBackgroundColor(Color.parseColor("#2b2a2833"));
        mFamilyNameView.setTextColor(Color.parseColor("#FFFFFF"));
        mFaimlyArrowView.setImageResource(R.drawable.icon_arrow_white_down);
        mEditView.setTextColor(Color.parseColor("#FFFFFF"));
        mVoiceButton.setImageResource(R.drawable.icon_voice);
        mAddTypeButton.setImageResource(R.drawable.icon_add_white);
        mActivity.setStatusBarColor(0);
        mStatusBarColor = 0;
    }

    /**
     * Creates the popup on first use, 175 dp wide, focusable and dismissed by an outside touch,
     * then toggles it: a showing popup is dismissed, a hidden one is shown along with the dimming
     * shadow. The caller must keep the returned window, since a new one is built whenever null is
     * passed.
     */
    private PopupWindow showPopup(PopupWindow popup, View view, View parent,
                                  boolean end) {
        if (null == popup) {
            int popWidth = BLCommonUtils.dip2px(getActivity(), 175);

            popup = new PopupWindow(view, popWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);
            popup.setOutsideTouchable(true);
            // Setting a background drawable lets the outside-touch setting take effect on older
            // Android versions.
            popup.setBackgroundDrawable(new BitmapDrawable());
            // Every dismissal, whether by item click, outside touch or toggle, clears both the
            // activity's menu shadow and the local shadow view turned on when showing.
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mActivity.setMenuShadow(false);
                    mShadow.setVisibility(View.GONE);
                }
            });
        }

        if (popup.isShowing()) {
            popup.dismiss();
        } else {
            mShadow.setVisibility(View.VISIBLE);
            mActivity.setMenuShadow(true);

            // The family popup (end false) drops below its anchor, offset 15 dp right and down.
            // The add-type popup uses absolute screen coordinates so it ends near the button: x =
            // anchor x - popup width + 30 dp, y = anchor y + 40 dp. If dip2px scales by 3 and the
            // anchor sits at x 900, x is 900 - 525 + 90 = 465.
            if (!end) {
                popup.showAsDropDown(parent,
                        BLCommonUtils.dip2px(getActivity(), 15),
                        BLCommonUtils.dip2px(getActivity(), 15));
            } else {
                int parentLoc[] = new int[2];
                parent.getLocationOnScreen(parentLoc);
                popup.showAtLocation(parent, Gravity.NO_GRAVITY,
                        parentLoc[0]
                                - popup.getWidth()
                                + BLCommonUtils.dip2px(getActivity(),
                                30), parentLoc[1] + BLCommonUtils.dip2px(getActivity(), 40));
            }

        }

        return popup;

    }

    /**
     * Wires the room adapter to the pager and tab strip and sizes the collapsible header from
     * dimension resources and BLSettings.P_HEIGHT. The header gets P_HEIGHT minus three module
     * heights, the tab height and 28 dp of padding; one more tab height is subtracted to give the
     * base for both scroll limits.
     */
    private void init() {
        mRoomTableView.setTextSelectColor(Color.parseColor("#222222"));
        mRoomTableView.setTextColor(Color.parseColor("#999999"));
        mRoomTableView.setTextSize(15);
        mRoomFragmentAdapter = new RoomFragmentAdapter(getChildFragmentManager(), mActivity, mRoomList);

        mRoomViewPager.setAdapter(mRoomFragmentAdapter);
        mRoomTableView.setViewPager(mRoomViewPager);

        int titleHeight = (int) getResources().getDimension(R.dimen.home_tabl_height);
        int moduleHeight = (int) getResources().getDimension(R.dimen.home_module_height_size);

        int padding = BLCommonUtils.dip2px(mActivity, 14) * 2;

        // With P_HEIGHT 1920, module height 300, tab height 120 and padding 84, the header is 1920
        // - 900 - 120 - 84 = 816 px.
        int currentViewParerHeight = (BLSettings.P_HEIGHT - (moduleHeight * 3)) - titleHeight - padding;

        FrameLayout.LayoutParams mParams = (FrameLayout.LayoutParams) mTopLayout.getLayoutParams();
        mParams.height = currentViewParerHeight;
        mTopLayout.setLayoutParams(mParams);

        // Continuing the example: 816 - 120 = 696, so if 45 dp is 135 px mMaxScrollY is 561, and
        // if 170 dp is 510 px mMaxWeatherScrollY is 186.
        currentViewParerHeight -= titleHeight;

        mMaxScrollY = currentViewParerHeight - BLCommonUtils.dip2px(mActivity, 45);
        mMaxWeatherScrollY = currentViewParerHeight - BLCommonUtils.dip2px(mActivity, 170);

        mScrollableLayout.setMaxScrollY(mMaxScrollY);
        mScrollableLayout.setDraggableView(mRoomTableView);

    }

    /**
     * Changes only the label, not the drag state of any page.
     */
    public void setEditButtonIntoDrag() {
        mEditView.setText(R.string.str_common_finish);
    }

    /**
     * Reloads the rooms to show for the current family, tells the adapter which family they belong
     * to, rebuilds the tabs and reselects the pager's page so the strip matches, then switches
     * between room content and the welcome layout. Does nothing before a family is set or before
     * init has created the adapter.
     */
    public void notifyRoomDataSetChanged() {
        if (null == mBlFamilyInfo || null == mRoomFragmentAdapter) {
            return;
        }

        try {
            FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(getHelper());

            // Cleared and refilled in place because the adapter was built with this list object.
            mRoomList.clear();
            mRoomList.addAll(familyRoomRelationDao.queryShowRoomList(mBlFamilyInfo.getFamilyId()));
            mRoomFragmentAdapter.notifyDataSetChanged(mBlFamilyInfo);
            mRoomTableView.notifyDataSetChanged();
            mRoomTableView.setCurrentItem(mRoomViewPager.getCurrentItem());

            isHasAnyDevice();
        } catch (Exception e) {
        }
    }

    public void switchRoom(BLRoomInfo roomInfo) {
        // A null room is ignored and the selection is left as it is.
        if (roomInfo != null) {
            switchRoom(roomInfo.getRoomId());
        }
    }

    public void switchRoom(String roomId) {
        // A missing activity or an empty id falls back to the first page. Otherwise the first room
        // with a matching id is selected in both pager and tab strip, and an unknown id changes
        // nothing. initCurrentRoom runs before setCurrentItem, so it cancels drag mode on the page
        // being left.
        if (mActivity == null || TextUtils.isEmpty(roomId)) {
            mRoomViewPager.setCurrentItem(0);
            mRoomTableView.setCurrentItem(0);
            return;
        }

        for (int i = 0; i < mRoomList.size(); i++) {
            if (mRoomList.get(i).getRoomId().equals(roomId)) {
                initCurrentRoom(mRoomList.get(i));
                mRoomViewPager.setCurrentItem(i);
                mRoomTableView.setCurrentItem(i);
                break;
            }
        }
    }

    public BLRoomInfo getShowRoomInfo() {
        // Returns the room at the pager's current position, or null at position 0 or when the
        // position is past the end of mRoomList.
        if (mRoomViewPager.getCurrentItem() > 0 && mRoomList.size() > mRoomViewPager.getCurrentItem()) {
            return mRoomList.get(mRoomViewPager.getCurrentItem());
        }
        return null;
    }

    public void switchFamily(BLFamilyInfo familyInfo) {
        this.mBlFamilyInfo = familyInfo;
        // The room list is reloaded before initView so the header and the current room reflect the
        // new family's rooms.
        notifyRoomDataSetChanged();
        initView();
    }

    public void refreshFamilyView(BLFamilyInfo familyInfo) {
        // Updates the header for a changed family object without reloading its rooms.
        this.mBlFamilyInfo = familyInfo;
        initView();
    }

    /**
     * Leaves drag mode without saving on the pager's current page, then updates the edit button
     * for roomInfo; a null room skips the drag check and only hides the button.
     */
    private void initCurrentRoom(BLRoomInfo roomInfo) {
        if (null != roomInfo) {
            BaseFragment currentFragment = mRoomFragmentAdapter.getFragment(mRoomViewPager.getCurrentItem());
            if (null != currentFragment && currentFragment instanceof ModuleFragment) {
                final ModuleFragment moduleFragment = (ModuleFragment) currentFragment;

                if (moduleFragment.isDrag()) {
                    moduleFragment.existDragWithOutSave();
                }
            }

            switichTopFragment(roomInfo);
        } else {
            switichTopFragment(roomInfo);
        }
    }

    /**
     * Resets the label to edit, shows the button only when a room is given, and records the room
     * as mCurrentRoomInfo.
     */
    private void switichTopFragment(BLRoomInfo roomInfo) {
        mEditView.setText(R.string.str_common_edit);
        if (roomInfo == null) {
            mEditView.setVisibility(View.GONE);
        } else {
            mEditView.setVisibility(View.VISIBLE);
        }

        mCurrentRoomInfo = roomInfo;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the header, family list, voice button and weather view on every resume, and
        // scrolls the layout back to the top.
        initView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        BaseFragment currentFragment = mRoomFragmentAdapter
                .getFragment(mSelectRoomPosition);
        if (currentFragment != null) {
            currentFragment.onHiddenChanged(hidden);
        }

        if (!hidden) {
            isHasAnyDevice();
            mActivity.setStatusBarColor(mStatusBarColor);
        }
    }

    /**
     * Tells the newly selected page it is shown and, when a previous index exists, tells that page
     * it is hidden; null fragments are skipped.
     */
    private void onHiddenModule(int showFragIndex, int hiddenFragIndex) {
        BaseFragment showFragment = mRoomFragmentAdapter.getFragment(showFragIndex);
        if (showFragment != null) {
            showFragment.onHiddenChanged(false);
        }
        if (hiddenFragIndex >= 0) {
            BaseFragment hiddenFragment = mRoomFragmentAdapter.getFragment(hiddenFragIndex);
            if (hiddenFragment != null) {
                hiddenFragment.onHiddenChanged(true);
            }
        }

    }

    /**
     * Shared refresh path called from setContentView, onResume, switchFamily and
     * refreshFamilyView. The tab strip is rebuilt only when the family name differs from the text
     * already shown, so a plain resume doesn't rebuild it.
     */
    private void initView() {
        if (null != mBlFamilyInfo && null != mFamilyNameView) {
            if (null != mBlFamilyInfo.getName()
                    && !mFamilyNameView.getText().toString()
                    .equals(mBlFamilyInfo.getName())) {
                mFamilyNameView.setText(mBlFamilyInfo.getName());
                mRoomTableView.notifyDataSetChanged();
                mRoomTableView.setCurrentItem(mRoomViewPager.getCurrentItem());
            }

            // Position 0 is excluded here as in getShowRoomInfo, so the first page's room is not
            // reapplied.
            if (mRoomViewPager.getCurrentItem() > 0 && mRoomList.size() > mRoomViewPager.getCurrentItem()) {
                initCurrentRoom(mRoomList.get(mRoomViewPager.getCurrentItem()));
            }
        }

        isHasAnyDevice();
        updateFamilyListData();

        // The voice button is shown only when BLCommonUtils.isZh reports true for the activity.
        if (BLCommonUtils.isZh(getActivity())) {
            mVoiceButton.setVisibility(View.VISIBLE);
        } else {
            mVoiceButton.setVisibility(View.GONE);
        }

        // Resets the scroll position to the top.
        mScrollableLayout.scrollTo(0, 0);

        initWeatherView();
    }

    /**
     * Shows the room content and header buttons when the current family has rooms, and the welcome
     * layout with its add-device button when it has none; nothing changes before a family is set.
     */
    private void isHasAnyDevice() {
        if (null == mBlFamilyInfo) {
            return;
        }

        if (!mRoomList.isEmpty()) {
            mWelcomeLayout.setVisibility(View.GONE);
            mScrollableLayout.setVisibility(View.VISIBLE);
            mBtnAllLayout.setVisibility(View.VISIBLE);
        } else {
            mBtnAllLayout.setVisibility(View.GONE);
            mScrollableLayout.setVisibility(View.GONE);
            mWelcomeLayout.setVisibility(View.VISIBLE);
        }
    }

    private void initWeatherView() {
        // Decides from the activity's static family field, not from mBlFamilyInfo, whether weather
        // is shown.
        if (HomePageActivity.mBlFamilyInfo != null) {
            addWeatherFragment();
        } else {
            removeWeatherFragment();
        }
    }

    /**
     * Adds the weather child fragment once and reuses it afterwards, calling its onResume directly
     * on later refreshes. Each call also sets the container's top margin to half of mMaxScrollY,
     * for example 280 px when it is 561.
     */
    private void addWeatherFragment() {
        if (mWeatherFragment == null) {
            mWeatherFragment = new WeatherFragment();
            FragmentTransaction t = getChildFragmentManager().beginTransaction();
            t.replace(R.id.weather_fragment, mWeatherFragment);
            // commitAllowingStateLoss lets the transaction run even after the state has been
            // saved, at the cost of losing it if that state is restored.
            t.commitAllowingStateLoss();
        } else {
            mWeatherFragment.onResume();
        }
        FrameLayout.LayoutParams mParams = (FrameLayout.LayoutParams) mWeatherFragmentLayout.getLayoutParams();
        mParams.topMargin = mMaxScrollY / 2;
        mWeatherFragmentLayout.setLayoutParams(mParams);
    }

    private void removeWeatherFragment() {
        if (mWeatherFragment != null) {
            FragmentTransaction t = getChildFragmentManager().beginTransaction();
            t.remove(mWeatherFragment);
            t.commitAllowingStateLoss();
            // Clearing the reference makes the next addWeatherFragment create a new instance.
            mWeatherFragment = null;

        }
    }

    @Override
    public boolean onBackPressed() {
        BaseFragment currentFragment = mRoomFragmentAdapter.getFragment(mRoomViewPager.getCurrentItem());
        if (currentFragment instanceof ModuleFragment) {
            final ModuleFragment moduleFragment = (ModuleFragment) currentFragment;
            mEditView.setText(R.string.str_common_edit);
            return moduleFragment.onBackPressed();
        } else {
            return false;
        }

    }

    /**
     * Adapter for both popups: a family row shows the name, with the check icon only on the family
     * whose id equals the target, and a string row shows the text with no icon. It reads the list
     * it was given directly, so the owner's changes appear after notifyDataSetChanged.
     */
    public class PopAdapter<T> extends BaseAdapter {
        private List<T> list;
        private Context context;
        /**
         * Id of the family to mark; null marks none.
         */
        private String target = null;

        public PopAdapter(Context context, List<T> list) {
            this.context = context;
            this.list = list;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            String msg = "";
            boolean result = false;

            // The item type decides the row text; an item of any other type gets an empty label.
            final Object item = list.get(position);

            if (item instanceof BLFamilyInfo) {
                BLFamilyInfo bean = (BLFamilyInfo) item;
                msg = bean.getName();

                if (target != null && bean.getFamilyId().equals(target)) {
                    result = true;
                }
            } else if (item instanceof String) {
                msg = (String) item;
            }

            // Rows are inflated once and reused through the ViewHolder in the tag, so the icon
            // visibility is set on every call below to clear state left from an earlier row.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.pop_list_item_layout, null);
                holder = new ViewHolder();
                convertView.setTag(holder);

                holder.text = (TextView) convertView.findViewById(R.id.text);
                holder.img = (ImageView) convertView.findViewById(R.id.img);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.text.setText(msg);

            if (result) {
                holder.img.setVisibility(View.VISIBLE);
            } else {
                holder.img.setVisibility(View.GONE);
            }

            return convertView;
        }

        private class ViewHolder {
            TextView text;
            ImageView img;
        }
    }

}
