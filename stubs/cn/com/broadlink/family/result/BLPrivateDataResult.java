/* Stand-in for the vendor SDK's private-data result (not served by any registry), for this JVM
 * build: the private-data items a read or write of the current family returned. */
package cn.com.broadlink.family.result;

import java.util.ArrayList;
import java.util.List;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.family.params.BLPrivateData;

public class BLPrivateDataResult extends BLBaseResult {

    private List<BLPrivateData> dataList = new ArrayList<>();

    public List<BLPrivateData> getDataList() { return dataList; }
    public void setDataList(List<BLPrivateData> dataList) { this.dataList = dataList; }
}
