package cn.com.broadlink.econtrol.plus.common.app;

import android.content.Context;

import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;

/**
 * POST of a change to one family (its modules, flags, icon): the request of
 * {@link BLHttpPostAccessor} with the family's id in the header.
 */
public class FamilyHttpPostAccesser extends BLHttpPostAccessor {

    public FamilyHttpPostAccesser(Context context) {
        super(context);
    }

    /**
     * Sends body (an AES-encrypted JSON, or text) to url for the family; null when the request
     * fails.
     */
    public <T> T execute(String url, String familyId, UserHeadParam header, Object body, Class<T> resultType) {
        if (header != null && header.getFamilyid() == null) {
            header.setFamilyid(familyId);
        }
        return execute(url, header, body, resultType);
    }
}
