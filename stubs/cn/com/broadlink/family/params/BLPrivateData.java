/* Stand-in for the vendor SDK's BLPrivateData (not served by any registry), for this JVM build:
 * one item of a family's private data, a key and its content. */
package cn.com.broadlink.family.params;

public class BLPrivateData {

    private String mkeyid;
    private String content;

    public String getMkeyid() { return mkeyid; }
    public void setMkeyid(String mkeyid) { this.mkeyid = mkeyid; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
}
