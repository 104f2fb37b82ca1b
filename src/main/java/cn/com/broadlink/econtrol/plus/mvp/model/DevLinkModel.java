package cn.com.broadlink.econtrol.plus.mvp.model;

import android.app.Activity;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.mvp.view.DevLinkQueryListener;

import java.util.List;

/**
 * The device modules of a family that a scene or a linkage can command, and the way to the
 * screen that picks a module's command.
 */
public interface DevLinkModel {

    /**
     * The family's modules of that module type that belong to a device; type 1 (the scene
     * editor's) takes every module that belongs to a device, scenes aside.
     */
    void queryFamilyLinkDevList(DevLinkQueryListener listener, DatabaseHelper helper, String familyId, int type);

    /**
     * The family's device modules, narrowed to the device did (module did or sub-device id) when
     * it is given, and to the product ids in pidList when that is not empty. protocolList is
     * passed on for the callers that name the device protocols; an empty or null list keeps all.
     */
    void queryFamilyLinkDevList(DevLinkQueryListener listener, DatabaseHelper helper, String familyId, String did,
                                List<String> pidList, List<String> protocolList);

    /** The room the module is in, or null. Needs a query before it (the helper comes from there). */
    BLRoomInfo queryDevRoom(String moduleId);

    /**
     * Opens the command picker for the module (the air-conditioner picker for an IR air
     * conditioner); the result is sent back to the activity class named.
     */
    void toLinkDevParamSelectActivity(Activity activity, BLModuleInfo moduleInfo, String resultClassName);
}
