// Stand-in for the host platform (kd.bos): a custom (client-drawn) control.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

/** Holds the data last sent to the client side of the control. */
public class CustomControl extends Control {

    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
        kd.bos.stub.Host.log("data " + getKey() + ": " + kd.bos.dataentity.serialization.SerializationUtils.toJsonString(data));
    }
}
