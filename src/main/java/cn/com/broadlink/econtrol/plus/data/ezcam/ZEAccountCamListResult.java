package cn.com.broadlink.econtrol.plus.data.ezcam;

import java.util.List;

/**
 * Answer of the EZVIZ open API's sub-account query: the account and its policy, whose statements
 * name the devices it may use (Resource "dev:&lt;serial&gt;").
 */
public class ZEAccountCamListResult {

    public String code;

    public String msg;

    public DataBean data;

    public static class DataBean {

        public String accountId;

        public String accountName;

        public PolicyBean policy;

        public static class PolicyBean {

            public List<StatementBean> Statement;

            public static class StatementBean {

                public String Permission;

                public String Resource;
            }
        }
    }
}
