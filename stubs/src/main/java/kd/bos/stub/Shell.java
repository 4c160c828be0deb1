// Stand-in for the host platform (kd.bos): the host's command shell, the user at the screen.
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads commands from standard input, one a line, and prints what the user would see. The
 * arguments are data files to load first. Commands act on the current form (see {@code forms}):
 * <pre>
 * load FILE                      records, JSON: {"entity":[{record}, ...], ...}
 * open FORMID [PK] [name=value …]  open a form by id (custom params: numbers, true/false, text,
 *                                @FILE: the file's text, 'x': the text x)
 * child FORMID [name=value …]    the current form shows a form (its child, as a plug-in's showForm)
 * list FORMID [lookup]           open the list of an entity (or a list form); lookup: to pick records
 * task CLASS JSON                run a scheduled task with its parameter map
 * set KEY VALUE [ROW]            type a value (basedata: id or number; mulbasedata: a,b; null clears)
 * row ENTRY N [M …] | addrow ENTRY  click a row (then ctrl-click rows M …: add or take out; on a card list each
 *                                   click adds or takes out) | add a row
 * page ENTRY N | pagerows ENTRY N  move a paged grid to page N | set its rows per page
 * f7 KEY [ROW] then pick ID …    open a basedata field's F7 list (in a list: a filter field's) and pick
 * click KEY | item TOOLBAR ITEM | tab TABCONTROL TAB | link ENTRY FIELD ROW
 * op OPERATION [ENTRY]           save, delete, refresh, close, newentry, ...; lists: new, modify,
 *                                view, delete; reports: query (the search button), refresh
 * answer yes|no                  answer the last confirm
 * return TYPE VALUE              close the current form returning: text TEXT (\n for new lines),
 *                                json JSON, rows [PK …] (of a list: the selected rows when none),
 *                                table a,b;c,d (String[][])
 * close | event CONTROL NAME ARGS | progress
 * filter FIELD VALUE … | search | select PK …   (lists)
 * query ENTITY FIELDS [FIELD OP VALUE]           rows of the store (IN values: a,b)
 * show | forms [N]               the current form's values and page cache | the open forms (N: make current)
 * </pre>
 */
public final class Shell {
    private Shell() {
    }

    public static void main(String[] args) throws Exception {
        for (String file : args) {
            exec("load " + file);
            flush();
        }
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            if (echo) {
                System.out.println("> " + line.trim());
            }
            exec(line.trim());
            flush();
        }
    }

    private static int printed;
    private static Throwable shownError;

    private static void flush() {
        List<String> out = Host.out();
        for (; printed < out.size(); printed++) {
            System.out.println(out.get(printed));
        }
        Throwable e = Host.lastError();
        if (e != null && e != shownError) {
            shownError = e;
            for (StackTraceElement s : e.getStackTrace()) {
                if (s.getClassName().startsWith("kd.fi.")) {
                    System.out.println("  (" + e.getClass().getSimpleName() + " at " + s.getClassName() + "." + s.getMethodName() + ":" + s.getLineNumber() + ")");
                    break;
                }
            }
        }
    }

    /** Runs one command line. */
    public static void exec(String line) {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1].trim() : "";
        List<String> a = words(rest);
        Host.run(() -> exec(w[0].toLowerCase(), rest, a));
    }

    private static void exec(String cmd, String rest, List<String> a) throws Exception {
        FormView v = Host.current();
        if (v == null && !Arrays.asList("load", "open", "list", "task", "query", "forms").contains(cmd)) {
            throw new IllegalStateException("No form is open");
        }
        switch (cmd) {
            case "load":
                Host.log("loaded " + DataStore.load(new String(Files.readAllBytes(Paths.get(rest)), StandardCharsets.UTF_8)) + " records");
                break;
            case "open": {
                Object pk = a.size() > 1 && !a.get(1).contains("=") ? value(a.get(1)) : null;
                Host.open(a.get(0), pk, params(a.subList(pk == null ? 1 : 2, a.size())));
                break;
            }
            case "child": {
                FormShowParameter p = new FormShowParameter();
                p.setFormId(a.get(0));
                p.getCustomParams().putAll(params(a.subList(1, a.size())));
                v.showForm(p);
                break;
            }
            case "list":
                Host.openList(a.get(0), a.size() > 1 && "lookup".equals(a.get(1)));
                break;
            case "task": {
                String[] t = rest.split("\\s+", 2);
                Host.runTask(t[0], t.length > 1 ? JSON.parseObject(t[1], new TypeReference<Map<String, Object>>() { }) : null);
                break;
            }
            case "set":
                v.set(a.get(0), typed(v, a.get(0), a.get(1)), a.size() > 2 ? Integer.parseInt(a.get(2)) : -1);
                break;
            case "row":
                v.selectRow(a.get(0), a.subList(1, a.size()).stream().mapToInt(Integer::parseInt).toArray());
                break;
            case "addrow":
                v.addRow(a.get(0));
                break;
            case "page":
                v.page(a.get(0), Integer.parseInt(a.get(1)));
                break;
            case "pagerows":
                v.pageRows(a.get(0), Integer.parseInt(a.get(1)));
                break;
            case "f7":
                v.f7(a.get(0), a.size() > 1 ? Integer.parseInt(a.get(1)) : -1);
                break;
            case "pick":
                v.pick(values(a));
                break;
            case "click":
                v.click(a.get(0));
                break;
            case "item":
                v.itemClick(a.get(0), a.get(1));
                break;
            case "tab":
                v.selectTab(a.get(0), a.get(1));
                break;
            case "link":
                v.link(a.get(0), a.get(1), Integer.parseInt(a.get(2)));
                break;
            case "op":
                v.op(rest);
                break;
            case "answer":
                Host.answer(a.get(0).toLowerCase().startsWith("y"));
                break;
            case "return":
                v.closeReturning(returned(v, a.get(0), rest.substring(a.get(0).length()).trim()));
                break;
            case "close":
                v.closeReturning(null);
                break;
            case "event": {
                String[] e = rest.split("\\s+", 3);
                v.customEvent(e[0], e[1], e.length > 2 ? e[2] : "");
                break;
            }
            case "progress":
                v.progress();
                break;
            case "filter":
                list(v).filter(a.get(0), values(a.subList(1, a.size())));
                break;
            case "search":
                list(v).search();
                break;
            case "select":
                list(v).select(values(a));
                break;
            case "query":
                query(a);
                break;
            case "show":
                show(v);
                break;
            case "forms":
                forms(a);
                break;
            default:
                throw new IllegalArgumentException("Unknown command " + cmd);
        }
    }

    private static ListView list(FormView v) {
        if (!(v instanceof ListView)) {
            throw new IllegalStateException(v.getFormId() + " is not a list");
        }
        return (ListView) v;
    }

    /** Splits on blanks; "double quoted" parts keep blanks, \n in them is a new line. */
    private static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:[^\\s\"]+|\"(?:[^\"\\\\]|\\\\.)*\")+").matcher(s);
        while (m.find()) {
            String w = m.group();
            out.add(w.contains("\"") ? w.replaceAll("(?<!\\\\)\"", "").replace("\\n", "\n").replace("\\\"", "\"") : w);
        }
        return out;
    }

    /** A typed word: null, true/false, a whole number (Long), else the text. */
    private static Object value(String s) {
        if ("null".equals(s)) {
            return null;
        }
        if ("true".equals(s) || "false".equals(s)) {
            return Boolean.valueOf(s);
        }
        return s.matches("-?\\d{1,18}") ? (Object) Long.valueOf(s) : s;
    }

    /** Custom params name=value; a value @FILE is the file's text, 'x' the text x. */
    private static Map<String, Object> params(List<String> words) throws java.io.IOException {
        Map<String, Object> params = new LinkedHashMap<>();
        for (String s : words) {
            String[] kv = s.split("=", 2);
            params.put(kv[0], kv[1].startsWith("@")
                    ? new String(Files.readAllBytes(Paths.get(kv[1].substring(1))), StandardCharsets.UTF_8)
                    : kv[1].matches("'.*'") ? kv[1].substring(1, kv[1].length() - 1) : value(kv[1]));
        }
        return params;
    }

    private static Object[] values(List<String> words) {
        return words.stream().map(Shell::value).toArray();
    }

    /** A value for a field: a basedata field takes an id or a number of its entity, a mulbasedata field a,b. */
    private static Object typed(FormView v, String key, String s) {
        DynamicProperty p = v.getModel().property(key);
        if (p instanceof MulBasedataProp) {
            List<Object> ids = new ArrayList<>();
            for (String x : s.split(",")) {
                ids.add(ref(((MulBasedataProp) p).getBaseEntityId(), x));
            }
            return "null".equals(s) ? null : ids.toArray();
        }
        if (p instanceof BasedataProp && !"null".equals(s)) {
            String entry = v.getModel().entryOf(key);
            DynamicObject owner = entry == null ? v.getModel().getDataEntity()
                    : v.getModel().getEntryEntity(entry, v.getModel().getEntryCurrentRowIndex(entry));
            return ref(((BasedataProp) p).getRefEntity(owner), s);
        }
        return value(s);
    }

    private static Object ref(String entity, String s) {
        for (DynamicObject r : DataStore.records(entity)) {
            if (r.containsProperty("number") && s.equals(r.getString("number"))) {
                return r.getPkValue();
            }
        }
        return value(s);
    }

    private static Object returned(FormView v, String type, String text) {
        switch (type) {
            case "text":
                return (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"") ? text.substring(1, text.length() - 1) : text)
                        .replace("\\n", "\n");
            case "json":
                return JSON.parse(text);
            case "rows":
                ListView l = v instanceof ListView ? (ListView) v : null;
                Object[] pks = values(words(text));
                if (l == null) {
                    throw new IllegalStateException(v.getFormId() + " is not a list");
                }
                return l.rowsOf(pks);
            case "table": {
                String[] rows = text.split(";");
                String[][] t = new String[rows.length][];
                for (int i = 0; i < rows.length; i++) {
                    t[i] = rows[i].split(",", -1);
                }
                return t;
            }
            default:
                throw new IllegalArgumentException("return text|json|rows|table VALUE");
        }
    }

    private static void query(List<String> a) {
        List<QFilter> filters = new ArrayList<>();
        if (a.size() > 3) {
            String op = String.join(" ", a.subList(3, a.size() - (a.get(a.size() - 1).equalsIgnoreCase("null") ? 0 : 1)));
            Object val = op.toLowerCase().endsWith("null") ? null : value(a.get(a.size() - 1));
            if (op.toLowerCase().endsWith("in") && val != null) {
                val = Arrays.asList(values(Arrays.asList(val.toString().split(","))));
            }
            filters.add(new QFilter(a.get(2), op, val));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(a.get(0), a.get(1), filters.toArray(new QFilter[0]));
        Host.log(rows.size() + " rows");
        for (DynamicObject r : rows) {
            List<String> cells = new ArrayList<>();
            r.keys().forEach(k -> cells.add(k + "=" + Host.text(r.get(k))));
            Host.log("  " + String.join(", ", cells));
        }
    }

    /** The current form's values: header fields, then each entry's rows (and its grid's selected rows); a list's rows. */
    private static void show(FormView v) {
        FormModel m = v.getModel();
        Host.log("form " + v + " page " + v.getFormShowParameter().getPageId());
        if (v instanceof ListView) {
            for (DynamicObject r : ((ListView) v).getRows()) {
                List<String> cells = new ArrayList<>();
                r.keys().forEach(k -> cells.add(k + "=" + Host.text(r.get(k))));
                Host.log("  " + String.join(", ", cells));
            }
            return;
        }
        for (DynamicProperty p : m.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = m.getEntryEntity(p.getName());
                Object grid = v.getControl(p.getName());
                int[] sel = grid instanceof AbstractGrid ? ((AbstractGrid) grid).getSelectRows() : new int[0];
                Host.log("  " + p.getName() + ": " + rows.size() + " rows, current " + m.getEntryCurrentRowIndex(p.getName())
                        + (sel.length == 0 ? "" : ", selected " + Arrays.toString(sel)));
                for (int i = 0; i < rows.size(); i++) {
                    List<String> cells = new ArrayList<>();
                    DynamicObject r = rows.get(i);
                    for (String k : r.keys()) {
                        Object x = r.get(k);
                        if (!"seq".equals(k) && !("id".equals(k) && Values.isEmptyId(x)) && x != null && !Host.text(x).isEmpty() && !"[]".equals(Host.text(x))) {
                            cells.add(k + "=" + Host.text(x));
                        }
                    }
                    Host.log("    [" + i + "] " + String.join(", ", cells));
                }
            } else if (!"id".equals(p.getName()) || !Values.isEmptyId(m.getValue("id"))) {
                Host.log("  " + p.getName() + " = " + Host.text(m.getValue(p.getName())));
            }
        }
        ((PageCache) v.getPageCache()).values().forEach((k, x) -> Host.log("  cache " + k + " = " + x));
    }

    private static void forms(List<String> a) {
        List<FormView> forms = Host.forms();
        if (!a.isEmpty()) {
            Host.setCurrent(forms.get(Integer.parseInt(a.get(0))));
        }
        for (int i = 0; i < forms.size(); i++) {
            FormView f = forms.get(i);
            Host.log((f == Host.current() ? "* " : "  ") + i + " " + f + (f.getParentView() == null ? "" : " (child of " + f.getParentView() + ")"));
        }
    }
}
