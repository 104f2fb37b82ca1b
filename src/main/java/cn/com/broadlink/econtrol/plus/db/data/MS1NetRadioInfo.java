/*
 * An ORMLite row for one MS1 net radio channel, holding its two names under a generated integer
 * key.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A net radio channel of the MS1 speaker.
 */
@DatabaseTable(tableName = "ms1NetRadioTable")
public class MS1NetRadioInfo {

    /**
     * Generated on insert, so saving the same channel twice leaves two rows with different ids.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String channelName;

    /**
     * A second name beside channelName; either can be null, since neither column is marked as
     * required.
     */
    @DatabaseField
    private String channelEnName;

    public MS1NetRadioInfo() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelEnName() {
        return channelEnName;
    }

    public void setChannelEnName(String channelEnName) {
        this.channelEnName = channelEnName;
    }
}
