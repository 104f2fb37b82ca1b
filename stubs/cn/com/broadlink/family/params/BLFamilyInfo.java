/* Stand-in for the vendor SDK's family BLFamilyInfo (not served by any registry), for this JVM
 * build: a plain family bean as the family service stores it. */
package cn.com.broadlink.family.params;

public class BLFamilyInfo {

    private String familyId;
    private String familyVersion;
    private String familyName;
    private String familyIconPath;
    private String familyDescription;
    private String familyPostcode;
    private String familyMailaddress;
    private String familyCountry;
    private String familyProvince;
    private String familyCity;
    private String familyArea;
    private int familyLimit;
    private int familyLongitude;
    private int familyLatitude;
    private int familyOrder;

    /** A copy with the same fields. */
    public BLFamilyInfo copy() {
        BLFamilyInfo c = new BLFamilyInfo();
        c.familyId = familyId;
        c.familyVersion = familyVersion;
        c.familyName = familyName;
        c.familyIconPath = familyIconPath;
        c.familyDescription = familyDescription;
        c.familyPostcode = familyPostcode;
        c.familyMailaddress = familyMailaddress;
        c.familyCountry = familyCountry;
        c.familyProvince = familyProvince;
        c.familyCity = familyCity;
        c.familyArea = familyArea;
        c.familyLimit = familyLimit;
        c.familyLongitude = familyLongitude;
        c.familyLatitude = familyLatitude;
        c.familyOrder = familyOrder;
        return c;
    }

    public String getFamilyId() { return familyId; }
    public void setFamilyId(String familyId) { this.familyId = familyId; }
    public String getFamilyVersion() { return familyVersion; }
    public void setFamilyVersion(String familyVersion) { this.familyVersion = familyVersion; }
    public String getFamilyName() { return familyName; }
    public void setFamilyName(String familyName) { this.familyName = familyName; }
    public String getFamilyIconPath() { return familyIconPath; }
    public void setFamilyIconPath(String familyIconPath) { this.familyIconPath = familyIconPath; }
    public String getFamilyDescription() { return familyDescription; }
    public void setFamilyDescription(String familyDescription) { this.familyDescription = familyDescription; }
    public String getFamilyPostcode() { return familyPostcode; }
    public void setFamilyPostcode(String familyPostcode) { this.familyPostcode = familyPostcode; }
    public String getFamilyMailaddress() { return familyMailaddress; }
    public void setFamilyMailaddress(String familyMailaddress) { this.familyMailaddress = familyMailaddress; }
    public String getFamilyCountry() { return familyCountry; }
    public void setFamilyCountry(String familyCountry) { this.familyCountry = familyCountry; }
    public String getFamilyProvince() { return familyProvince; }
    public void setFamilyProvince(String familyProvince) { this.familyProvince = familyProvince; }
    public String getFamilyCity() { return familyCity; }
    public void setFamilyCity(String familyCity) { this.familyCity = familyCity; }
    public String getFamilyArea() { return familyArea; }
    public void setFamilyArea(String familyArea) { this.familyArea = familyArea; }
    public int getFamilyLimit() { return familyLimit; }
    public void setFamilyLimit(int familyLimit) { this.familyLimit = familyLimit; }
    public int getFamilyLongitude() { return familyLongitude; }
    public void setFamilyLongitude(int familyLongitude) { this.familyLongitude = familyLongitude; }
    public int getFamilyLatitude() { return familyLatitude; }
    public void setFamilyLatitude(int familyLatitude) { this.familyLatitude = familyLatitude; }
    public int getFamilyOrder() { return familyOrder; }
    public void setFamilyOrder(int familyOrder) { this.familyOrder = familyOrder; }
}
