/*
 * Wraps one ProductDninfo, the product record that a result holds. The nested class keeps the
 * product's texts, pictures and raw profile string. profileDetailInfo turns that string into a
 * BLDevProfileInfo on demand with fastjson, and it parses again on every call instead of keeping
 * the parsed object.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * Answer of a product query: the product (device model) of a product id.
 */
public class ProductInfoResult extends BaseResult {

    /**
     * Null until set, so callers must check it before reading the product.
     */
    private ProductDninfo productinfo;

    public ProductDninfo getProductinfo() {
        return productinfo;
    }

    public void setProductinfo(ProductDninfo productinfo) {
        this.productinfo = productinfo;
    }

    /**
     * A product: its id, name, brand and model, its icons and the texts and pictures of its
     * configuration steps, and its profile (JSON). Travels between the add-device screens as a
     * Serializable.
     */
    public static class ProductDninfo implements Serializable {

        /**
         * A fixed version id, so a ProductDninfo serialized between screens still reads back after
         * a rebuild that leaves the fields unchanged.
         */
        private static final long serialVersionUID = 1L;

        private String pid;
        private String name;
        private String brandname;
        private String model;
        private String shortcuticon;
        private String configpic;
        private String resettext;
        private String cfgfailedurl;
        /**
         * Raw JSON text, kept as a string so that parsing waits until profileDetailInfo is called.
         */
        private String profile;

        /**
         * The profile parsed; null when there is none or it does not parse.
         */
        public BLDevProfileInfo profileDetailInfo() {
            // TextUtils.isEmpty covers both null and the empty string, so either one gives null
            // without calling the parser.
            if (TextUtils.isEmpty(profile)) {
                return null;
            }
            // Any exception from fastjson, such as malformed JSON or a type mismatch, is caught
            // and reported as null, so a null result cannot tell a missing profile from a broken
            // one.
            try {
                // Builds a new BLDevProfileInfo on each call; changes made to it do not flow back
                // into the profile string.
                return JSON.parseObject(profile, BLDevProfileInfo.class);
            } catch (Exception e) {
                return null;
            }
        }

        public String getPid() {
            return pid;
        }

        public void setPid(String pid) {
            this.pid = pid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getBrandname() {
            return brandname;
        }

        public void setBrandname(String brandname) {
            this.brandname = brandname;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public String getShortcuticon() {
            return shortcuticon;
        }

        public void setShortcuticon(String shortcuticon) {
            this.shortcuticon = shortcuticon;
        }

        public String getConfigpic() {
            return configpic;
        }

        public void setConfigpic(String configpic) {
            this.configpic = configpic;
        }

        public String getResettext() {
            return resettext;
        }

        public void setResettext(String resettext) {
            this.resettext = resettext;
        }

        public String getCfgfailedurl() {
            return cfgfailedurl;
        }

        public void setCfgfailedurl(String cfgfailedurl) {
            this.cfgfailedurl = cfgfailedurl;
        }

        public String getProfile() {
            return profile;
        }

        public void setProfile(String profile) {
            this.profile = profile;
        }
    }
}
