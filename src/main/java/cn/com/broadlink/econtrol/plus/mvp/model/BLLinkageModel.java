package cn.com.broadlink.econtrol.plus.mvp.model;

import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageAddResult;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.QueryLinkageListResult;

/**
 * The family's linkages (automation rules): list, add or change, delete, and the linkage
 * service that the web pages call. Every method blocks on the network; call it off the main
 * thread.
 */
public interface BLLinkageModel {

    /** Adds the linkage when it has no rule id yet, otherwise replaces the stored one. */
    LinkageAddResult editLinkage(LinkageInfo param, String familyid);

    BaseResult deleteLinkage(String ruleid, String familyid);

    QueryLinkageListResult queryLinkageList(String familyid);

    /** Sends paramStr to the linkage service's interface named action; returns the raw reply. */
    String linkageService(String action, String paramStr);
}
