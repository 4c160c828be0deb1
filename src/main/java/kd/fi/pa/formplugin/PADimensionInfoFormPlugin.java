/*
 * Lets the user pick enumeration values of one dimension in three steps. afterCreateNewData copies
 * the dimension's value entries into the grid. afterBindData then preselects the rows whose codes
 * appear in selectedIds. The OK click enforces the multiSelect rule and returns an ordered
 * code-to-name map to the parent. Grid row i always mirrors dimension entry row i, so row indexes
 * link all three steps.
 */
package kd.fi.pa.formplugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 枚举维度值：列出维度（参数 dimensionId）的维度值（编码、名称），打开时选中参数 selectedIds（编码，逗号分隔）中的行；
 * 参数 multiSelect 为否时只能选一行。确定时按行序返回所选行的 编码→名称（Map），未选时不返回
 */
public class PADimensionInfoFormPlugin extends AbstractFormPlugin {

    private static final String ENTRY = "entryentity";
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object dimensionId = this.getView().getFormShowParameter().getCustomParam("dimensionId");
        // The whole pa_dimension record is loaded, and its dimensionentryentity rows become the
        // grid rows in the same order.
        DynamicObjectCollection values = BusinessDataServiceHelper.loadSingle(dimensionId, "pa_dimension")
                .getDynamicObjectCollection("dimensionentryentity");
        IDataModel model = this.getModel();
        // All rows are created in one batch first, so each setValue can address row i directly.
        model.batchCreateNewEntryRow(ENTRY, values.size());
        for (int i = 0; i < values.size(); i++) {
            model.setValue("valuenumber", values.get(i).getString("valuenumber"), i);
            model.setValue("valuename", values.get(i).getString("valuename"), i);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        Object selectedIds = this.getView().getFormShowParameter().getCustomParam("selectedIds");
        if (StringUtils.isBlank(selectedIds)) {
            return;
        }
        // Codes are split without trimming, so a selectedIds of "A, B" matches "A" but looks for "
        // B" with the leading space.
        List<String> codes = Arrays.asList(selectedIds.toString().split(","));
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY);
        int[] selected = IntStream.range(0, rows.size()).filter(i -> codes.contains(rows.get(i).getString("valuenumber"))).toArray();
        EntryGrid grid = this.getControl(ENTRY);
        // The second argument is the focused row: the first match, or -1 when nothing matched;
        // e.g. selectedIds "X" with no such code selects nothing.
        grid.selectRows(selected, selected.length == 0 ? -1 : selected[0]);
    }

    @Override
    public void click(EventObject evt) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        int[] selected = ((EntryGrid) this.getControl(ENTRY)).getSelectRows();
        // Only an explicit Boolean TRUE allows several rows; a missing parameter or the string
        // "true" counts as single select.
        if (selected.length > 1 && !Boolean.TRUE.equals(parameter.getCustomParam("multiSelect"))) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一个维度值。", "PADimensionInfoFormPlugin_0", "fi-pa-formplugin"));
            return;
        }
        // Sorting makes the returned map follow grid row order whatever order getSelectRows
        // reports, e.g. [3, 1] is read as rows 1 then 3.
        Arrays.sort(selected);
        Map<String, String> values = new LinkedHashMap<>();
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY);
        // Two selected rows with the same code collapse into one key, which keeps its first
        // position but holds the later row's name.
        for (int row : selected) {
            values.put(rows.get(row).getString("valuenumber"), rows.get(row).getString("valuename"));
        }
        // With no row selected the form still closes, but nothing is returned to the parent.
        if (!values.isEmpty()) {
            this.getView().returnDataToParent(values);
        }
        this.getView().close();
    }
}
