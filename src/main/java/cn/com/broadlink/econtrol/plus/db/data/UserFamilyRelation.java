/*
 * An ORMLite row linking a user id to one BLFamilyInfo. The key is generated, so a user can be
 * linked to several families, or to the same one twice.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Links a user to a family.
 */
@DatabaseTable(tableName = "userFamilyRelationTable")
public class UserFamilyRelation {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String userId;

    /**
     * Stored as the family row's key; foreignAutoRefresh loads the full BLFamilyInfo each time
     * this row is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private BLFamilyInfo familyInfo;

    public UserFamilyRelation() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public BLFamilyInfo getFamilyInfo() {
        return familyInfo;
    }

    public void setFamilyInfo(BLFamilyInfo familyInfo) {
        this.familyInfo = familyInfo;
    }
}
