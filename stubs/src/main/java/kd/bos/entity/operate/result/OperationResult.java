// Stand-in for the host platform's operation result: success, the keys and numbers done, and the messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OperationResult {
    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        StringBuilder text = new StringBuilder();
        for (IOperateInfo info : errors) {
            text.append(text.length() > 0 ? "\n" : "").append(info.getMessage());
        }
        return text.toString();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }
}
