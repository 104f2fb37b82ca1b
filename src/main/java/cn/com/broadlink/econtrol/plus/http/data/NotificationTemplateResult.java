package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The notification templates of device categories (BLApiUrls.APPFRONT.QUERY_TEMPLATE_URL).
 */
public class NotificationTemplateResult extends BaseResult {

    private List<TemplatesBean> templates = new ArrayList<TemplatesBean>();

    public List<TemplatesBean> getTemplates() {
        return templates;
    }

    public void setTemplates(List<TemplatesBean> templates) {
        this.templates = templates;
    }

    /** One template; kept in the category's cache file and handed to the notification screen. */
    public static class TemplatesBean implements Serializable {
        private static final long serialVersionUID = 1L;

        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
