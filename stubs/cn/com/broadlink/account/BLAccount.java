/* Stand-in for the vendor SDK's BLAccount (not served by any registry), for this JVM build: the
 * sign-in service, with accounts kept in memory. sendRegVCode issues a code (written to the log,
 * standing in for the mail), register(account, password, nickname, code) creates the account,
 * login checks the password; a recovery code (sendRetrieveVCode, also logged) lets retrievePassword
 * set a new one; the signed-in account changes its password (the old one checked), nickname and
 * e-mail (confirmed by a code logged for the new address). Codes: -1006 wrong password, -1008 no such account, -1009 not signed
 * in, -1005 account exists, -1007 wrong verification code, -1 missing input. */
package cn.com.broadlink.account;

import android.util.Log;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import cn.com.broadlink.account.result.BLGetUserInfoResult;
import cn.com.broadlink.account.result.BLGetUserPhoneAndEmailResult;
import cn.com.broadlink.account.result.BLModifyUserIconResult;
import cn.com.broadlink.base.BLAccountLoginListener;
import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.base.BLLoginResult;

public class BLAccount {

    private static final String TAG = "BLAccount";

    private static class Account {
        String userid, account, password, nickname, sex, birthday, icon;
    }

    private static final Map<String, Account> ACCOUNTS = new HashMap<>();      // account name -> account
    private static final Map<String, String> SESSIONS = new HashMap<>();       // session -> userid
    private static final Map<String, String> REG_CODES = new HashMap<>();      // account name -> code
    private static final Map<String, String> DESTROY_CODES = new HashMap<>();  // account name -> code
    private static final Map<String, String> RETRIEVE_CODES = new HashMap<>(); // account name -> code
    private static final Map<String, String> EMAIL_CODES = new HashMap<>();    // userid + new e-mail -> code
    private static final List<BLAccountLoginListener> LISTENERS = new ArrayList<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static String sCompanyid;
    private static String sLicenseid;
    private static String sUserid;
    private static String sSession;

    public static synchronized void init(String companyid, String licenseid) {
        sCompanyid = companyid;
        sLicenseid = licenseid;
    }

