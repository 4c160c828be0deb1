// Stand-in for the host platform (kd.bos): a form operation (save, delete, refresh, ...).
package kd.bos.form.operate;

/** An operation of a form, named by its operate key; it is the source of the operation events. */
public abstract class AbstractOperate {

    private final String operateKey;

    protected AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
