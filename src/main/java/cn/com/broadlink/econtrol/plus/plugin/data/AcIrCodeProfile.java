/*
 * Holds one air-conditioner code library's description as plain fields with getters and setters,
 * with no logic of its own. Two ints give the temperature range. Each list holds the values the
 * library allows for one function. The getters return the stored list itself rather than a copy,
 * so a caller that changes the list changes the profile.
 */
package cn.com.broadlink.econtrol.plus.plugin.data;

import java.util.List;

/**
 * An air-conditioner code library's description (its JSON as the SDK reads it from the library):
 * name, temperature range and, per function, the values the library supports.
 */
public class AcIrCodeProfile {

    private String name;
    /**
     * The low end of the temperature range. Like every int field here it is 0 until set.
     */
    private int temp_min;
    /**
     * The high end of the range. Nothing in this class checks it against temp_min.
     */
    private int temp_max;
    /**
     * The allowed mode values. Like every list field here, it stays null when it is never set.
     */
    private List<Integer> mode;
    /**
     * The allowed power status values.
     */
    private List<Integer> status;
    /**
     * The allowed direction values. The two fields below hold the vertical and horizontal
     * directions separately.
     */
    private List<Integer> direct;
    /**
     * The allowed wind speed values.
     */
    private List<Integer> speed;
    private List<Integer> up_down_direct;
    private List<Integer> left_right_direct;
    /**
     * From here to screen, each list holds the allowed values of one extra function and is read
     * the same way as mode.
     */
    private List<Integer> anion;
    private List<Integer> sleep;
    private List<Integer> quick_cool;
    private List<Integer> quick_heat;
    private List<Integer> assist_heat;
    private List<Integer> mute;
    private List<Integer> child_lock;
    private List<Integer> eco;
    private List<Integer> screen;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTemp_min() {
        return temp_min;
    }

    public void setTemp_min(int temp_min) {
        this.temp_min = temp_min;
    }

    public int getTemp_max() {
        return temp_max;
    }

    public void setTemp_max(int temp_max) {
        this.temp_max = temp_max;
    }

    /**
     * Returns the same list object the setter stored.
     */
    public List<Integer> getMode() {
        return mode;
    }

    public void setMode(List<Integer> mode) {
        this.mode = mode;
    }

    public List<Integer> getStatus() {
        return status;
    }

    public void setStatus(List<Integer> status) {
        this.status = status;
    }

    public List<Integer> getDirect() {
        return direct;
    }

    public void setDirect(List<Integer> direct) {
        this.direct = direct;
    }

    public List<Integer> getSpeed() {
        return speed;
    }

    public void setSpeed(List<Integer> speed) {
        this.speed = speed;
    }

    public List<Integer> getUp_down_direct() {
        return up_down_direct;
    }

    public void setUp_down_direct(List<Integer> up_down_direct) {
        this.up_down_direct = up_down_direct;
    }

    public List<Integer> getLeft_right_direct() {
        return left_right_direct;
    }

    public void setLeft_right_direct(List<Integer> left_right_direct) {
        this.left_right_direct = left_right_direct;
    }

    public List<Integer> getAnion() {
        return anion;
    }

    public void setAnion(List<Integer> anion) {
        this.anion = anion;
    }

    public List<Integer> getSleep() {
        return sleep;
    }

    public void setSleep(List<Integer> sleep) {
        this.sleep = sleep;
    }

    public List<Integer> getQuick_cool() {
        return quick_cool;
    }

    public void setQuick_cool(List<Integer> quick_cool) {
        this.quick_cool = quick_cool;
    }

    public List<Integer> getQuick_heat() {
        return quick_heat;
    }

    public void setQuick_heat(List<Integer> quick_heat) {
        this.quick_heat = quick_heat;
    }

    public List<Integer> getAssist_heat() {
        return assist_heat;
    }

    public void setAssist_heat(List<Integer> assist_heat) {
        this.assist_heat = assist_heat;
    }

    public List<Integer> getMute() {
        return mute;
    }

    public void setMute(List<Integer> mute) {
        this.mute = mute;
    }

    public List<Integer> getChild_lock() {
        return child_lock;
    }

    public void setChild_lock(List<Integer> child_lock) {
        this.child_lock = child_lock;
    }

    public List<Integer> getEco() {
        return eco;
    }

    public void setEco(List<Integer> eco) {
        this.eco = eco;
    }

    public List<Integer> getScreen() {
        return screen;
    }

    /**
     * Replaces the whole list. A null argument marks the function as having no listed values.
     */
    public void setScreen(List<Integer> screen) {
        this.screen = screen;
    }
}
