/*
 * Describes a family as stored in familyTable and carried between screens: its identity, versions,
 * owner, address parts, coordinates, permissions, order and extra settings. Every instance field
 * is an ORMLite column. getLocationObject is the one method with logic: it builds a location from
 * the location JSON column if that has text, and otherwise from the separate country, province and
 * city columns.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.http.data.FamilyLocation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A family of the signed-in user, keyed by its familyId. Passed between screens as the
 * INTENT_FAMILY extra.
 */
@DatabaseTable(tableName = "familyTable")
public class BLFamilyInfo implements Serializable {

    /**
     * Java serialization checks this value when reading an instance back, so changing it makes
     * instances written earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primary key set by the app, not generated, so it must be assigned before the row is created.
     */
    @DatabaseField(id = true)
    private String familyId;

    @DatabaseField
    private String name;

    @DatabaseField
    private String iconPath;

    /** Version of the family record on the cloud. */
    @DatabaseField
    private String version;

    /** Version of the family data (rooms, modules) last downloaded; empty before the first download. */
    @DatabaseField
    private String familyVersion;

    /** userId of the family's creator. */
    @DatabaseField
    private String adminId;

    @DatabaseField
    private String description;

    @DatabaseField
    private String postcode;

    @DatabaseField
    private String address;

    @DatabaseField
    private String country;

    @DatabaseField
    private String province;

    @DatabaseField
    private String city;

    @DatabaseField
    private String area;

    /** JSON text with the country, province and city codes. */
    @DatabaseField
    private String location;

    @DatabaseField
    private double longitude;

    @DatabaseField
    private double latitude;

    @DatabaseField
    private int permissions;

    @DatabaseField
    private int orderIndex;

    /** JSON text with extra settings. */
    @DatabaseField
    private String extend;

    /**
     * ORMLite needs this no-argument constructor to build objects from rows.
     */
    public BLFamilyInfo() {
    }

    public String getFamilyId() {
        return familyId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFamilyVersion() {
        return familyVersion;
    }

    public void setFamilyVersion(String familyVersion) {
        this.familyVersion = familyVersion;
    }

    public String getAdminId() {
        return adminId;
    }

    public void setAdminId(String adminId) {
        this.adminId = adminId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * The location codes, parsed from the location JSON ({"country":..,"province":..,"city":..});
     * without that JSON, from the country/province/city columns. Null when neither is set or the
     * JSON cannot be read.
     */
    @JSONField(serialize = false, deserialize = false)
    public FamilyLocation getLocationObject() {
        // A non-empty location column wins outright: the country, province and city columns are
        // not consulted, even when the JSON fails to parse.
        if (!TextUtils.isEmpty(location)) {
            try {
                // Builds a new FamilyLocation on each call, so edits to the result do not change
                // this family. To change what is stored, use the family's own setters.
                return JSON.parseObject(location, FamilyLocation.class);
            } catch (RuntimeException e) {
                // fastjson reports malformed text with a runtime exception, which is swallowed
                // here. The caller sees the same null as for a family with no location at all.
                return null;
            }
        }
        // TextUtils.isEmpty treats null and "" alike. For example, country "", province null and
        // city null gives null rather than an all-empty object.
        if (TextUtils.isEmpty(country) && TextUtils.isEmpty(province) && TextUtils.isEmpty(city)) {
            return null;
        }
        // Reached when at least one column has text. For example, with only city set, the country
        // and province are copied as they stand, either null or empty.
        FamilyLocation familyLocation = new FamilyLocation();
        familyLocation.setCountry(country);
        familyLocation.setProvince(province);
        familyLocation.setCity(city);
        return familyLocation;
    }

    /**
     * The column is a primitive double, so a family never given coordinates reads 0.0 for both
     * longitude and latitude.
     */
    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public int getPermissions() {
        return permissions;
    }

    public void setPermissions(int permissions) {
        this.permissions = permissions;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }
}
