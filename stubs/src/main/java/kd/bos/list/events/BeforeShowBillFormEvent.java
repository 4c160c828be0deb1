// Stand-in for the host platform (kd.bos): the event before a list opens one of its bills.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;

/** Handlers may change the parameters the bill is opened with. */
public class BeforeShowBillFormEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final BillShowParameter parameter;

    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public BillShowParameter getParameter() {
        return parameter;
    }
}
