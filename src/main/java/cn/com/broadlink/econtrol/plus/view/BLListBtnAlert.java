/*
 * Shows a message above a tappable list of choices, using the layout bl_list_btn_alert_layout.
 * BLCustomAlert inflates that layout, runs the callback to fill it, and only then shows the
 * dialog. The callback sets the title, message and list from the captured arguments. Each tap
 * dismisses the dialog first and then reports the position.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;

/**
 * A dialog with a message above a list of buttons; tapping one closes it and reports its index.
 */
public final class BLListBtnAlert {
    /**
     * Private constructor: only the static showAlert is used.
     */
    private BLListBtnAlert() {
    }

    public interface OnItemClickLister {
        void onClick(int position);
    }

    /** The title is shown only when it is not empty. */
    public static Dialog showAlert(Context context, final String title, final String msg, final String[] items,
                                   final OnItemClickLister listener) {
        return BLCustomAlert.showAlert(context, R.layout.bl_list_btn_alert_layout, new BLCustomAlert.InflatCallback() {
            @Override
            public void onInflat(View v, final Dialog dlg) {
                TextView titleView = (TextView) v.findViewById(R.id.dialog_title);
                titleView.setText(title);
                // Hidden when the title is null or empty, so no blank line is left above the
                // message.
                titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
                ((TextView) v.findViewById(R.id.dialog_msg)).setText(msg);
                ListView list = (ListView) v.findViewById(R.id.dialog_list);
                // Each string becomes one row in array order, so the reported position equals the
                // index in items.
                list.setAdapter(new ArrayAdapter<>(v.getContext(), android.R.layout.simple_list_item_1, items));
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Dismissing before calling the listener lets the listener open another
                        // dialog at once.
                        dlg.dismiss();
                        if (listener != null) {
                            listener.onClick(position);
                        }
                    }
                });
            }
        });
    }
}