    public static synchronized void addLoginListener(BLAccountLoginListener listener) {
        if (listener != null && !LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    public static synchronized BLBaseResult sendRegVCode(String account) {
        String key = key(account);
        if (key == null) {
            return new BLBaseResult(-1, "account is empty");
        }
        if (ACCOUNTS.containsKey(key)) {
            return new BLBaseResult(-1005, "account already registered");
        }
        REG_CODES.put(key, issueCode(account, "sign-up"));
        return new BLBaseResult(0, "ok");
    }

    public static BLBaseResult sendRegVCode(String account, String countryCode) {
        return sendRegVCode(account);
    }

    public static synchronized BLBaseResult register(String account, String password, String nickname, String vcode) {
        String key = key(account);
        if (key == null || password == null || password.isEmpty()) {
            return new BLBaseResult(-1, "account or password is empty");
        }
        if (ACCOUNTS.containsKey(key)) {
            return new BLBaseResult(-1005, "account already registered");
        }
        if (vcode == null || !vcode.equals(REG_CODES.get(key))) {
            return new BLBaseResult(-1007, "wrong verification code");
        }
        REG_CODES.remove(key);
        Account a = new Account();
        a.userid = UUID.randomUUID().toString().replace("-", "");
        a.account = account.trim();
        a.password = password;
        a.nickname = nickname != null ? nickname : a.account;
        a.sex = "";
        a.birthday = "";
        a.icon = "";
        ACCOUNTS.put(key, a);
        return new BLBaseResult(0, "ok");
    }

    public static BLLoginResult login(String account, String password) {
        BLLoginResult result = new BLLoginResult();
        List<BLAccountLoginListener> listeners;
        synchronized (BLAccount.class) {
            Account a = ACCOUNTS.get(key(account));
            if (a == null) {
                result.setError(-1008);
                result.setMsg("account not registered");
                return result;
            }
            if (!a.password.equals(password)) {
                result.setError(-1006);
                result.setMsg("wrong password");
                return result;
            }
            String session = UUID.randomUUID().toString().replace("-", "");
            SESSIONS.put(session, a.userid);
            sUserid = a.userid;
            sSession = session;
            result.setMsg("ok");
            result.setUserid(a.userid);
            result.setLoginsession(session);
            result.setNickname(a.nickname);
            result.setIconpath(a.icon);
            result.setSex(a.sex);
            result.setBirthday(a.birthday);
            result.setPwdflag(0);
            listeners = new ArrayList<>(LISTENERS);
        }
        notifyLogin(listeners, result.getUserid(), result.getLoginsession());
        return result;
    }

    /** Takes a saved session as signed in, without asking the service. */
    public static void localLogin(BLLoginResult saved) {
        if (saved == null) {
            return;
        }
        List<BLAccountLoginListener> listeners;
        synchronized (BLAccount.class) {
            sUserid = saved.getUserid();
            sSession = saved.getLoginsession();
            listeners = new ArrayList<>(LISTENERS);
        }
        notifyLogin(listeners, saved.getUserid(), saved.getLoginsession());
    }

    public static synchronized BLBaseResult checkUserPassword(String password) {
        Account a = current();
        if (a == null) {
            return new BLBaseResult(-1009, "not signed in");
        }
        return a.password.equals(password) ? new BLBaseResult(0, "ok") : new BLBaseResult(-1006, "wrong password");
    }

    public static synchronized BLGetUserInfoResult getUserInfo(List<String> userids) {
        BLGetUserInfoResult result = new BLGetUserInfoResult();
        if (current() == null) {
            result.setError(-1009);
            result.setMsg("not signed in");
            return result;
        }
        if (userids != null) {
            for (String id : userids) {
                Account a = byUserid(id);
                if (a != null) {
                    BLGetUserInfoResult.UserInfo info = new BLGetUserInfoResult.UserInfo();
                    info.setUserid(a.userid);
                    info.setNickname(a.nickname);
                    info.setIcon(a.icon);
                    result.getInfo().add(info);
                }
            }
        }
        result.setMsg("ok");
        return result;
    }

    public static synchronized BLBaseResult modifyUserGenderBirthday(String sex, String birthday) {
        Account a = current();
        if (a == null) {
            return new BLBaseResult(-1009, "not signed in");
        }
        a.sex = sex;
        a.birthday = birthday;
        return new BLBaseResult(0, "ok");
    }

    public static synchronized BLModifyUserIconResult modifyUserIcon(File icon) {
        BLModifyUserIconResult result = new BLModifyUserIconResult();
        Account a = current();
        if (a == null) {
            result.setError(-1009);
            result.setMsg("not signed in");
        } else if (icon == null || !icon.isFile()) {
            result.setError(-1);
            result.setMsg("icon file not found");
        } else {
            a.icon = icon.getAbsolutePath();
            result.setIcon(a.icon);
            result.setMsg("ok");
        }
        return result;
    }

    public static synchronized BLGetUserPhoneAndEmailResult getUserPhoneAndEmail() {
        BLGetUserPhoneAndEmailResult result = new BLGetUserPhoneAndEmailResult();
        Account a = current();
        if (a == null) {
            result.setError(-1009);
            result.setMsg("not signed in");
            return result;
        }
        if (a.account.contains("@")) {
            result.setEmail(a.account);
        } else {
            result.setPhone(a.account);
        }
        result.setMsg("ok");
        return result;
    }

    public static synchronized BLBaseResult sendDestroyCode(String account, String countrycode) {
        Account a = current();
        if (a == null) {
            return new BLBaseResult(-1009, "not signed in");
        }
        if (!a.account.equalsIgnoreCase(account == null ? "" : account.trim())) {
            return new BLBaseResult(-1008, "not the signed-in account");
        }
        DESTROY_CODES.put(key(account), issueCode(account, "account removal"));
        return new BLBaseResult(0, "ok");
    }

    /** Whether the code is the one issued for removing the account; asked by the app server stand-in. */
    public static synchronized boolean isDestroyCode(String account, String code) {
        String key = key(account);
        return key != null && code != null && code.equals(DESTROY_CODES.get(key));
    }

    public static synchronized BLBaseResult destroyAccount(String account, String countrycode, String vcode) {
        Account a = current();
        if (a == null) {
            return new BLBaseResult(-1009, "not signed in");
        }
        String key = key(account);
        if (!a.account.equalsIgnoreCase(account == null ? "" : account.trim())) {
            return new BLBaseResult(-1008, "not the signed-in account");
        }
        if (vcode == null || !vcode.equals(DESTROY_CODES.get(key))) {
            return new BLBaseResult(-1007, "wrong verification code");
        }
        DESTROY_CODES.remove(key);
        ACCOUNTS.remove(key);
        SESSIONS.values().removeIf(a.userid::equals);
        sUserid = null;
        sSession = null;
        return new BLBaseResult(0, "ok");
    }

    public static synchronized BLBaseResult sendRetrieveVCode(String account) {
        String key = key(account);
        if (key == null) {
            return new BLBaseResult(-1, "account is empty");
        }
        if (!ACCOUNTS.containsKey(key)) {
            return new BLBaseResult(-1008, "account not registered");
        }
        RETRIEVE_CODES.put(key, issueCode(account, "password recovery"));
        return new BLBaseResult(0, "ok");
    }

    public static synchronized BLBaseResult retrievePassword(String account, String vcode, String password) {
        String key = key(account);
        Account a = key == null ? null : ACCOUNTS.get(key);
        if (a == null) {
            return new BLBaseResult(-1008, "account not registered");
        }
        if (password == null || password.isEmpty()) {
            return new BLBaseResult(-1, "password is empty");
        }
        if (vcode == null || !vcode.equals(RETRIEVE_CODES.get(key))) {
            return new BLBaseResult(-1007, "wrong verification code");
        }
        RETRIEVE_CODES.remove(key);
        a.password = password;
        return new BLBaseResult(0, "ok");
    }

    public static synchronized BLBaseResult modifyPassword(String oldPassword, String newPassword) {
        Account a = current();
        if (a == null) {
            return new BLBaseResult(-1009, "not signed in");
        }
        if (!a.password.equals(oldPassword)) {
            return new BLBaseResult(-1006, "wrong password");
        }
        if (newPassword == null || newPassword.isEmpty()) {
            return new BLBaseResult(-1, "password is empty");
        }
        a.password = newPassword;
        return new BLBaseResult(0, "ok");
    }

    public static synchronized BLBaseResult modifyUserNickname(String nickname) {
        Account a = current();
        if (a == null) {
            return new BLBaseResult(-1009, "not signed in");
        }
        if (nickname == null || nickname.trim().isEmpty()) {
            return new BLBaseResult(-1, "nickname is empty");
        }
        a.nickname = nickname.trim();
        return new BLBaseResult(0, "ok");
    }

    /** Sends a code to the e-mail the signed-in account is to take. */
    public static synchronized BLBaseResult sendModifyVCode(String email) {
        Account a = current();
        String key = key(email);
        if (a == null) {
            return new BLBaseResult(-1009, "not signed in");
        }
        if (key == null) {
            return new BLBaseResult(-1, "e-mail is empty");
        }
        if (ACCOUNTS.containsKey(key)) {
            return new BLBaseResult(-1005, "account already registered");
        }
        EMAIL_CODES.put(a.userid + key, issueCode(email, "e-mail change"));
        return new BLBaseResult(0, "ok");
    }

    /** The signed-in account takes the e-mail as its account name; the password, when given, must be its own. */
    public static synchronized BLBaseResult modifyEmail(String email, String password, String vcode) {
        Account a = current();
        String key = key(email);
        if (a == null) {
            return new BLBaseResult(-1009, "not signed in");
        }
        if (key == null) {
            return new BLBaseResult(-1, "e-mail is empty");
        }
        if (password != null && !a.password.equals(password)) {
            return new BLBaseResult(-1006, "wrong password");
        }
        if (ACCOUNTS.containsKey(key)) {
            return new BLBaseResult(-1005, "account already registered");
        }
        if (vcode == null || !vcode.equals(EMAIL_CODES.get(a.userid + key))) {
            return new BLBaseResult(-1007, "wrong verification code");
        }
        EMAIL_CODES.remove(a.userid + key);
        ACCOUNTS.remove(key(a.account));
        a.account = email.trim();
        ACCOUNTS.put(key, a);
        return new BLBaseResult(0, "ok");
    }

    private static void notifyLogin(List<BLAccountLoginListener> listeners, String userid, String session) {
        for (BLAccountLoginListener l : listeners) {
            l.onLogin(userid, session);
        }
    }

    private static String key(String account) {
        if (account == null || account.trim().isEmpty()) {
            return null;
        }
        return account.trim().toLowerCase();
    }

    private static String issueCode(String account, String purpose) {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        String line = "verification code for " + purpose + " of " + account + ": " + code;
        try {
            Log.i(TAG, line);
        } catch (RuntimeException | LinkageError e) { // plain JVM, no Android logging
            System.out.println(TAG + ": " + line);
        }
        return code;
    }

    /** The signed-in account: the session must be one this service issued. */
    private static Account current() {
        if (sSession == null || sUserid == null || !sUserid.equals(SESSIONS.get(sSession))) {
            return null;
        }
        return byUserid(sUserid);
    }

    private static Account byUserid(String userid) {
        for (Account a : ACCOUNTS.values()) {
            if (a.userid.equals(userid)) {
                return a;
            }
        }
        return null;
    }
}
