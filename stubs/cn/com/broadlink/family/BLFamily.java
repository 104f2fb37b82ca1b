/* Stand-in for the vendor SDK's BLFamily (not served by any registry), for this JVM build: the
 * family service, in memory. It needs a sign-in (told through its login listener; -1009
 * otherwise). modifyFamilyInfo changes the family in the family cloud (the app server stand-in's
 * family record, set with setFamilyCloud), which raises its version by one; private data of
 * the current family is stored by key and read back as written. */
package cn.com.broadlink.family;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import cn.com.broadlink.base.BLAccountLoginListener;
import cn.com.broadlink.family.params.BLFamilyInfo;
import cn.com.broadlink.family.params.BLPrivateData;
import cn.com.broadlink.family.result.BLFamilyInfoResult;
import cn.com.broadlink.family.result.BLPrivateDataResult;

public class BLFamily {

    /** The family cloud's modify (user id, family as sent): the app server stand-in's family record. */
    private static BiFunction<String, BLFamilyInfo, BLFamilyInfoResult> sFamilyCloud;
    private static final Map<String, Map<String, String>> PRIVATE_DATA = new HashMap<>(); // family -> key -> content
    private static String sCompanyid, sLicenseid, sUserid, sSession, sFamilyId;

    private static final BLAccountLoginListener LOGIN_LISTENER = new BLAccountLoginListener() {
        @Override
        public void onLogin(String userid, String loginsession) {
            synchronized (BLFamily.class) {
                sUserid = userid;
                sSession = loginsession;
            }
        }
    };

    public static synchronized void init(String companyid, String licenseid) {
        sCompanyid = companyid;
        sLicenseid = licenseid;
    }

    public static BLAccountLoginListener getLoginListener() {
        return LOGIN_LISTENER;
    }

    public static synchronized void setFamilyCloud(BiFunction<String, BLFamilyInfo, BLFamilyInfoResult> cloud) {
        sFamilyCloud = cloud;
    }

    public static synchronized void setCurrentFamilyId(String familyId) {
        sFamilyId = familyId;
    }

    public static synchronized BLFamilyInfoResult modifyFamilyInfo(BLFamilyInfo info) {
        BLFamilyInfoResult result = new BLFamilyInfoResult();
        if (sSession == null) {
            result.setError(-1009);
            result.setMsg("not signed in");
        } else if (info == null || info.getFamilyId() == null || info.getFamilyId().isEmpty()) {
            result.setError(-1);
            result.setMsg("family id is empty");
        } else if (sFamilyCloud == null) {
            result.setError(-1);
            result.setMsg("no family cloud");
        } else {
            return sFamilyCloud.apply(sUserid, info.copy());
        }
        return result;
    }

    public static synchronized BLPrivateDataResult queryFamilyPrivateData(String mkeyid) {
        BLPrivateDataResult result = new BLPrivateDataResult();
        Map<String, String> data = privateData(result);
        if (data != null && data.containsKey(mkeyid)) {
            result.getDataList().add(item(mkeyid, data.get(mkeyid)));
        }
        return result;
    }

    public static synchronized BLPrivateDataResult updateFamilyPrivateData(List<BLPrivateData> items) {
        BLPrivateDataResult result = new BLPrivateDataResult();
        Map<String, String> data = privateData(result);
        if (data != null && items != null) {
            for (BLPrivateData d : items) {
                data.put(d.getMkeyid(), d.getContent());
                result.getDataList().add(item(d.getMkeyid(), d.getContent()));
            }
        }
        return result;
    }

    /** The current family's store, or null with the failure set on the result. */
    private static Map<String, String> privateData(BLPrivateDataResult result) {
        if (sSession == null) {
            result.setError(-1009);
            result.setMsg("not signed in");
            return null;
        }
        if (sFamilyId == null) {
            result.setError(-1);
            result.setMsg("no current family");
            return null;
        }
        result.setMsg("ok");
        return PRIVATE_DATA.computeIfAbsent(sFamilyId, k -> new HashMap<>());
    }

    private static BLPrivateData item(String key, String content) {
        BLPrivateData d = new BLPrivateData();
        d.setMkeyid(key);
        d.setContent(content);
        return d;
    }
}
