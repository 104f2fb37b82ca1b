package cn.com.broadlink.econtrol.plus.http.data;

/**
 * 红外码数据下载参数
 */
public class RMIrDateDownLoadParam {
    /**
     * A primitive long, so irid is always sent, as 0 when never set.
     */
    private long irid;

    /**
     * @return irid
     */
    public long getIrid() {
        return irid;
    }

    /**
     * @param irid
     *            the irid to set
     */
    public void setIrid(final long irid) {
        this.irid = irid;
    }
}
