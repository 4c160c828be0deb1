// Stand-in for the host platform (kd.bos): the form engine's entry point and the user's screen (the output log).
package kd.bos.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportShowParameter;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Opens forms by id as the host does (the form's metadata names its entity, plug-ins and
 * controls), keeps the open pages, the confirms waiting for an answer, and the output log: every
 * line the user would see ("tip: ...", "error: ...", "confirm [id]: ...", "open FORM {params}",
 * "visible false: a, b", F7 candidates, ...). The current page is the one last opened (not
 * inside a container) that is still open.
 */
public final class Host {
    private static final List<String> OUT = new ArrayList<>();
    private static final List<FormView> FORMS = new ArrayList<>();
    private static final Deque<Object[]> CONFIRMS = new ArrayDeque<>();
    private static FormView current;
    private static Throwable lastError;

    /** A user action; what it throws is shown as an error. */
    public interface Action {
        void run() throws Exception;
    }

    private Host() {
    }

    /** Forgets the open pages, the waiting confirms and the output (the store is kept). */
    public static void reset() {
        OUT.clear();
        FORMS.clear();
        CONFIRMS.clear();
        current = null;
        lastError = null;
    }

    /** The output log since the last reset. */
    public static List<String> out() {
        return new ArrayList<>(OUT);
    }

    public static void log(String line) {
        OUT.add(line);
    }

    /** The exception last shown as an error, or null. */
    public static Throwable lastError() {
        return lastError;
    }

    /** Runs a user action; an exception is shown as "error: message" and the pages stay open. */
    public static boolean run(Action action) {
        try {
            action.run();
            return true;
        } catch (Throwable e) {
            lastError = e;
            log("error: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
            return false;
        }
    }

    public static FormView current() {
        return current;
    }

    /** Makes an open page the current one. */
    public static void setCurrent(FormView view) {
        current = view;
    }

    /** The open pages, in the order they were opened. */
    public static List<FormView> forms() {
        return new ArrayList<>(FORMS);
    }

    /**
     * Opens a form by id as a new page: a bill or base form loads the record pk (none: new data),
     * a list form lists its entity, a report form is its filter form.
     */
    public static FormView open(String formId, Object pk, Map<String, Object> customParams) {
        FormMeta meta = FormMeta.get(formId);
        FormShowParameter p;
        if ("list".equals(meta.kind)) {
            p = new ListShowParameter();
            ((ListShowParameter) p).setBillFormId(meta.entity);
        } else if ("report".equals(meta.kind)) {
            p = new ReportShowParameter();
        } else if (pk != null || "bill".equals(meta.kind) || "base".equals(meta.kind)) {
            p = new BillShowParameter();
            ((BillShowParameter) p).setPkId(pk);
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(formId);
        if (customParams != null) {
            p.getCustomParams().putAll(customParams);
        }
        return show(p, null);
    }

    /** Opens the list of an entity (or the list form of that id). */
    public static ListView openList(String formId) {
        return openList(formId, false);
    }

    /** Opens the list of an entity (or the list form of that id), as a look-up list to pick records or not. */
    public static ListView openList(String formId, boolean lookUp) {
        FormMeta meta = FormMeta.list(formId);
        ListShowParameter p = new ListShowParameter();
        p.setFormId(meta.id);
        p.setBillFormId(meta.entity);
        p.setLookUp(lookUp);
        return (ListView) show(p, null);
    }

    /** Shows a page for a show parameter, as a child of the opener (or none). */
    static FormView show(FormShowParameter p, FormView opener) {
        String bill = p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : null;
        FormMeta meta = FormMeta.get(p.getFormId());
        if (bill != null && !("list".equals(meta.kind) && bill.equalsIgnoreCase(meta.entity))) {
            meta = FormMeta.list(bill);
        }
        FormView v = "list".equals(meta.kind) ? new ListView(meta, p, opener)
                : "report".equals(meta.kind) ? new ReportView(meta, p, opener) : new FormView(meta, p, opener);
        FORMS.add(v);
        if (opener != null) {
            opener.children.put(p.getPageId(), v);
        }
        boolean inContainer = p.getOpenStyle().getShowType() == ShowType.InContainer;
        if (!inContainer) {
            current = v;
        }
        String of = p instanceof ListShowParameter ? " of " + ((ListShowParameter) p).getBillFormId() : "";
        String in = inContainer ? " in " + p.getOpenStyle().getTargetKey() : "";
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        log("open " + p.getFormId() + of + in + (Values.isEmptyId(pk) ? "" : " " + pk)
                + (p.getCustomParams().isEmpty() ? "" : " " + text(p.getCustomParams())));
        run(() -> v.open(pk));
        return v;
    }

    /** Forgets a closed page and its children; the opener becomes current again. */
    static void closed(FormView v) {
        v.closed = true;
        FORMS.remove(v);
        new ArrayList<>(v.children.values()).forEach(Host::closed);
        if (v.parent != null) {
            v.parent.children.values().remove(v);
        }
        if (current == v || current != null && current.closed) {
            current = v.parent != null && !v.parent.closed ? v.parent : FORMS.isEmpty() ? null : FORMS.get(FORMS.size() - 1);
        }
    }

    static void confirm(FormView view, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        if (callBack != null) {
            CONFIRMS.push(new Object[] {view, options, callBack});
        }
    }

    /** Answers the last confirm shown: its callback's plug-in gets Yes/No (OK/Cancel for OK boxes). */
    public static void answer(boolean yes) {
        Object[] c = CONFIRMS.poll();
        if (c == null) {
            log("error: no confirm is waiting");
            return;
        }
        boolean okBox = c[1] == MessageBoxOptions.OK || c[1] == MessageBoxOptions.OKCancel;
        MessageBoxResult r = yes ? (okBox ? MessageBoxResult.OK : MessageBoxResult.Yes) : (okBox ? MessageBoxResult.Cancel : MessageBoxResult.No);
        ConfirmCallBackListener l = (ConfirmCallBackListener) c[2];
        if (l.getPlugin() instanceof AbstractFormPlugin) {
            run(() -> ((AbstractFormPlugin) l.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(c[0], l.getCallBackId(), r)));
        }
    }

    /** Runs a scheduled task class with its parameters, as the scheduler does. */
    public static void runTask(String className, Map<String, Object> params) {
        run(() -> {
            AbstractTask task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), params == null ? new HashMap<>() : params);
            log("task " + className.substring(className.lastIndexOf('.') + 1) + ": done");
        });
    }

