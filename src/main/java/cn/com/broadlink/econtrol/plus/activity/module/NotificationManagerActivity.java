/*
 * Builds a single text view in code from two intent extras. The module's name is on the first
 * line, and each template name follows on its own line, in list order.
 */
package cn.com.broadlink.econtrol.plus.activity.module;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.NotificationTemplateResult;

import java.util.List;

/**
 * A device's notifications (plain form): the module's name (INTENT_MODULE) and the names of the
 * notification templates of its category (INTENT_ARRAY), one a line. It returns nothing.
 */
public class NotificationManagerActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(R.string.str_module_more_notification);
        BLModuleInfo moduleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODULE");
        // The list extra is cast without a type check. Its elements are treated as TemplatesBean
        // only in the loop below.
        List<NotificationTemplateResult.TemplatesBean> templates =
                (List<NotificationTemplateResult.TemplatesBean>) getIntent().getSerializableExtra("INTENT_ARRAY");
        // A missing module gives an empty first line, and a missing template list leaves just the
        // name, so either extra may be absent. For example, the name "Kitchen" with templates A
        // and B shows "Kitchen\nA\nB".
        StringBuilder text = new StringBuilder(moduleInfo == null ? "" : moduleInfo.getName());
        if (templates != null) {
            for (NotificationTemplateResult.TemplatesBean template : templates) {
                text.append('\n').append(template.getName());
            }
        }
        TextView view = new TextView(this);
        int padding = BLCommonUtils.dip2px(this, 16);
        view.setPadding(padding, padding, padding, padding);
        view.setText(text);
        setContentView(view);
    }
}
