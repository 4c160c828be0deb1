// Stand-in for the host platform (kd.bos): the callback a confirm answer goes to.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/** Names the plug-in whose confirmCallBack gets the answer, and the callback id. */
public class ConfirmCallBackListener {

    private final String callBackId;
    private final IFormPlugin plugin;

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
