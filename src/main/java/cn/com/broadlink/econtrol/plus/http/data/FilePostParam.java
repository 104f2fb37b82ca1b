package cn.com.broadlink.econtrol.plus.http.data;

import java.io.File;

public class FilePostParam {

    private String text;

    private File picdata;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public File getPicdata() {
        return picdata;
    }

    public void setPicdata(File picdata) {
        this.picdata = picdata;
    }
}
