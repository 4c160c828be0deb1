// Stand-in for the host platform (kd.bos): the parameters a list form (or an F7 list) is opened with.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** The entity listed (bill form id), the list filter and the look-up (selection) options. */
public class ListShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;

    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean lookUp;
    private Object[] selectedRows;
    private boolean multiSelect = true;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter == null ? new ListFilterParameter() : listFilterParameter;
    }

    /** True when the list is opened to pick records. */
    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    /** Whether the list takes several selected rows (the default) or one. */
    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** A display option of the list; no effect here. */
    public void setHasRight(boolean hasRight) {
    }

    /** A display option of the list; no effect here. */
    public void setShowUsed(boolean showUsed) {
    }

    /** A display option of the list; no effect here. */
    public void setShowTitle(boolean showTitle) {
    }

    /** A display option of the list; no effect here. */
    public void setShowQuickFilter(boolean showQuickFilter) {
    }

    /** A display option of the list; no effect here. */
    public void setIsolationOrg(boolean isolationOrg) {
    }

    /** A display option of the list; no effect here. */
    public void setUseOrgId(long useOrgId) {
    }

    /** The pks shown as already selected. */
    public Object[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }
}
