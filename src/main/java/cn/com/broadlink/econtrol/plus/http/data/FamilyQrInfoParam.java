/*
 * Request fields for reading a family by QR code: the asking user's id and the scanned code's
 * text, both set as given.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class FamilyQrInfoParam {

    private String userid;

    private String qrcode;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }
}
