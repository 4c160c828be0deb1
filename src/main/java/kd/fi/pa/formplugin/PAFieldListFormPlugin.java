/*
 * Fills a selection grid with field descriptors and returns the one the user picks.
 * afterCreateNewData builds {code, name, type} triples, either from an entity's header properties
 * or from dimension columns in a JSON parameter, and writes them into the grid. The OK click
 * returns the current row wrapped in a one-row String[][]. getFieldType maps a property to a
 * FieldTypeEnum code, the same code set the dimension JSON carries in valuetype.
 */
package kd.fi.pa.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.pa.enums.FieldTypeEnum;

/**
 * 字段列表：列出实体（参数 entitynumber）的表头字段，或维度的字段（参数 data：模型字段名 fieldName 和维度分录
 * dimensionCols 的 JSON，字段编码为 fieldName.valuenumber）；确定时返回当前行 {编码, 名称, 类型}（String[][]）
 */
public class PAFieldListFormPlugin extends AbstractFormPlugin {

    private static final String ENTRY = "entryentity";
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object entityNumber = parameter.getCustomParam("entitynumber");
        Object data = parameter.getCustomParam("data");
        List<String[]> fields = new ArrayList<>();
        // entitynumber takes precedence: data is read only when entitynumber is blank, and when
        // both are blank the grid stays empty.
        if (!StringUtils.isBlank(entityNumber)) {
            for (DynamicProperty property : EntityMetadataCache.getDataEntityType(entityNumber.toString()).getProperties()) {
                // Entry properties are skipped, so only header-level fields are listed.
                if (!(property instanceof EntryProp)) {
                    LocaleString caption = property.getDisplayName();
                    // A property without a display name uses its key as the caption.
                    fields.add(new String[] {property.getName(), caption == null ? property.getName() : caption.toString(),
                            getFieldType(property)});
                }
            }
        } else if (!StringUtils.isBlank(data)) {
            JSONObject json = JSON.parseObject(data.toString());
            // dimensionCols is read back as text from the outer object and parsed a second time
            // into an array of row objects.
            for (Object col : JSON.parseArray(json.getString("dimensionCols"))) {
                JSONObject row = (JSONObject) col;
                // The code joins the model field and the value code, e.g. fieldName "dim1" with
                // valuenumber "01" gives "dim1.01".
                fields.add(new String[] {json.getString("fieldName") + "." + row.getString("valuenumber"),
                        row.getString("valuename"), row.getString("valuetype")});
            }
        }
        IDataModel model = this.getModel();
        // Rows are created in one batch, so row i receives fields.get(i).
        model.batchCreateNewEntryRow(ENTRY, fields.size());
        for (int i = 0; i < fields.size(); i++) {
            model.setValue("fieldnumber", fields.get(i)[0], i);
            model.setValue("fieldname", fields.get(i)[1], i);
            model.setValue("fieldtype", fields.get(i)[2], i);
        }
    }

    @Override
    public void click(EventObject evt) {
        IDataModel model = this.getModel();
        int index = model.getEntryCurrentRowIndex(ENTRY);
        // A negative index means there is no current row, so nothing is returned and the form
        // stays open.
        if (index < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择字段。", "PAFieldListFormPlugin_0", "fi-pa-formplugin"));
            return;
        }
        DynamicObject row = model.getEntryEntity(ENTRY).get(index);
        // Only the focused row is returned, as the single row of the array.
        this.getView().returnDataToParent(new String[][] {
                {row.getString("fieldnumber"), row.getString("fieldname"), row.getString("fieldtype")}});
        this.getView().close();
    }

    private static String getFieldType(DynamicProperty property) {
        // Checks run in order, so base data and combo properties are classified by their kind
        // before their Java type is examined.
        if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
            return FieldTypeEnum.BASEDATA.getCode();
        }
        if (property instanceof ComboProp) {
            return FieldTypeEnum.COMBO.getCode();
        }
        Class<?> type = property.getPropertyType();
        // Any Number subtype, for example BigDecimal or Integer, counts as numeric.
        if (Number.class.isAssignableFrom(type)) {
            return FieldTypeEnum.NUMBER.getCode();
        }
        if (Date.class.isAssignableFrom(type)) {
            return FieldTypeEnum.DATE.getCode();
        }
        // Only String and LocaleString count as text; any other type, such as Boolean, falls to
        // OTHER.
        return String.class == type || LocaleString.class.isAssignableFrom(type) ? FieldTypeEnum.TEXT.getCode()
                : FieldTypeEnum.OTHER.getCode();
    }
}
