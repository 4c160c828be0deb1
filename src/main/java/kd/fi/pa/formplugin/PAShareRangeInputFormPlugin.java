/*
 * Input dialog form. When it opens, it shows the optional addValue custom parameter in the
 * inputvalue field. The determine toolbar item sends that field's value back to the parent and
 * closes the dialog, and reset clears the field.
 */
package kd.fi.pa.formplugin;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 输入框plugin：确定时将输入值返回父页面
 **/


public class PAShareRangeInputFormPlugin extends AbstractFormPlugin {

    private static final String DETERMINE = "determine";
    private static final String INPUT_VALUE = "inputvalue";
    private static final String RESET = "reset";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(DETERMINE,"toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case DETERMINE:
                Object value = this.getView().getModel().getValue(INPUT_VALUE);
                // The value is returned before the view closes, so the parent receives it along
                // with the close.
                this.getView().returnDataToParent(value);
                this.getView().close();
                break;
            case RESET:
                this.getView().getModel().setValue(INPUT_VALUE, null);
                break;
            default:
                break;
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object addValue = formShowParameter.getCustomParam("addValue");
        // With no addValue the field keeps its initial value.
        if (!Objects.isNull(addValue)){
            this.getModel().setValue(INPUT_VALUE, addValue);
        }
    }
}
