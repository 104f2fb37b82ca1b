package cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean;

import java.io.Serializable;

/**
 * What an icon picked in the image library is for, passed to ImageLibMainActivity as the
 * {@code imagelib_update_cmd} extra: the command ({@code updateCmd}: 0 a family icon, 1 a module
 * or scene icon), the id of the family or module, the kind of that id and a further value the
 * callers set ({@code orther}).
 */
public class UpdateTypeBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private int updateCmd;
    private String id;
    private String idType;
    private String orther;

    public int getUpdateCmd() {
        return updateCmd;
    }

    public void setUpdateCmd(int updateCmd) {
        this.updateCmd = updateCmd;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdType() {
        return idType;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public String getOrther() {
        return orther;
    }

    public void setOrther(String orther) {
        this.orther = orther;
    }
}
