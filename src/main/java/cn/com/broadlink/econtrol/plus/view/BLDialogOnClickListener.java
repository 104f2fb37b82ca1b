package cn.com.broadlink.econtrol.plus.view;

/**
 * The buttons of a BLAlert dialog; override the one that matters.
 */
public class BLDialogOnClickListener implements BLAlert.DialogOnClickListener {
    @Override
    public void onPositiveClick() {
    }

    @Override
    public void onNegativeClick() {
    }
}
