/*
 * Holds one named group of device parameters: the group name, lists of predefined category and
 * parameter strings, an int group id, and two further strings. It implements Parcelable. It writes
 * name, the two lists, funcgid, extern and resourcetag in that order and reads them back in the
 * same order.
 */
package cn.com.broadlink.econtrol.plus.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class BLDevParamsGroupInfo implements Parcelable{
	
	private String name;
	/**
	 * Both lists start empty, so a default-constructed instance returns empty lists rather than
	 * null. The setters can replace them with any list, including null.
	 */
	private List<String> predefinedcategory = new ArrayList<String>();
	private List<String> params = new ArrayList<String>();
	private int funcgid;
	private String extern;
	private String resourcetag;
	
	

	public String getExtern() {
		return extern;
	}

	public void setExtern(String extern) {
		this.extern = extern;
	}

	public String getResourcetag() {
		return resourcetag;
	}

	public void setResourcetag(String resourcetag) {
		this.resourcetag = resourcetag;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the stored list itself, so any change the caller makes to it changes this object.
	 */
	public List<String> getPredefinedcategory() {
		return predefinedcategory;
	}

	public void setPredefinedcategory(List<String> predefinedcategory) {
		this.predefinedcategory = predefinedcategory;
	}

	public List<String> getParams() {
		return params;
	}

	public void setParams(List<String> params) {
		this.params = params;
	}

	public BLDevParamsGroupInfo() {
		super();
	}

	public int getFuncgid() {
		return funcgid;
	}

	public void setFuncgid(int funcgid) {
		this.funcgid = funcgid;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeStringList(predefinedcategory);
		dest.writeStringList(params);
		dest.writeInt(this.funcgid);
		dest.writeString(this.extern);
		dest.writeString(this.resourcetag);
	}

	/**
	 * createStringArrayList builds new ArrayLists, so the unparcelled instance shares no list
	 * object with the sender.
	 */
	protected BLDevParamsGroupInfo(Parcel in) {
		name = in.readString();
		predefinedcategory = in.createStringArrayList();
		params = in.createStringArrayList();
		this.funcgid = in.readInt();
		this.extern = in.readString();
		this.resourcetag = in.readString();
	}

	public static final Creator<BLDevParamsGroupInfo> CREATOR = new Creator<BLDevParamsGroupInfo>() {
		@Override
		public BLDevParamsGroupInfo createFromParcel(Parcel in) {
			return new BLDevParamsGroupInfo(in);
		}

		@Override
		public BLDevParamsGroupInfo[] newArray(int size) {
			return new BLDevParamsGroupInfo[size];
		}
	};
}
