/*
 * Stores a brand of IR appliance in rmBrandTable and carries it between screens. The row is keyed
 * by a database-generated id that is separate from the brand's own brandid number.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A brand of IR-controlled appliance. Passed between screens as the INTENT_CAT extra.
 */
@DatabaseTable(tableName = "rmBrandTable")
public class BLRmBrandInfo implements Serializable {

    /**
     * Java serialization checks this value when reading an instance back, so changing it makes
     * instances written earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Assigned by the database on create and unrelated to brandid. Only this id is the key, so two
     * rows may share a brandid.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /** Appliance category. */
    @DatabaseField
    private int type;

    @DatabaseField
    private int brandid;

    /** The brand's name, as the list shows it. */
    @DatabaseField
    private String brand;

    public BLRmBrandInfo() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getBrandid() {
        return brandid;
    }

    public void setBrandid(int brandid) {
        this.brandid = brandid;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }
}
