/*
 * Holds one BxLockInfo under the field name Tips, with a getter and setter.
 */
package cn.com.broadlink.econtrol.plus.data;

public class ExtendData {

	private BxLockInfo	Tips;

	public BxLockInfo getTips() {
		return Tips;
	}

	public void setTips(BxLockInfo tips) {
		this.Tips = tips;
	}

}
