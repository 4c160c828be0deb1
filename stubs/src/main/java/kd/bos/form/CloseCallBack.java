// Stand-in for the host platform (kd.bos): the callback a child form's close goes to.
package kd.bos.form;

import java.io.Serializable;

import kd.bos.form.plugin.IFormPlugin;

/** Names the plug-in whose closedCallBack gets the child's return data, and the action id. */
public class CloseCallBack implements Serializable {

    private static final long serialVersionUID = 1L;

    private final transient IFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
