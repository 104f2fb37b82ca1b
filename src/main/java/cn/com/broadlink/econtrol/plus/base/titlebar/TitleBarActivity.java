package cn.com.broadlink.econtrol.plus.base.titlebar;

import cn.com.broadlink.econtrol.plus.activity.TitleActivity;

/**
 * The title-bar screen under the name some screens import; it is {@link TitleActivity} (same
 * title, back button and right buttons).
 */
public class TitleBarActivity extends TitleActivity {
}
