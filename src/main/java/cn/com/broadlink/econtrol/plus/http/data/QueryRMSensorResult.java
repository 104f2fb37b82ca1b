package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.base.BLBaseResult;

import java.util.ArrayList;
import java.util.List;

/**
 * RM-新增-查询历史传感器数据返回结果
 */
public class QueryRMSensorResult extends BLBaseResult {
    /**
     * Starts empty, so a missing table reads as empty rather than null.
     */
    private List<RMSensorInfo> table = new ArrayList<QueryRMSensorResult.RMSensorInfo>();

    /**
     * @return table
     */
    public List<RMSensorInfo> getTable() {
        return table;
    }

    /**
     * @param table
     *            the table to set
     */
    public void setTable(final List<RMSensorInfo> table) {
        this.table = table;
    }

    /**
     * RM基本数据定义
     */
    public static class RMSensorInfo {
        /**
         * Nested classes are static, so instances are created without an enclosing
         * QueryRMSensorResult. Field names must match the response keys.
         */
        private String             did;
        private int                total;
        private int                cnt;
        /**
         * Starts empty, so an entry without values gives an empty list.
         */
        private List<RMSensorData> values = new ArrayList<QueryRMSensorResult.RMSensorData>();

        /**
         * @return did
         */
        public String getDid() {
            return did;
        }

        /**
         * @param did
         *            the did to set
         */
        public void setDid(final String did) {
            this.did = did;
        }

        /**
         * @return total
         */
        public int getTotal() {
            return total;
        }

        /**
         * @param total
         *            the total to set
         */
        public void setTotal(final int total) {
            this.total = total;
        }

        /**
         * @return cnt
         */
        public int getCnt() {
            return cnt;
        }

        /**
         * @param cnt
         *            the cnt to set
         */
        public void setCnt(final int cnt) {
            this.cnt = cnt;
        }

        /**
         * @return values
         */
        public List<RMSensorData> getValues() {
            return values;
        }

        /**
         * @param values
         *            the values to set
         */
        public void setValues(final List<RMSensorData> values) {
            this.values = values;
        }

    }

    /**
     * RM传感器数据
     */
    public static class RMSensorData {
        /**
         * Readings default to 0, so a missing key cannot be told apart from a real zero reading.
         */
        private int    lb_online1 = 0;
        private int    humsensor  = 0;
        private int    tempsensor = 0;
        /**
         * Kept as the raw string, and no time parsing happens here.
         */
        private String occurtime;

        /**
         * @return lb_online1
         */
        public int getLb_online1() {
            return lb_online1;
        }

        /**
         * @param lb_online1
         *            the lb_online1 to set
         */
        public void setLb_online1(final int lb_online1) {
            this.lb_online1 = lb_online1;
        }

        /**
         * @return humsensor
         */
        public int getHumsensor() {
            return humsensor;
        }

        /**
         * @param humsensor
         *            the humsensor to set
         */
        public void setHumsensor(final int humsensor) {
            this.humsensor = humsensor;
        }

        /**
         * @return tempsensor
         */
        public int getTempsensor() {
            return tempsensor;
        }

        /**
         * @param tempsensor
         *            the tempsensor to set
         */
        public void setTempsensor(final int tempsensor) {
            this.tempsensor = tempsensor;
        }

        /**
         * @return occurtime
         */
        public String getOccurtime() {
            return occurtime;
        }

        /**
         * @param occurtime
         *            the occurtime to set
         */
        public void setOccurtime(final String occurtime) {
            this.occurtime = occurtime;
        }
    }
}
