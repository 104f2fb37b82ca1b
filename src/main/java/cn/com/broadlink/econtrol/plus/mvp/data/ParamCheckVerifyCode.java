package cn.com.broadlink.econtrol.plus.mvp.data;

/**
 * Body of the app server's verification-code check ({@code /account/checkverifycode}): the account
 * (e-mail or phone, named by {@code type}), the code, the company id and the kind of code
 * ({@code codetype}, e.g. "destroycode").
 */
public class ParamCheckVerifyCode {
    private String email;
    private String phone;
    private String type;
    private String code;
    private String companyid;
    private String codetype;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCompanyid() {
        return companyid;
    }

    public void setCompanyid(String companyid) {
        this.companyid = companyid;
    }

    public String getCodetype() {
        return codetype;
    }

    public void setCodetype(String codetype) {
        this.codetype = codetype;
    }
}
