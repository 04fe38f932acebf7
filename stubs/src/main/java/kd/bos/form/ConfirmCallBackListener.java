// Stand-in for the host platform's confirm listener: the callback id and the plug-in that hears the answer (all plug-ins when none).
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
