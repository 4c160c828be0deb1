// Stand-in for the host platform (kd.bos): the editor control of a field.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/** The control editing the field with the same key. */
public class FieldEdit extends Control {

    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        kd.bos.stub.Host.log("mustinput " + mustInput + ": " + getKey());
    }

    /** The field's property in the form's entity type. */
    public DynamicProperty getProperty() {
        IDataModel model = getModel();
        return model == null ? null : model.getDataEntityType().getProperty(getKey());
    }
}
