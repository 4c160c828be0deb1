// Stand-in for the host platform (kd.bos): the base class of form plug-ins.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;

/**
 * Base of the form plug-ins. The host creates the plug-in, calls {@link #setView} and then the
 * event handlers below, which do nothing here. The helpers work through the view.
 */
public abstract class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener {

    private IFormView view;

    @Override
    public IFormView getView() {
        return view;
    }

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /** Makes this plug-in a click listener of the controls with these keys. */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control control = getControl(key);
            if (control != null) {
                control.addClickListener(this);
            }
        }
    }

    /** Makes this plug-in an item click listener of the toolbars with these keys. */
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Control control = getControl(key);
            if (control != null) {
                control.addItemClickListener(this);
            }
        }
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
    }

    public void onGetControl(OnGetControlArgs e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void click(EventObject evt) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    public void customEvent(CustomEventArgs e) {
    }
}
