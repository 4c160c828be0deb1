// Stand-in for the host platform (kd.bos): the view of a list form (and of an F7 list).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * A list of an entity's records: those passing the filter panel's values (control filters, set
 * by {@link #filter}) and the show parameter's list filter. The filter panel has a common column
 * "x.name" per basedata field and "x" per combo field. Opening fires filterContainerInit (no
 * control filters yet); the columns' defaults become the first filter values (a default of a
 * column "x.name" is an id, the combo convention: it filters "x.id"). A search sets the panel up
 * again for the chosen values (filterContainerInit), fires filterContainerSearchClick with the
 * common filter (the field set last first) and takes that filter back, changes included; every
 * page of rows goes through beforePackageData. F7 here is
 * the filter panel's: filterColumnSetFilter and filterContainerBeforeF7Select, and a pick sets the
 * field's control filter. Operations: new / modify / view (beforeShowBill, then the bill opens),
 * delete, enable, disable (the selected rows), refresh. The list opens with the show parameter's
 * selected rows (those listed) selected, and takes one row only when it is not multi-select.
 */
public class ListView extends FormView implements IListView {
    private final String entity;
    private final ControlFilters controlFilters = new ControlFilters();
    private final List<String> filterFields = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private boolean panelReady;

    public ListView(FormMeta meta, FormShowParameter param, FormView parent) {
        super(meta, param, parent);
        this.entity = meta.entity;
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> out = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                out.add((AbstractListPlugin) p);
            }
        }
        return out;
    }

    /** The list has no record: it sets up its filter panel and shows its first rows. */
    @Override
    protected void bindData(Object pk) {
        entityTypeEvent();
        model.newData();
        for (FilterColumn c : initFilterPanel()) {
            if (c.getDefaultValue() != null) {
                filter(c.getFieldName().endsWith(".name") ? c.getFieldName().replaceAll("\\.name$", ".id") : c.getFieldName(), c.getDefaultValue());
            }
        }
        panelReady = true;
        refresh();
        Object[] preselected = param instanceof ListShowParameter ? ((ListShowParameter) param).getSelectedRows() : null;
        if (preselected != null) {
            for (Object id : preselected) {
                rows.stream().filter(r -> Values.eq(Values.normId(r.getPkValue()), Values.normId(id))).findFirst().ifPresent(this::addSelected);
            }
            Host.log("selected " + Host.text(selected));
        }
    }

    /** filterContainerInit on the panel's columns; logs their defaults and items and the columns removed. */
    private List<FilterColumn> initFilterPanel() {
        FilterContainerInitArgs a = new FilterContainerInitArgs(this);
        for (DynamicProperty p : model.getDataEntityType().getProperties()) {
            if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
                a.getCommonFilterColumns().add(new CommonFilterColumn(p.getName() + ".name"));
            } else if (p instanceof ComboProp) {
                a.getCommonFilterColumns().add(new CommonFilterColumn(p.getName()));
            }
        }
        List<FilterColumn> all = new ArrayList<>(a.getCommonFilterColumns());
        listPlugins().forEach(p -> p.filterContainerInit(a));
        List<FilterColumn> columns = new ArrayList<>(a.getCommonFilterColumns());
        columns.addAll(a.getSchemeFilterColumns());
        for (FilterColumn c : columns) {
            if (c.getDefaultValue() != null || !c.getComboItems().isEmpty()) {
                List<String> items = new ArrayList<>();
                c.getComboItems().forEach(i -> items.add(i.getValue() + " " + i.getCaption()));
                Host.log("filter " + c.getFieldName() + ": default " + c.getDefaultValue() + ", items " + items);
            }
        }
        all.removeAll(columns);
        all.forEach(c -> Host.log("filter " + c.getFieldName() + ": removed"));
        return columns;
    }

    /** Lists the rows again: control filters and list filter, then beforePackageData. */
    public DynamicObjectCollection refresh() {
        List<QFilter> filters = new ArrayList<>();
        for (String f : filterFields) {
            filters.add(new QFilter(f, "in", controlFilters.getFilter(f)));
        }
        String orderBy = null;
        if (param instanceof ListShowParameter) {
            ListFilterParameter lfp = ((ListShowParameter) param).getListFilterParameter();
            filters.add(lfp.getFilter());
            filters.addAll(lfp.getQFilters());
            orderBy = lfp.getOrderBy();
        }
        DynamicObjectCollection page = new DynamicObjectCollection(model.getDataEntityType());
        page.addAll(Host.sorted(DataStore.select(entity, filters.toArray(new QFilter[0])), orderBy));
        BeforePackageDataEvent e = new BeforePackageDataEvent(this, page);
        listPlugins().forEach(p -> p.beforePackageData(e));
        rows = page;
        Host.log("list " + entity + ": " + page.size() + " rows");
        page.forEach(r -> Host.log("  " + Host.text(r)));
        return page;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** The user sets a filter panel field to these values (none: clears it). */
    public void filter(String field, Object... values) {
        filterFields.remove(field);
        if (values.length == 0) {
            controlFilters.setFilter(field, null);
            return;
        }
        List<Object> list = new ArrayList<>();
        for (Object v : values) {
            list.add(String.valueOf(v));
        }
        controlFilters.setFilter(field, list);
        filterFields.add(0, field);
    }

    /** The user clicks search in the filter panel. */
    public void search() {
        Host.run(() -> {
            Map<String, List<Object>> common = null;
            if (!filterFields.isEmpty()) {
                common = new HashMap<>();
                common.put("FieldName", new ArrayList<>(filterFields));
                List<Object> values = new ArrayList<>();
                filterFields.forEach(f -> values.add(controlFilters.getFilter(f).get(0)));
                common.put("Value", values);
            }
            initFilterPanel();
            FilterContainerSearchClickArgs a = new FilterContainerSearchClickArgs(this, common);
            listPlugins().forEach(p -> p.filterContainerSearchClick(a));
            if (common != null) {
                for (String f : new ArrayList<>(filterFields)) {
                    if (!common.get("FieldName").contains(f)) {
                        filter(f);
                    }
                }
                for (int i = common.get("FieldName").size() - 1; i >= 0; i--) {
                    String f = String.valueOf(common.get("FieldName").get(i));
                    Object v = common.get("Value").get(i);
                    if (controlFilters.getFilter(f) == null || !String.valueOf(v).equals(controlFilters.getFilter(f).get(0))) {
                        filter(f, v);
                    }
                }
            }
            refresh();
        });
    }

    /** The user selects rows (by id or number) of the list. */
    public void select(Object... pks) {
        Host.run(() -> {
            checkOne(pks);
            selected.clear();
            for (Object pk : pks) {
                addSelected(Host.find(rows, pk));
            }
        });
    }

    private void addSelected(DynamicObject r) {
        String name = r.containsProperty("name") ? r.getString("name") : r.containsProperty("number") ? r.getString("number") : null;
        selected.add(new ListSelectedRow(r.getPkValue(), name));
    }

    /** A single-select list takes one row. */
    private void checkOne(Object[] pks) {
        if (pks.length > 1 && param instanceof ListShowParameter && !((ListShowParameter) param).isMultiSelect()) {
            throw new IllegalArgumentException("The list takes one row");
        }
    }

    /** The filter panel's F7: the listed records of the field's entity passing the plug-ins' filters. */
    @Override
    protected List<DynamicObject> openF7(String field, int row) {
        DynamicProperty p = model.getDataEntityType().getProperty(field.split("\\.")[0]);
        String ref = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId()
                : p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId() : null;
        SetFilterEvent set = new SetFilterEvent(this, field);
        listPlugins().forEach(l -> l.filterColumnSetFilter(set));
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, field, ref);
        listPlugins().forEach(l -> l.filterContainerBeforeF7Select(e));
        f7Key = null;
        if (e.isCancel()) {
            Host.log("f7 " + field + ": cancelled");
            return Collections.emptyList();
        }
        List<QFilter> filters = new ArrayList<>(set.getCustomQFilters());
        filters.addAll(e.getQfilters());
        f7Rows = DataStore.select(e.getRefEntityId(), filters.toArray(new QFilter[0]));
        f7Key = field;
        Host.log("f7 " + field + ": " + f7Rows.size() + " to pick");
        f7Rows.forEach(o -> Host.log("  " + Host.text(o)));
        return f7Rows;
    }

    @Override
    protected void pickRows(String field, List<Object> pks) {
        List<Object> values = new ArrayList<>();
        for (Object pk : pks) {
            values.add(field.endsWith(".name") ? Host.find(f7Rows, pk).getString("name") : pk);
        }
        filter(field, values.toArray());
    }

    @Override
    protected void hostOperation(String key, String arg) {
        switch (key) {
            case "new":
                showBill(null, BillOperationStatus.ADDNEW);
                break;
            case "modify":
            case "view":
                if (!selected.isEmpty()) {
                    showBill(selected.get(0).getPrimaryKeyValue(), "view".equals(key) ? BillOperationStatus.VIEW : BillOperationStatus.EDIT);
                }
                break;
            case "delete":
                int n = 0;
                for (Object pk : selected.getPrimaryKeyValues()) {
                    n += DataStore.delete(entity, pk) ? 1 : 0;
                }
                Host.log("deleted " + n + " " + entity);
                selected.clear();
                refresh();
                break;
            case "enable":
            case "disable":
                for (Object pk : selected.getPrimaryKeyValues()) {
                    DynamicObject r = DataStore.find(entity, pk);
                    r.set("enable", "enable".equals(key) ? "1" : "0");
                    DataStore.save(r);
                }
                Host.log(key + "d " + selected.size() + " " + entity);
                refresh();
                break;
            case "refresh":
                refresh();
                break;
            case "close":
                close();
                break;
            default:
                break;
        }
    }

    /** Opens one of the list's bills; the plug-ins may change its show parameter first. */
    private void showBill(Object pk, BillOperationStatus status) {
        BillShowParameter b = new BillShowParameter();
        b.setFormId(entity);
        b.setPkId(pk);
        b.setBillStatus(status);
        b.getCustomParams().putAll(param.getCustomParams());
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, b);
        listPlugins().forEach(p -> p.beforeShowBill(e));
        showForm(b);
    }

    @Override
    public ControlFilters getControlFilters() {
        return panelReady ? controlFilters : null;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    /** The rows to return from a look-up list: these pks (with their names), or the selected rows. */
    public ListSelectedRowCollection rowsOf(Object... pks) {
        if (pks.length == 0) {
            return selected;
        }
        checkOne(pks);
        ListSelectedRowCollection out = new ListSelectedRowCollection();
        for (Object pk : pks) {
            DynamicObject r = DataStore.find(entity, pk);
            out.add(new ListSelectedRow(r == null ? pk : r.getPkValue(), r == null || !r.containsProperty("name") ? null : r.getString("name")));
        }
        return out;
    }
}
