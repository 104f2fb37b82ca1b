package cn.com.broadlink.econtrol.plus.http.data;

import java.util.List;

/**
 * Answer of the push message query: the user's latest messages, newest first.
 */
public class NotifyPushQueryResult extends BaseResult {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /**
     * One push message.
     */
    public static class DataBean {

        private String messageid;
        private String content;
        /** Whether the user has already read (queried) this message. */
        private boolean queryed;

        public String getMessageid() {
            return messageid;
        }

        public void setMessageid(String messageid) {
            this.messageid = messageid;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public boolean isQueryed() {
            return queryed;
        }

        public void setQueryed(boolean queryed) {
            this.queryed = queryed;
        }
    }
}
