/*
 * Plain holder of two flags and three ints, with getters and setters only.
 */
package cn.com.broadlink.econtrol.plus.data;

public class BLVoiceAcRecognizeInfo {

    /**
     * Both flags default to false, and nothing here stops both being true.
     */
    private boolean add;

    private boolean sub;

    /**
     * -1 is the default for mode, pwr and temp and means not set, as checkOutAcMode and
     * checkOutAcTemp return -1 when nothing is found.
     */
    private int mode = -1;

    private int pwr = -1;

    private int temp = -1;

    public boolean isAdd() {
        return add;
    }

    public void setAdd(boolean add) {
        this.add = add;
    }

    public boolean isSub() {
        return sub;
    }

    public void setSub(boolean sub) {
        this.sub = sub;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getPwr() {
        return pwr;
    }

    public void setPwr(int pwr) {
        this.pwr = pwr;
    }

    public int getTemp() {
        return temp;
    }

    public void setTemp(int temp) {
        this.temp = temp;
    }
}
