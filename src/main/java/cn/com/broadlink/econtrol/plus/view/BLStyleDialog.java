package cn.com.broadlink.econtrol.plus.view;

import android.widget.Button;

/**
 * Button callbacks of the alerts that BLAlert.showAlert builds.
 */
public final class BLStyleDialog {
    private BLStyleDialog() {
    }

    public interface OnBLDialogBtnListener {
        void onClick(Button btn);
    }
}
