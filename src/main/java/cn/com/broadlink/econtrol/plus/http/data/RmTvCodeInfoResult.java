/*
 * Holds the key functions of one code as a list of FunctionInfo pairs, each a name and a code.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One downloaded IR code (BLIRServicePresenter.getIrCode): its key functions, each a name and the
 * IR code as hex.
 */
public class RmTvCodeInfoResult extends BaseResult {

    /**
     * Starts empty, so a code with no functions gives an empty list, not null.
     */
    private List<FunctionInfo> functionList = new ArrayList<FunctionInfo>();

    public List<FunctionInfo> getFunctionList() {
        return functionList;
    }

    public void setFunctionList(List<FunctionInfo> functionList) {
        this.functionList = functionList;
    }

    /**
     * Serializable on its own, so single functions or a list of them can be passed along without
     * the result object.
     */
    public static class FunctionInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private String function;

        private String code;

        public String getFunction() {
            return function;
        }

        public void setFunction(String function) {
            this.function = function;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }
    }
}
