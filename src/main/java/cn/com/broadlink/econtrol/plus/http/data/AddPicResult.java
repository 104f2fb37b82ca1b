/*
 * Answer carrying the common result code and message plus one picture path, picpath.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class AddPicResult extends BaseResult {

    private String picpath;

    public String getPicpath() {
        return picpath;
    }

    public void setPicpath(String picpath) {
        this.picpath = picpath;
    }
}
