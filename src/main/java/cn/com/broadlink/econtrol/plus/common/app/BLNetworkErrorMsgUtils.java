/*
 * Maps a numeric error code to a localized message from app resources. Several codes share one
 * message, and messages built with a format argument also carry the code itself.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.content.Context;

import cn.com.broadlink.econtrol.plus.R;

public class BLNetworkErrorMsgUtils {

	/**
	 * Every listed code reads its text through context. Only the default branch avoids it.
	 */
	public static String codeMessage(Context context,int networkErrorCode) {
		switch (networkErrorCode) {
			case 14:
				return context.getString(R.string.str_common_error_script_validation);
			case 16:
				return context.getString(R.string.str_common_error_execution_script);
			case -7:
				return context.getString(R.string.str_common_authentication_failed_and_device_reset);
			case -4007:
			case -4011:
			case -4015:
			case -4026:
				// The code is passed as a format argument, so -4011 produces the data-error
				// message carrying -4011.
				return context.getString(R.string.str_common_data_error,networkErrorCode);
			case -4020:
			case -4030:
				return context.getString(R.string.str_common_error_script);
			case -4023:
			case -2002:
			case -4034:
			case -4036:
			case -4014:
				return context.getString(R.string.str_common_authentication_failed,networkErrorCode);
			case -4035:
				return context.getString(R.string.str_common_server_init);
			case -4029:
			case -4028:
			case -4012:
			case -4022:
				return context.getString(R.string.str_common_control_failed,networkErrorCode);
			case -4033:
			case -4018:
			case -4003:
				return context.getString(R.string.str_common_system_call_failed, networkErrorCode);
			case -4000:
				return context.getString(R.string.str_common_time_out);
			case -4001:
				return context.getString(R.string.str_common_device_out_of_lan);
			case -4002:
				return context.getString(R.string.str_common_cancel_configuration);
			case -4013:
				return context.getString(R.string.str_common_failed_dns);
			case -4024:
				return context.getString(R.string.str_common_too_frequent_operation);
			case -4025:
				return context.getString(R.string.str_common_not_support_remote_operations);
			case -4017:
					// -4017 gets the same data-error message as the -4007 group.
					return context.getString(R.string.str_common_data_error,networkErrorCode);
			case -3:
				return context.getString(R.string.str_devices_off_line);
			case -2013:
				return context.getString(R.string.str_common_failed_account_verification);
			case -4032:
				// -4032 shares the script-error message with -4020 and -4030.
				return context.getString(R.string.str_common_error_script);
			default:
				// Codes not listed get untranslated text, for example 5 gives "Error Code : 5".
				return "Error Code : " + networkErrorCode;
			}
	}
}
