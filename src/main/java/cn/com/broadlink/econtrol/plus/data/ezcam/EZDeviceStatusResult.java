/*
 * Response holder with a code, a message and a nested Data block of device status values, all
 * exposed only through plain getters and setters.
 */
package cn.com.broadlink.econtrol.plus.data.ezcam;

public class EZDeviceStatusResult {

    private String code;

    private String msg;

    /**
     * Null until setData is called, so callers must check it before calling Data's getters.
     */
    private Data data;

    public void setData(Data data) {
        this.data = data;
    }

    public Data getData() {
        return data;
    }

    /**
     * Code and msg are stored as given; nothing here decides which code means success.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Static nested, so it can be instantiated on its own without an enclosing
     * EZDeviceStatusResult.
     */
    public static class Data {
        /**
         * Int fields default to 0 and String fields to null when never set, so a 0 here cannot be
         * told apart from a value that was never supplied.
         */
        private int cloudType;
        private int cloudStatus;

        /**
         * The NVR disk count and state are kept apart from the plain disk count and state below.
         */
        private int nvrDiskNum;
        private String nvrDiskState;


        private int diskNum;
        private String  diskState;
        private int     pirStatus;
        private int     battryStatus;
        private int     alarmSoundMode;
        private int     privacyStatus;

        private int lockSignal;

        /**
         * Accessors apply no checks or conversion; the value read back is exactly the one last
         * stored.
         */
        public void setPrivacyStatus(int privacyStatus) {
            this.privacyStatus = privacyStatus;
        }

        public int getPrivacyStatus() {
            return privacyStatus;
        }

        public void setPirStatus(int pirStatus) {
            this.pirStatus = pirStatus;
        }

        public int getPirStatus() {
            return pirStatus;
        }

        public void setAlarmSoundMode(int alarmSoundMode) {
            this.alarmSoundMode = alarmSoundMode;
        }

        public int getAlarmSoundMode() {
            return alarmSoundMode;
        }

        public void setBattryStatus(int battryStatus) {
            this.battryStatus = battryStatus;
        }

        public int getBattryStatus() {
            return battryStatus;
        }

        public void setLockSignal(int lockSignal) {
            this.lockSignal = lockSignal;
        }

        public int getLockSignal() {
            return lockSignal;
        }

        public void setDiskNum(int diskNum) {
            this.diskNum = diskNum;
        }

        public int getDiskNum() {
            return diskNum;
        }

        public void setDiskState(String diskState) {
            this.diskState = diskState;
        }

        public String getDiskState() {
            return diskState;
        }

        public void setCloudType(int cloudType) {
            this.cloudType = cloudType;
        }

        public int getCloudType() {
            return cloudType;
        }

        public void setCloudStatus(int cloudStatus) {
            this.cloudStatus = cloudStatus;
        }

        public int getCloudStatus() {
            return cloudStatus;
        }

        public void setNvrDiskNum(int nvrDiskNum) {
            this.nvrDiskNum = nvrDiskNum;
        }

        public int getNvrDiskNum() {
            return nvrDiskNum;
        }

        public void setNvrDiskState(String nvrDiskState) {
            this.nvrDiskState = nvrDiskState;
        }

        public String getNvrDiskState() {
            return nvrDiskState;
        }
    }
}
