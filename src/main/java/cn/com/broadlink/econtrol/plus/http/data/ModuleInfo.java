/*
 * Extends BaseModuleInfo with a module's server-side placement and state, and turns a locally
 * stored BLModuleInfo into this shape. The copy constructor moves the base fields through the
 * inherited setters and the rest straight into fields; it copies neither userid nor version, so
 * both stay null until set. After the copy, moduledev holds one entry built from the stored did
 * and sub-device id, or none when the did is null.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A module (device tile or scene) as the app server stores it: the base fields plus its family,
 * room, state and the devices it commands ("moduledev").
 */
public class ModuleInfo extends BaseModuleInfo {

    private String familyid;
    private String roomid;
    private String userid;
    private String version;
    private int followdev;
    private int flag;
    private int order;
    private String scenetype;
    /**
     * Starts empty, so a module built with the no-argument constructor sends an empty device list
     * rather than null.
     */
    private List<ModuleContent> moduledev = new ArrayList<ModuleContent>();

    /**
     * Leaves every field at its default: strings null, numbers 0 and moduledev empty.
     */
    public ModuleInfo() {
    }

    /**
     * Copies a stored module; its device (did, sub-device id) becomes the one moduledev entry.
     */
    public ModuleInfo(BLModuleInfo info) {
        setModuleid(info.getModuleId());
        setName(info.getName());
        setIcon(info.getIconPath());
        setModuletype(info.getType());
        setExtend(info.getExtend());
        setExtern(info.getExtern());
        familyid = info.getFamilyId();
        roomid = info.getRoomId();
        followdev = info.getFollowDev();
        flag = info.getFlag();
        order = info.getOrderIndex();
        scenetype = info.getSceneType();
        // Only a module tied to a device gets a moduledev entry; with a null did, the list stays
        // empty.
        if (info.getDid() != null) {
            // The entry gets only did and sdid; its order stays 0 and its content null.
            ModuleContent content = new ModuleContent();
            content.setDid(info.getDid());
            // The sub-device id is copied as is and may be null for a device without sub-devices.
            content.setSdid(info.getSubDevId());
            moduledev.add(content);
        }
    }

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }

    public String getRoomid() {
        return roomid;
    }

    public void setRoomid(String roomid) {
        this.roomid = roomid;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getFollowdev() {
        return followdev;
    }

    public void setFollowdev(int followdev) {
        this.followdev = followdev;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getScenetype() {
        return scenetype;
    }

    public void setScenetype(String scenetype) {
        this.scenetype = scenetype;
    }

    public List<ModuleContent> getModuledev() {
        // Returns the live list, so adding to it changes this module directly.
        return moduledev;
    }

    public void setModuledev(List<ModuleContent> moduledev) {
        // Keeps the given list itself, not a copy; later changes to that list show here, and null
        // replaces the empty default.
        this.moduledev = moduledev;
    }

    /**
     * One device a module commands: its did and sub-device id, its place in the module and its
     * content (for a scene, the command's JSON).
     */
    public static class ModuleContent {

        private String did;
        private String sdid;
        /**
         * Defaults to 0 when not set, as in entries built by the copy constructor.
         */
        private int order;
        /**
         * Kept as a raw string; nothing here parses or checks it.
         */
        private String content;

        public String getDid() {
            return did;
        }

        public void setDid(String did) {
            this.did = did;
        }

        public String getSdid() {
            return sdid;
        }

        public void setSdid(String sdid) {
            this.sdid = sdid;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }
}
