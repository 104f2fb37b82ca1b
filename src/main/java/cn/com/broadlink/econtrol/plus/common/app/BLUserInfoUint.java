/*
 * Caches the signed-in user's profile, session, password flag, country code and brand details in
 * memory, mirrored in a private SharedPreferences file. The constructor loads most values from
 * that file. Each setter updates the field and commits the same key right away, so the object and
 * the file stay in step for that value. login writes a whole profile in one commit. loginOut
 * deletes the start page and brand logo files, blanks the stored keys and fields, and clears the
 * gesture password kept by the settings object. The brand and profile getters turn a missing value
 * into "" and the country code into "+86", so callers get non-null strings from them.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.com.broadlink.account.result.BLGetUserPhoneAndEmailResult;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;

import java.io.File;

public class BLUserInfoUint {

	/**
	 * Preference keys. USER_PWD holds the password-state flag as an int, not a password.
	 */
	private static final String USER_ID       = "user_id";
	private static final String USER_NAME     = "user_name";
	private static final String USER_PASSWORD = "user_password";
	private static final String USER_NICKNAME = "user_nickname";
	private static final String USER_ICON     = "user_icon";
	private static final String USER_SEX      = "user_sex";
	private static final String USER_BIRTH    = "user_birth";
	private static final String USER_SESSION  = "session";
	private static final String USER_PWD      = "user_pwd";
	private static final String PHONE_CODE    = "phone_code";
	
	private static final String BRAND_ID  = "brand_id";
	private static final String BRAND_NAME = "brand_name";
	private static final String BRAND_COMPANY = "brand_company";
	private static final String BRAND_LOGO = "brand_logo";
	private static final String START_PAGE = "start_page";
	private static final String BRAND_WEBSITE = "brand_website";
	private static final String BRAND_ADDR = "brand_addr";
	private static final String BRAND_TEL = "brand_tel";
	private static final String BRAND_VERSION = "brand_version";
	
	private String userId;
	private String userName;
	private String userPassword;
	private String userNickName;
	private String userIcon;
	private String sex;
	private String birthday;
	private String session;
	/**
	 * A value of -1 means unknown or logged out. isPwdSetted treats -1 and 1 as no password and
	 * any other value as set.
	 */
	private int    pwdflag;
	private String countryCode;
	private String brandId;
	private String brandName;
	private String brandCompany;
	private String brandLogo;
	private String startPage;
	private String brandWebsite;
	private String brandAddr;
	private String brandTel;
	private String brandVersion;
	
	private SharedPreferences mUserInfoPreferences;
	
	/**
	 * sex, birthday and countryCode are not read back here, so they stay null in a new instance
	 * until a setter or login assigns them. Their getters then return "" or "+86".
	 */
	public BLUserInfoUint(Context context){
		mUserInfoPreferences = context.getSharedPreferences("eControlUserInfoFile", Context.MODE_PRIVATE);
		userId       = mUserInfoPreferences.getString(USER_ID, null);
		userName     = mUserInfoPreferences.getString(USER_NAME, null);
		userPassword = mUserInfoPreferences.getString(USER_PASSWORD, null);
		userNickName = mUserInfoPreferences.getString(USER_NICKNAME,null);
		userIcon     = mUserInfoPreferences.getString(USER_ICON, null);
		session      = mUserInfoPreferences.getString(USER_SESSION, null);
		brandId      = mUserInfoPreferences.getString(BRAND_ID, null);
		brandName    = mUserInfoPreferences.getString(BRAND_NAME, null);
		brandCompany = mUserInfoPreferences.getString(BRAND_COMPANY, null);
		brandLogo    = mUserInfoPreferences.getString(BRAND_LOGO, null);
		startPage    = mUserInfoPreferences.getString(START_PAGE, null);
		brandWebsite = mUserInfoPreferences.getString(BRAND_WEBSITE, null);
		brandAddr    = mUserInfoPreferences.getString(BRAND_ADDR, null);
		brandTel     = mUserInfoPreferences.getString(BRAND_TEL, null);
		brandVersion = mUserInfoPreferences.getString(BRAND_VERSION, null);
		pwdflag      = mUserInfoPreferences.getInt(USER_PWD, -1);
	}
	
	public void updateUserInfo(String userNickName, String userIcon){
		SharedPreferences.Editor editor = mUserInfoPreferences.edit();
		editor.putString(USER_NICKNAME, userNickName);
		editor.putString(USER_ICON, userIcon);
		// commit writes to disk synchronously, so the fields are updated only after the new values
		// are stored.
		editor.commit();
		
		this.userNickName = userNickName;
		this.userIcon = userIcon;
	}
	
	public void login(String id, String name, String password, String nickName, String iconPath, String sex, String birthday, String session, int pwdFlag) {
		login(id, name, password, nickName, iconPath, sex, birthday, session, pwdFlag, null);
	}
	
	/**
	 * All keys go into one editor and one commit, so the stored profile is replaced as a unit.
	 * countryCode may be null; the four-argument-shorter overload passes null.
	 */
	public void login(String id, String name, String password, String nickName, String iconPath, String sex, String birthday, String session, int pwdFlag, String cntrycode) {
		
		SharedPreferences.Editor editor = mUserInfoPreferences.edit();
		editor.putString(USER_ID, id);
		editor.putString(USER_NAME, name);
		// The password is kept only in the in-memory field. The stored value is written as null,
		// so a later instance reads back null.
		editor.putString(USER_PASSWORD, null);
		editor.putString(USER_NICKNAME, nickName);
		editor.putString(USER_ICON, iconPath);
		editor.putString(USER_SEX, sex);
		editor.putString(USER_BIRTH, birthday);
		editor.putString(USER_SESSION, session);
		editor.putInt(USER_PWD, pwdFlag);
		editor.putString(PHONE_CODE, cntrycode);
		editor.commit();
		
		this.userId = id;
		this.userName = name;
		this.userPassword = password;
		this.userNickName = nickName;
		this.userIcon = iconPath;
		this.sex = sex;
		this.birthday = birthday;
		this.session = session;
		this.pwdflag = pwdFlag;
		this.countryCode = cntrycode;
	}
	
	/**
	 * The file paths come from AppContents.getUserInfo(), not from this instance's fields. The
	 * getters there return "" for a missing path.
	 */
	public void loginOut(){
		File mStartPage = new File(AppContents.getUserInfo().getStartPage());
		if(mStartPage.exists()){
			mStartPage.delete();
		}
		
		File mBrandLogo = new File(AppContents.getUserInfo().getBrandLogo());
		if(mBrandLogo.exists()){
			mBrandLogo.delete();
		}
		
		// USER_NAME is neither cleared here nor nulled below, so the last user name stays in the
		// file and in the field.
		SharedPreferences.Editor editor = mUserInfoPreferences.edit();
		editor.putString(USER_ID, null);
		editor.putString(USER_PASSWORD, null);
		editor.putString(USER_NICKNAME, null);
		editor.putString(USER_ICON, null);
		editor.putString(USER_SEX, null);
		editor.putString(USER_BIRTH, null);
		editor.putString(USER_SESSION, null);
		editor.putInt(USER_PWD, -1);
		editor.putString(PHONE_CODE, null);
		
		editor.putString(BRAND_ID, null);
		editor.putString(BRAND_NAME, null);
		editor.putString(BRAND_COMPANY, null);
		editor.putString(BRAND_LOGO, null);
		editor.putString(START_PAGE, null);
		editor.putString(BRAND_WEBSITE, null);
		editor.putString(BRAND_ADDR, null);
		editor.putString(BRAND_TEL, null);
		editor.putString(BRAND_VERSION, null);
		editor.commit();
		
		userId       = null;
		userPassword = null;
		userNickName = null;	
		userIcon     = null;
		sex          = null;         
		birthday     = null;         
		session      = null;
		pwdflag      = -1;
		countryCode  = null;
		brandId      = null;
		brandName    = null;
		brandCompany = null;
		brandLogo    = null;
		startPage    = null;
		brandWebsite = null;
		brandAddr    = null;
		brandTel     = null;
		brandVersion = null;
		
		// Clears the gesture password kept by the settings object, tying logout to that lock as
		// well.
		AppContents.getSettingInfo().setGesturePassword(null);
		
	}
	
	public String getUserId(){
		return userId;
	}
	
	public String getUserName(){
		return userName;
	}
	
	public String getUserNickName(){
		return userNickName;
	}
	
	public String getUserIconPath(){
		return userIcon;
	}
	
	public void setUserNickName(String nickName){
		this.userNickName = nickName;
		SharedPreferences.Editor editor = mUserInfoPreferences.edit();
		editor.putString(USER_NICKNAME, nickName);
		editor.commit();
	}
	
	public void setUserIconPath(String iconpath){
		this.userIcon = iconpath;
		SharedPreferences.Editor editor = mUserInfoPreferences.edit();
		editor.putString(USER_ICON, iconpath);
		editor.commit();
	}
	
	public void setSex(String sex) {
		this.sex = sex;
		SharedPreferences.Editor editor = mUserInfoPreferences.edit();
		editor.putString(USER_SEX, sex);
		editor.commit();
	}
	
	public String getSex() {
		return sex == null ? "" : sex;
	}
	
	public void setBirthday(String birthday) {
		this.birthday = birthday;
		SharedPreferences.Editor editor = mUserInfoPreferences.edit();
		editor.putString(USER_BIRTH, birthday);
		editor.commit();
	}
	
	public String getBirthday() {
		// A birthday that begins with "0000", such as "0000-00-00", is shown as empty, the same as
		// a missing one.
		return birthday == null || birthday.startsWith("0000") ? "" : birthday;
	}
	
	public String getSession(){
		return session;
	}
	
	public void setPwdflag(int pwdflag){
		this.pwdflag = pwdflag;
		SharedPreferences.Editor editor = mUserInfoPreferences.edit();
		editor.putInt(USER_PWD, pwdflag);
		editor.commit();
	}
	
	/**
	 * A null result leaves the flag unchanged. If both email and phone are empty, the flag becomes
	 * 1; if either is present, it becomes 0, which isPwdSetted reads as set.
	 */
	public void modifyPwdFlag(BLGetUserPhoneAndEmailResult result) {
		if(result != null){
			if( TextUtils.isEmpty(result.getEmail()) && TextUtils.isEmpty(result.getPhone())){
				setPwdflag(1);
			}else{
				setPwdflag(0);
			}
		}
	}

	public int getPWDFlag(){
		return pwdflag;
	}
	
	public boolean isPwdSetted(){
		if(pwdflag == -1 || pwdflag == 1){
			return false;
		}
		return true;
	}
	
	public String getCountryCode() {
		// "+86" is returned when no code has been set in this instance, even if PHONE_CODE is
		// stored, because the constructor does not load it.
		return countryCode == null ? "+86" : countryCode;
	}
	
	public void setCountryCode(String code) {
		this.countryCode = code;
		SharedPreferences.Editor editor = mUserInfoPreferences.edit();
		editor.putString(PHONE_CODE, code);
		editor.commit();
	}
	
	/**
	 * The logo and start page are not parameters. Their current field values are written again, so
	 * they are kept as they are; setBrandLogo and setStartPage change them.
	 */
	public void setBrandInfo(String id, String name, String company, String website, String addr, String tel, String version){
		this.brandId = id;
		this.brandName = name;
		this.brandCompany = company;
		this.brandWebsite = website;
		this.brandAddr = addr;
		this.brandTel = tel;
		this.brandVersion = version;
		SharedPreferences.Editor editor = mUserInfoPreferences.edit();
		editor.putString(BRAND_ID, id);
		editor.putString(BRAND_NAME, name);
		editor.putString(BRAND_COMPANY, company);
		editor.putString(BRAND_LOGO, brandLogo);
		editor.putString(START_PAGE, startPage);
		editor.putString(BRAND_WEBSITE, website);
		editor.putString(BRAND_ADDR, addr);
		editor.putString(BRAND_TEL, tel);
		editor.putString(BRAND_VERSION, version);
		editor.commit();
	}
	
	public void setBrandLogo(String path){
		this.brandLogo = path;
		SharedPreferences.Editor editor = mUserInfoPreferences.edit();
		editor.putString(BRAND_LOGO, path);
		editor.commit();
	}
	
	public void setStartPage(String path){
		this.startPage = path;
		SharedPreferences.Editor editor = mUserInfoPreferences.edit();
		editor.putString(START_PAGE, path);
		editor.commit();
	}
	
	
	public String getBrandId() {
		return brandId == null ? "" : brandId;
	}
	
	public String getBrandName() {
		return brandName == null ? "" : brandName;
	}
	
	public String getBrandCompany() {
		return brandCompany == null ? "" : brandCompany;
	}
	
	public String getBrandLogo() {
		return brandLogo == null ? "" : brandLogo;
	}
	
	public String getStartPage() {
		return startPage == null ? "" : startPage;
	}
	
	public String getBrandWebsite() {
		return brandWebsite == null ? "" : brandWebsite;
	}
	
	public String getBrandAddr() {
		return brandAddr == null ? "" : brandAddr;
	}
	
	public String getBrandTel() {
		return brandTel == null ? "" : brandTel;
	}
	
	public String getBrandVersion() {
		return brandVersion == null ? "" : brandVersion;
	}
	
	public boolean isFamilyAdmin(BLFamilyInfo family){
		// Returns false for a null family. Otherwise it calls equals on getAdminId(), so a null
		// admin id would throw, while a null userId just gives false.
		return family != null && family.getAdminId().equals(userId);
	}
}
