/*
 * Defines distinct int codes 0 through 6, one per kind of action, for callers to compare against.
 */
package cn.com.broadlink.econtrol.plus.data;

public class BLActionType {

	public static final int ACTION_SWITCH = 0x00000000;
	public static final int ACTION_RAND = 0x00000001;
	public static final int ACTION_TIMER = 0x00000002;
	public static final int ACTION_DELEAY = 0x00000003;
	public static final int ACTION_REPEAT = 0x00000004;
	public static final int ACTION_CYCLE = 0x00000005;
	public static final int ACTION_COMMON_TASK = 0x00000006;
	
	
}
