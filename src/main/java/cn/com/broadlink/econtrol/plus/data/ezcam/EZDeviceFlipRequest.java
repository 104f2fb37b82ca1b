/*
 * Request object carrying an access token, device serial, channel number and command, with a
 * getter and setter for each.
 */
package cn.com.broadlink.econtrol.plus.data.ezcam;

import cn.com.broadlink.econtrol.plus.common.app.AppContents;

public class EZDeviceFlipRequest {

    /**
     * Initialised before the constructor body runs, so every instance starts with the token stored
     * in settings at creation time; setAccessToken can replace it afterwards.
     */
    private String accessToken = AppContents.getSettingInfo().hikToken();
    private String deviceSerial;
    private int channelNo;
    private int command;

    /**
     * The token is not a parameter here; it comes from the field initializer.
     */
    public EZDeviceFlipRequest(String deviceSerial,int channelNo,int command){
        this.deviceSerial=deviceSerial;
        this.channelNo=channelNo;
        this.command=command;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public int getChannelNo() {
        return channelNo;
    }

    public void setChannelNo(int channelNo) {
        this.channelNo = channelNo;
    }
}
