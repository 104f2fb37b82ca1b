package cn.com.broadlink.econtrol.plus.mvp.model;

import cn.com.broadlink.econtrol.plus.mvp.data.ThirdDevMapInfo;
import cn.com.broadlink.econtrol.plus.mvp.view.ThirdDevValidityCheckListener;

import java.util.List;

/** Checks a third-party device (a camera's serial) with the app server before it is configured. */
public interface ThirdDevValidityCheckModel {

    /** Asks the app server about serial of the given type in the family; reports on the main thread. */
    void checkDev(String familyId, String type, String serial, ThirdDevValidityCheckListener listener);

    /** The entry of serial in list, or null. */
    ThirdDevMapInfo getSerialidMapInfo(String serial, List<ThirdDevMapInfo> list);
}
