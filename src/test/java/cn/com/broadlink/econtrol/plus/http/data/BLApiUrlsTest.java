package cn.com.broadlink.econtrol.plus.http.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class BLApiUrlsTest {

    @Test
    public void urlsAreHttpsOnTheInitHost() {
        BLApiUrls.init("127.0.0.1:8443");
        assertEquals("https://127.0.0.1:8443", BLApiUrls.BASE_APP_MANAGE);
        assertEquals("https://127.0.0.1:8443/h5/privacy", BLApiUrls.PRIVACY_NOTICE);
        assertEquals("https://127.0.0.1:8443/appfront/v1/linkage/add", BLApiUrls.Family.LINKAGE_ADD());
        assertEquals(BLApiUrls.BASE_LINKAGE + "query", BLApiUrls.Family.LINKAGE_QUERY());

        BLApiUrls.init("example.com");
        assertEquals("https://example.com/h5/agreement", BLApiUrls.USER_AGREEMENT);
        assertEquals("https://example.com/appfront/v1/family/module/add", BLApiUrls.Family.ADD_MODULE());
    }

    @Test
    public void eachActionHasItsOwnPath() {
        BLApiUrls.init("example.com");
        List<String> urls = Arrays.asList(
                BLApiUrls.NOTIFY_PUSH_QUEYR, BLApiUrls.PRIVACY_NOTICE, BLApiUrls.USER_AGREEMENT,
                BLApiUrls.BL_SUPPORT_FEEDBACK,
                BLApiUrls.Family.ADD_MODULE(), BLApiUrls.Family.EDIT_MODULE(),
                BLApiUrls.Family.EDIT_MODULE_INFO_AND_ROOM(), BLApiUrls.Family.EDIT_MODULE_FLAG(),
                BLApiUrls.Family.ADD_PIC(), BLApiUrls.Family.EDIT_FAMILY_ICON(),
                BLApiUrls.Family.FAMILY_NUM_QUERY(), BLApiUrls.Family.GET_CONFIG_DEVICE_LIST(),
                BLApiUrls.Family.GET_USER_PRIVATE_DAT(), BLApiUrls.Family.REQUEST_QRCODE_FAMILY_INFO(),
                BLApiUrls.Family.LINKAGE_ADD(), BLApiUrls.Family.LINKAGE_UPDATE(),
                BLApiUrls.Family.LINKAGE_DELETE(), BLApiUrls.Family.LINKAGE_QUERY(),
                BLApiUrls.APPFRONT.QUERY_TEMPLATE_URL(), BLApiUrls.AppManager.GET_LOCATE(),
                BLApiUrls.EzCameraUrl.URL_SUB_ACCOUNT_TOKEN(), BLApiUrls.EzCameraUrl.URL_ADD_DEV(),
                BLApiUrls.EzCameraUrl.URL_DEL_DEV(),
                BLApiUrls.IrdaAPI.CLOUD_PROVINCES_LIST(), BLApiUrls.IrdaAPI.CLOUD_PROVIDERS_LIST());
        assertEquals(urls.size(), new HashSet<String>(urls).size());
        for (String url : urls) {
            assertTrue(url, url.startsWith("https://example.com/"));
            assertTrue(url, !url.contains("?"));
        }
    }
}
