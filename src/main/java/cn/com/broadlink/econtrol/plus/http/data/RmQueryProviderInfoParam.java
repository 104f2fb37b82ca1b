package cn.com.broadlink.econtrol.plus.http.data;

/**
 * RM-新增-查询云端库供应商信息
 */
public class RmQueryProviderInfoParam {

    /**
     * A primitive long, so providerid is always sent, as 0 when never set.
     */
    private long providerid;

    /**
     * @return providerid
     */
    public long getProviderid() {
        return providerid;
    }

    /**
     * @param providerid
     *            the providerid to set
     */
    public void setProviderid(final long providerid) {
        this.providerid = providerid;
    }

}
