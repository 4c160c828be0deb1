// Stand-in for the host platform (kd.bos): the event before a form operation runs.
package kd.bos.form.events;

/** The source is the operation (a FormOperate); cancelling stops it. */
public class BeforeDoOperationEventArgs extends CancelEventArgs {

    private static final long serialVersionUID = 1L;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }
}