    /** The record of a list with that id (or number); an error when it is not there. */
    static DynamicObject find(List<DynamicObject> rows, Object id) {
        for (DynamicObject r : rows) {
            if (Values.eq(Values.normId(r.getPkValue()), Values.normId(id))
                    || r.containsProperty("number") && String.valueOf(id).equals(r.getString("number"))) {
                return r;
            }
        }
        throw new IllegalArgumentException(id + " is not in the list");
    }

    /** Records sorted by "field [desc], ...", or as they are. */
    static List<DynamicObject> sorted(List<DynamicObject> rows, String orderBy) {
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] keys = orderBy.split(",");
            for (int i = keys.length - 1; i >= 0; i--) {
                String[] k = keys[i].trim().split("\\s+");
                int sign = k.length > 1 && "desc".equalsIgnoreCase(k[1]) ? -1 : 1;
                rows.sort((a, b) -> sign * Values.compare(a.get(k[0]), b.get(k[0])));
            }
        }
        return rows;
    }

    /** How a value is shown: a record as "number name #id", rows as a list, dates as yyyy-MM-dd. */
    public static String text(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            if (o.getDataEntityType().getProperty("fbasedataid") != null) {
                return text(o.get("fbasedataid"));
            }
            StringBuilder s = new StringBuilder();
            for (String k : new String[] {"number", "name"}) {
                String t = o.containsProperty(k) ? o.getString(k) : null;
                if (t != null && !t.isEmpty()) {
                    s.append(t).append(' ');
                }
            }
            return s + "#" + o.getPkValue();
        }
        if (v instanceof ListSelectedRow) {
            return ((ListSelectedRow) v).getName() + " #" + ((ListSelectedRow) v).getPrimaryKeyValue();
        }
        if (v instanceof Collection) {
            List<String> items = new ArrayList<>();
            ((Collection<?>) v).forEach(x -> items.add(text(x)));
            return items.toString();
        }
        if (v instanceof Map && !(v instanceof LocaleString)) {
            Map<String, String> m = new TreeMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(String.valueOf(k), text(x)));
            return m.toString();
        }
        if (v instanceof Date) {
            String t = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v);
            return t.endsWith(" 00:00:00") ? t.substring(0, 10) : t;
        }
        if (v instanceof Object[]) {
            return JSON.toJSONString(v);
        }
        return String.valueOf(v).replace("\n", "\\n");
    }
}
