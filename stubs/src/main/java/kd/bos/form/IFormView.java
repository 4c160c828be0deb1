// Stand-in for the host platform (kd.bos): the form view, the page a form runs in.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * A form's view: its data model, page cache, controls, child views and the user interface calls.
 * The form engine implements it.
 */
public interface IFormView {

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    /** The control with this key (keys match case-insensitively), or null. */
    <T> T getControl(String key);

    /** The root control (a {@link kd.bos.form.container.FormRoot}). */
    Control getRootControl();

    /** The child view opened under this page id, or null. */
    IFormView getView(String pageId);

    IFormView getParentView();

    void showForm(FormShowParameter parameter);

    void close();

    void returnDataToParent(Object data);

    /** Sends the pending changes of a child view to the client. */
    void sendFormAction(IFormView view);

    void invokeOperation(String operateKey);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType,
                     ConfirmCallBackListener callBack);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void addCustomControls(String... keys);
}
