// Stand-in for the host platform (kd.bos): the base class of list form plug-ins.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;

/** A plug-in of a list form, whose view is an {@link IListView}; the list handlers do nothing here. */
public abstract class AbstractListPlugin extends AbstractFormPlugin {

    /** The rows selected in the list. */
    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void beforePackageData(BeforePackageDataEvent e) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }
}
