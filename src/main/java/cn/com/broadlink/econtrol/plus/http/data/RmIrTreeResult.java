package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The IR code tree of a brand (BLIRServicePresenter.getIrCodeTree): the hot code ids, the ids of
 * codes without a byte pattern and the match tree. The codes of the ids are downloaded after it and
 * kept by id in the code maps. Handed to the match screen as an extra, so Serializable (the error
 * code of BaseResult is not carried along).
 */
public class RmIrTreeResult extends BaseResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private RespBody respbody;

    public RespBody getRespbody() {
        return respbody;
    }

    public void setRespbody(RespBody respbody) {
        this.respbody = respbody;
    }

    public static class RespBody implements Serializable {

        private static final long serialVersionUID = 1L;

        private IrCodeList hotircode = new IrCodeList();

        private IrCodeList nobyteircode = new IrCodeList();

        private MatchTree matchtree = new MatchTree();

        public IrCodeList getHotircode() {
            return hotircode;
        }

        public void setHotircode(IrCodeList hotircode) {
            this.hotircode = hotircode;
        }

        public IrCodeList getNobyteircode() {
            return nobyteircode;
        }

        public void setNobyteircode(IrCodeList nobyteircode) {
            this.nobyteircode = nobyteircode;
        }

        public MatchTree getMatchtree() {
            return matchtree;
        }

        public void setMatchtree(MatchTree matchtree) {
            this.matchtree = matchtree;
        }
    }

    /** Code ids, and the codes downloaded for them by id (each a list of key functions). */
    public static class IrCodeList implements Serializable {

        private static final long serialVersionUID = 1L;

        private List<String> ircodeid = new ArrayList<String>();

        private Map code = new HashMap();

        public List<String> getIrcodeid() {
            return ircodeid;
        }

        public void setIrcodeid(List<String> ircodeid) {
            this.ircodeid = ircodeid;
        }

        public Map getCode() {
            return code;
        }

        public void setCode(Map code) {
            this.code = code;
        }
    }

    /** The tree of keys that tells codes apart: code ids to try, in order. */
    public static class MatchTree implements Serializable {

        private static final long serialVersionUID = 1L;

        private List<String> codeList = new ArrayList<String>();

        public List<String> getCodeList() {
            return codeList;
        }

        public void setCodeList(List<String> codeList) {
            this.codeList = codeList;
        }
    }
}
