package cn.com.broadlink.econtrol.plus.activity.account.fragment;

import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;

/**
 * Base of the fragments hosted by the account screen ({@code AccountMainActivity}): the app's
 * {@link BaseFragment} (application, database helper, {@code setContentView}).
 */
public abstract class AccountBaseFragemt extends BaseFragment {
}
