// Stand-in for the host platform's show parameter: which form to open, how, with what parameters and close callback.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private String pageId;
    private String appId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private final List<String> custPlugins = new ArrayList<>();
    private CloseCallBack closeCallBack;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public List<String> getCustPlugins() {
        return custPlugins;
    }

    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
