// Stand-in for the host platform (kd.bos): the parameters a bill (or base-data) form is opened with.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Adds the record to open (its pk, none for a new one) and the bill status. */
public class BillShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;

    private Object pkId;
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
