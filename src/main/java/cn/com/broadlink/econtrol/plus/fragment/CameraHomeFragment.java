package cn.com.broadlink.econtrol.plus.fragment;

import android.support.v4.app.Fragment;

/**
 * The cameras' home page. So far only its serial number reply is used (a camera answers the
 * serial number query through the device SDK with this JSON).
 */
public class CameraHomeFragment extends Fragment {

    /** A camera's answer to the serial number query: code 0 and its serial number. */
    public static class SerialNumberInfo {

        private int code;
        private String serial_number;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getSerial_number() {
            return serial_number;
        }

        public void setSerial_number(String serial_number) {
            this.serial_number = serial_number;
        }
    }
}
