package cn.com.broadlink.econtrol.plus.http;

import android.content.Context;

import cn.com.broadlink.econtrol.plus.R;

/**
 * Error codes of the account and app server answers, and the text shown for them.
 */
public final class BLHttpErrCode {

    /** The login session is no longer valid. */
    public static final int ERR_SESSION_INVALID = -1000;

    /** The password does not match the account. */
    public static final int ERR_WRONG_PASSWORD = -1006;

    /** No account is registered under that name. */
    public static final int ERR_ACCOUNT_NOT_REGISTERED = -1008;

    /** The request was made without a signed-in user. */
    public static final int ERR_NOT_SIGNED_IN = -1009;

    /** The login session has expired. */
    public static final int ERR_SESSION_EXPIRED = -1012;

    private BLHttpErrCode() {
    }

    /**
     * The text to show for an error code; codes without their own text read "The request failed
     * (error N)".
     */
    public static String getErrorMsg(Context context, int code) {
        switch (code) {
            case ERR_SESSION_INVALID:
            case ERR_NOT_SIGNED_IN:
            case ERR_SESSION_EXPIRED:
                return context.getString(R.string.network_err_session_expired);
            case ERR_WRONG_PASSWORD:
                return context.getString(R.string.network_err_wrong_password);
            case ERR_ACCOUNT_NOT_REGISTERED:
                return context.getString(R.string.network_err_account_not_registered);
            default:
                return context.getString(R.string.network_err_code, code);
        }
    }
}
