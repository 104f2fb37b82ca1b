/*
 * Request parameters for querying a third-party account binding: an integer type code, an access
 * token and an open id. third_part_type is 0 until set. A reflection-based builder that uses field
 * names as keys, like the one in MS1NetRadioAccessor, would send these names exactly as written,
 * underscores included.
 */
package cn.com.broadlink.econtrol.plus.http.data;

/**
 * 第三方账号绑定详情 请求数据
 *
 */
public class QueryThridAccountBindParam {

    private int    third_part_type;

    private String access_token;

    private String third_part_openid;

    public int getThird_part_type() {
        return third_part_type;
    }

    public void setThird_part_type(final int third_part_type) {
        this.third_part_type = third_part_type;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(final String access_token) {
        this.access_token = access_token;
    }

    public String getThird_part_openid() {
        return third_part_openid;
    }

    public void setThird_part_openid(final String third_part_openid) {
        this.third_part_openid = third_part_openid;
    }
}
