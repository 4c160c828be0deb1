// Stand-in for the host platform (kd.bos): the view of a list form.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

/** A list form's view: its rows pass the filter panel's control filters. */
public interface IListView extends IFormView {

    ControlFilters getControlFilters();

    ListSelectedRowCollection getSelectedRows();
}
