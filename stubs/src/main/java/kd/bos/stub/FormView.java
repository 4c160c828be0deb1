// Stand-in for the host platform (kd.bos): the form view, the page a form runs in.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * A form page: its metadata, data model, page cache, controls, plug-ins (created in the metadata's
 * order) and child views by page id. The public methods without an IFormView counterpart are the
 * user's actions (click, set, f7 and pick, op, ...): the host runs each through
 * {@link Host#run}, so that an exception of a plug-in is shown as an error and the form stays open.
 */
public class FormView implements IFormView {
    protected final FormMeta meta;
    protected final FormShowParameter param;
    protected final FormView parent;
    protected final FormModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final PageCache cache = new PageCache();
    private final Map<String, Control> controls = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final FormRoot root = new FormRoot();
    final Map<String, FormView> children = new LinkedHashMap<>();
    private final Set<String> hidden = new LinkedHashSet<>();
    private final Set<String> disabled = new LinkedHashSet<>();
    private Object returnData;
    boolean closed;
    private boolean inGetControl;
    private boolean typed;
    private final Set<String> asked = new java.util.HashSet<>();
    /** The pending F7: field key, row, candidates, multi-select. */
    protected String f7Key;
    protected int f7Row;
    protected List<DynamicObject> f7Rows = Collections.emptyList();

    public FormView(FormMeta meta, FormShowParameter param, FormView parent) {
        this.meta = meta;
        this.param = param;
        this.parent = parent;
        MainEntityType type = Metadata.find(meta.entity);
        this.model = new FormModel(this, type != null ? type : new MainEntityType(meta.entity));
        buildControls();
        for (String cls : meta.plugins) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + cls + ": " + e);
            }
        }
    }

    private void buildControls() {
        root.setKey(meta.id);
        root.setView(this);
        for (Map.Entry<String, Object> c : meta.controls.entrySet()) {
            String kind = meta.controlKind(c.getKey());
            Control control;
            switch (kind) {
                case "tab": control = new Tab(); break;
                case "toolbar": case "container": control = new Container(); break;
                case "label": control = new Label(); break;
                case "progressbar": control = new ProgressBar(); break;
                case "custom": control = new CustomControl(); break;
                case "cardentry": control = new CardEntry(); break;
                default: control = new Control();
            }
            add(control, c.getKey(), root);
            for (String part : FormMeta.parts(c.getValue())) {
                add("tab".equals(kind) ? new Container() : new Control(), part, (Container) control);
            }
        }
        for (DynamicProperty p : model.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                Control grid = controls.get(p.getName());
                if (!(grid instanceof AbstractGrid)) {
                    grid = new EntryGrid();
                    add(grid, p.getName(), root);
                }
                for (DynamicProperty f : ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperties()) {
                    if (!"id".equals(f.getName()) && !"seq".equals(f.getName())) {
                        add(fieldEdit(f), f.getName(), (Container) grid);
                    }
                }
            } else if (!"id".equals(p.getName())) {
                add(fieldEdit(p), p.getName(), root);
            }
        }
    }

    private static Control fieldEdit(DynamicProperty p) {
        if (p instanceof BasedataProp && ((BasedataProp) p).getTypeField() != null) {
            return new ItemClassEdit();
        }
        if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
            return new BasedataEdit();
        }
        return p instanceof ItemClassTypeProp ? new ItemClassTypeEdit() : new FieldEdit();
    }

    private void add(Control control, String key, Container in) {
        if (controls.containsKey(key)) {
            return;
        }
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
        in.getItems().add(control);
    }

    /** The host's opening events: initialize, registerListener, (entity type,) new data or load, afterBindData. */
    void open(Object pk) {
        plugins.forEach(AbstractFormPlugin::initialize);
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.registerListener(e));
        entityTypeEvent();
        bindData(pk);
        plugins.forEach(p -> p.afterBindData(e));
    }

    protected void bindData(Object pk) {
        if (!Values.isEmptyId(pk) && model.load(pk)) {
            return;
        }
        model.newData();
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.afterCreateNewData(e));
    }

    /** Gives the plug-ins the entity type to change, once; fields they add get their controls. */
    protected void entityTypeEvent() {
        if (typed) {
            return;
        }
        typed = true;
        MainEntityType type = model.getDataEntityType();
        for (AbstractFormPlugin p : plugins) {
            GetEntityTypeEventArgs a = new GetEntityTypeEventArgs(type);
            p.getEntityType(a);
            if (a.getNewEntityType() != null) {
                type = a.getNewEntityType();
            }
        }
        if (type != model.getDataEntityType()) {
            model.setType(type);
            buildControls();
        }
    }

    void firePropertyChanged(PropertyChangedArgs args) {
        plugins.forEach(p -> p.propertyChanged(args));
    }

    // ---- what the stand-in offers the shell and tests ----

    public String getFormId() {
        return meta.id;
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** Whether setVisible(false) was the last call for the key. */
    public boolean isVisible(String key) {
        return !hidden.contains(key.toLowerCase());
    }

    public boolean isEnabled(String key) {
        return !disabled.contains(key.toLowerCase());
    }

    // ---- the user's actions ----

    /** The user types or picks a value (row -1: the entry's current row). */
    public void set(String key, Object value, int row) {
        Host.run(() -> model.setValue(key, value, row));
    }

    /** The user clicks a control. */
    public void click(String key) {
        Control c = getControl(key);
        Host.run(() -> {
            for (ClickListener l : listeners(c, ClickListener.class)) {
                l.click(new EventObject(c));
            }
        });
    }

    /** The user clicks an item of a toolbar: the toolbar's and the item's item-click listeners, once each; an item bound to an operation (FormMeta) then runs it. */
    public void itemClick(String toolbar, String item) {
        Control bar = getControl(toolbar);
        Set<ItemClickListener> ls = new LinkedHashSet<>(listeners(bar, ItemClickListener.class));
        ls.addAll(listeners(getControl(item), ItemClickListener.class));
        Host.run(() -> {
            for (ItemClickListener l : ls) {
                l.itemClick(new ItemClickEvent(bar, item));
            }
        });
        String operation = meta.itemOperation(toolbar, item);
        if (operation != null) {
            op(operation);
        }
    }

    /** The user selects a tab page. */
    public void selectTab(String tabControl, String tab) {
        Control c = getControl(tabControl);
        Host.run(() -> {
            for (TabSelectListener l : listeners(c, TabSelectListener.class)) {
                l.tabSelected(new TabSelectEvent(c, tab));
            }
        });
    }

    /**
     * The user clicks a row of an entry: it becomes the current (and only selected) row. Each
     * further row is a click with ctrl held: it is added to the selection, or taken out when it is
     * in, and becomes the current row. On a card list every click is such a toggle. Every click
     * fires the row click listeners.
     */
    public void selectRow(String entry, int... rows) {
        Control grid = getControl(entry);
        for (int i = 0; i < rows.length; i++) {
            int row = rows[i];
            model.setEntryCurrentRowIndex(entry, row);
            if (grid instanceof AbstractGrid) {
                int[] sel = i == 0 && !(grid instanceof CardEntry) ? new int[0] : ((AbstractGrid) grid).getSelectRows();
                ((AbstractGrid) grid).selectRows(IntStream.of(sel).anyMatch(r -> r == row) ? IntStream.of(sel).filter(r -> r != row).toArray()
                        : IntStream.concat(IntStream.of(sel), IntStream.of(row)).toArray(), row);
            }
            Host.run(() -> {
                for (RowClickEventListener l : listeners(grid, RowClickEventListener.class)) {
                    l.entryRowClick(new RowClickEvent(grid));
                }
            });
        }
    }

    /** The user moves a paged grid to page n (1-based): the host clears its selection and asks the grid for that page. */
    public void page(String entry, int n) {
        Host.run(() -> {
            EntryGrid grid = getControl(entry);
            grid.selectRows(null, -1);
            grid.getEntryState().setCurrentPageIndex(n);
            if (grid.fetchPage(n)) {
                logPage(grid);
            }
        });
    }

    /** The user changes the rows per page of a grid: the host clears its selection. */
    public void pageRows(String entry, int rows) {
        Host.run(() -> {
            EntryGrid grid = getControl(entry);
            grid.selectRows(null, -1);
            grid.setPageRows(rows);
            logPage(grid);
        });
    }

    /** The page the entry holds now, from its paging state. */
    private void logPage(EntryGrid grid) {
        String key = grid.getEntryKey();
        DataEntityState s = model.getDataEntity().getDataEntityState();
        int start = s.getEntryStartRowIndex(key);
        int page = start / Math.max(1, s.getEntryPageSize(key)) + 1;
        grid.getEntryState().setCurrentPageIndex(page);
        Host.log("page " + key + ": " + page + ", rows " + (start + 1) + "-" + (start + model.getEntryRowCount(key))
                + " of " + s.getEntryRowCount(key) + ", " + s.getEntryPageSize(key) + " a page");
    }

    /** The user adds a row to an entry. */
    public void addRow(String entry) {
        Host.run(() -> model.createNewEntryRow(entry));
    }

    /** The user clicks a hyperlink cell. */
    public void link(String entry, String field, int row) {
        model.setEntryCurrentRowIndex(entry, row);
        Control grid = getControl(entry);
        Host.run(() -> {
            for (HyperLinkClickListener l : listeners(grid, HyperLinkClickListener.class)) {
                l.hyperLinkClick(new HyperLinkClickEvent(grid, field, row));
            }
        });
    }

    /** A custom control sends an event. */
    public void customEvent(String key, String name, String args) {
        Host.run(() -> plugins.forEach(p -> p.customEvent(new CustomEventArgs(getControl(key), key, name, args))));
    }

    /** The client polls every started progress bar once. */
    public void progress() {
        Host.run(() -> {
            boolean any = false;
            for (Control c : new ArrayList<>(controls.values())) {
                if (c instanceof ProgressBar && ((ProgressBar) c).isStarted()) {
                    any = true;
                    ProgressEvent e = new ProgressEvent(c);
                    for (ProgresssListener l : listeners(c, ProgresssListener.class)) {
                        l.onProgress(e);
                    }
                    Host.log("progress " + c.getKey() + ": " + e.getProgress() + "%");
                    if (e.getProgress() >= 100) {
                        ((ProgressBar) c).stop();
                    }
                }
            }
            if (!any) {
                Host.log("progress: no progress bar is running");
            }
        });
    }

    /** The user runs an operation (entry operations act on the given entry, else the first). */
    public void op(String operateKey) {
        Host.run(() -> invokeOperation(operateKey));
    }

    /** The user closes the form, or a host form returns its data first. */
    public void closeReturning(Object data) {
        Host.run(() -> {
            if (data != null) {
                returnDataToParent(data);
            }
            close();
        });
    }

    /**
     * The user opens the F7 list of a basedata field: the before-F7 listeners run, then the list
     * shows the referenced records passing every filter they set. Returns the candidates.
     */
    public List<DynamicObject> f7(String key, int row) {
        List<DynamicObject> out = new ArrayList<>();
        Host.run(() -> out.addAll(openF7(key, row)));
        return out;
    }

    protected List<DynamicObject> openF7(String key, int row) {
        DynamicProperty p = model.property(key);
        if (!(p instanceof BasedataProp || p instanceof MulBasedataProp)) {
            throw new IllegalArgumentException(key + " is not a basedata field");
        }
        String entry = model.entryOf(key);
        int r = entry == null ? -1 : row < 0 ? model.getEntryCurrentRowIndex(entry) : row;
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, r);
        }
        DynamicObject owner = entry == null ? model.getDataEntity() : model.getEntryEntity(entry, r);
        String ref = p instanceof BasedataProp ? ((BasedataProp) p).getRefEntity(owner) : ((MulBasedataProp) p).getBaseEntityId();
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_listf7");
        lsp.setBillFormId(ref);
        lsp.setLookUp(true);
        Control edit = getControl(key);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p, lsp);
        for (BeforeF7SelectListener l : listeners(edit, BeforeF7SelectListener.class)) {
            l.beforeF7Select(e);
        }
        f7Key = null;
        if (e.isCancel()) {
            Host.log("f7 " + key + ": cancelled");
            return Collections.emptyList();
        }
        List<QFilter> filters = new ArrayList<>(e.getCustomQFilters());
        ListFilterParameter lfp = lsp.getListFilterParameter();
        filters.add(lfp.getFilter());
        filters.addAll(lfp.getQFilters());
        f7Rows = Host.sorted(DataStore.select(lsp.getBillFormId(), filters.toArray(new QFilter[0])), lfp.getOrderBy());
        f7Key = key;
        f7Row = r;
        Host.log("f7 " + key + ": " + f7Rows.size() + " to pick");
        f7Rows.forEach(o -> Host.log("  " + Host.text(o)));
        return f7Rows;
    }

    /** The user picks records (by id or number) in the open F7 list: the field is set, then the after-F7 listeners run. */
    public void pick(Object... ids) {
        Host.run(() -> {
            if (f7Key == null) {
                throw new IllegalStateException("No F7 list is open");
            }
            List<Object> pks = new ArrayList<>();
            for (Object id : ids) {
                pks.add(Host.find(f7Rows, id).getPkValue());
            }
            String key = f7Key;
            f7Key = null;
            pickRows(key, pks);
        });
    }

    protected void pickRows(String key, List<Object> pks) {
        DynamicProperty p = model.property(key);
        model.setValue(key, p instanceof MulBasedataProp ? pks.toArray() : pks.isEmpty() ? null : pks.get(0), f7Row);
        Control edit = getControl(key);
        for (AfterF7SelectListener l : listeners(edit, AfterF7SelectListener.class)) {
            l.afterF7Select(new AfterF7SelectEvent(edit));
        }
    }

    private static <L> List<L> listeners(Control c, Class<L> type) {
        return c == null ? Collections.<L>emptyList() : new ArrayList<>(c.getListeners(type));
    }

    // ---- IFormView ----

    @Override
    public FormModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IPageCache getPageCache() {
        return cache;
    }

    /**
     * The control. The first time a key is asked for, each plug-in's onGetControl may give another
     * object for it (or one for a key the metadata does not have); that object is kept.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        Control c = controls.get(key);
        if (!inGetControl && asked.add(key.toLowerCase())) {
            inGetControl = true;
            try {
                OnGetControlArgs a = new OnGetControlArgs(this, key, c);
                plugins.forEach(p -> p.onGetControl(a));
                if (a.getControl() != null && a.getControl() != c) {
                    c = a.getControl();
                    controls.put(key, c);
                }
            } finally {
                inGetControl = false;
            }
        }
        return (T) c;
    }

    @Override
    public Control getRootControl() {
        return root;
    }

    @Override
    public IFormView getView(String pageId) {
        return children.get(pageId);
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        Host.show(parameter, this);
    }

    /** Closes the page (and its children); the close callback goes to the plug-in it names. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        Host.closed(this);
        Host.log("close " + meta.id + (returnData == null ? "" : ", returns " + Host.text(returnData)));
        if (param.getCloseCallBack() != null && param.getCloseCallBack().getPlugin() instanceof AbstractFormPlugin) {
            AbstractFormPlugin p = (AbstractFormPlugin) param.getCloseCallBack().getPlugin();
            p.closedCallBack(new ClosedCallBackEvent(this, param.getCloseCallBack().getActionId(), returnData));
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    /** Runs an operation: beforeDoOperation (a cancel stops it), the host's work (see FormMeta operations), afterDoOperation. */
    @Override
    public void invokeOperation(String operateKey) {
        String[] k = operateKey.trim().split("\\s+", 2);
        FormOperate op = new FormOperate(k[0]);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            Host.log("op " + k[0] + ": cancelled");
            return;
        }
        hostOperation(meta.operations.getOrDefault(k[0].toLowerCase(), k[0].toLowerCase()), k.length > 1 ? k[1] : null);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, k[0]);
        plugins.forEach(p -> p.afterDoOperation(after));
    }

    /** The host's own work of an operation: save, delete, refresh, close and the entry row operations. */
    protected void hostOperation(String key, String arg) {
        DynamicObject data = model.getDataEntity();
        String entry = arg != null ? arg : firstEntry();
        switch (key) {
            case "save":
                DataStore.save(data);
                Host.log("saved " + data.getDataEntityType().getName() + " " + data.getPkValue());
                break;
            case "delete":
                DataStore.delete(data.getDataEntityType().getName(), data.getPkValue());
                Host.log("deleted " + data.getDataEntityType().getName() + " " + data.getPkValue());
                break;
            case "refresh":
                bindData(data.getPkValue());
                break;
            case "close":
                close();
                break;
            case "newentry":
                model.createNewEntryRow(entry);
                break;
            case "deleteentry": {
                int row = model.getEntryCurrentRowIndex(entry);
                if (row >= 0) {
                    model.getEntryEntity(entry).remove(row);
                }
                break;
            }
            case "copyentryrow": {
                DynamicObject row = model.getEntryEntity(entry, model.getEntryCurrentRowIndex(entry));
                if (row != null) {
                    DynamicObject copy = model.getEntryEntity(entry).addNew();
                    row.keys().stream().filter(f -> !"id".equals(f) && !"seq".equals(f)).forEach(f -> copy.set(f, row.get(f)));
                }
                break;
            }
            default:
                break;
        }
    }

    private String firstEntry() {
        for (DynamicProperty p : model.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                return p.getName();
            }
        }
        return null;
    }

    @Override
    public void showTipNotification(String message) {
        Host.log("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        Host.log("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Host.log("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        Host.log("message: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        showConfirm(message, options, ConfirmTypes.Default, callBack);
    }

    /** Shows the confirm; the answer goes to the plug-in named in the callback. */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType,
                            ConfirmCallBackListener callBack) {
        Host.log("confirm" + (callBack == null ? "" : " [" + callBack.getCallBackId() + "]") + ": " + message);
        Host.confirm(this, options, callBack);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        mark(hidden, !Boolean.TRUE.equals(visible), keys);
        Host.log("visible " + visible + ": " + String.join(", ", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        mark(disabled, !Boolean.TRUE.equals(enable), keys);
        Host.log("enable " + enable + ": " + String.join(", ", keys));
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        Host.log("enable " + enable + " row " + rowIndex + ": " + String.join(", ", keys));
    }

    private static void mark(Set<String> set, boolean on, String... keys) {
        for (String k : keys) {
            if (on) {
                set.add(k.toLowerCase());
            } else {
                set.remove(k.toLowerCase());
            }
        }
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int rowIndex) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Host.log("metadata " + key + ": " + Host.text(metadata));
    }

    /** The plug-in gives these controls in onGetControl. */
    @Override
    public void addCustomControls(String... keys) {
    }

    @Override
    public String toString() {
        return meta.id + (Arrays.asList("form", "bill", "base").contains(meta.kind) ? "" : " (" + meta.kind + ")");
    }
}
