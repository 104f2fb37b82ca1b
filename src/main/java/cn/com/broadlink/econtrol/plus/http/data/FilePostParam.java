package cn.com.broadlink.econtrol.plus.http.data;

import java.io.File;

/**
 * Body of a picture upload (BLHttpPostFileAccessor): "text" is the AES-encrypted JSON of the
 * request, "picdata" the picture file.
 */
public class FilePostParam {

    private byte[] text;

    private File picdata;

    public byte[] getText() {
        return text;
    }

    public void setText(byte[] text) {
        this.text = text;
    }

    public File getPicdata() {
        return picdata;
    }

    public void setPicdata(File picdata) {
        this.picdata = picdata;
    }
}
