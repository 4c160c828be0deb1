// Stand-in for the host platform (kd.bos): the parameters a form is opened with.
package kd.bos.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;

/**
 * What form to open and how: form id, custom parameters, open style and the close
 * callback. The page id is fixed when the parameter is made, so the opener can find the child
 * view under it once shown.
 */
public class FormShowParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String formId;
    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private OperationStatus status = OperationStatus.ADDNEW;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new HashMap<>();
    private CloseCallBack closeCallBack;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** The title of the form; no effect here. */
    public void setCaption(String caption) {
    }

    public String getPageId() {
        return pageId;
    }

    /** The opener's form id; no effect here. */
    public void setParentFormId(String parentFormId) {
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    /** The custom parameters, a live map. */
    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
