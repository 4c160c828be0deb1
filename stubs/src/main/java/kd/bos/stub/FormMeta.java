// Stand-in for the host platform (kd.bos): reads form metadata from JSON files.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

/**
 * A form, read from the class path file {@code form/<id>.json}:
 * <pre>
 * {"id":"pa_sharerangeinput","name":"输入框","kind":"form","entity":"pa_sharerangeinput",
 *  "plugins":["kd.fi.pa.formplugin.PAShareRangeInputFormPlugin"],
 *  "controls":{"toolbarap":{"type":"toolbar","items":["determine","reset"]},"btnok":"button",
 *    "tabap":{"type":"tab","tabs":["tab1"]},"flexpanelap":"container","progressbarap":"progressbar",
 *    "bar":{"type":"toolbar","items":["add"],"operations":{"add":"newentry entryentity"}},
 *    "customcontrolap":"custom","cardentryentity":"cardentry","labelap":"label","imageap":"image"}}
 * </pre>
 * kind is form, bill, base, list or report (default form); entity defaults to the id. An optional
 * "operations" object maps an operation key to the host's work for it (e.g. {"delete":"donothing"}:
 * the plug-ins do the work; a toolbar item of that key runs it); other keys do their own. A toolbar's
 * "operations" bind its items to the operation they run (key, then the entry it acts on). Fields and
 * entries of the entity get their controls without being listed. A form with no file is a bare
 * form (no plug-ins) of the entity of the same number, if there is one. The list of an entity X is
 * form X when its kind is list, else form {@code X_list}, else a bare list.
 */
public final class FormMeta {
    public final String id;
    public final String name;
    public final String kind;
    public final String entity;
    public final List<String> plugins = new ArrayList<>();
    /** Control key to its kind (a String) or its spec (a JSONObject with "type" and "items"/"tabs"). */
    public final Map<String, Object> controls = new LinkedHashMap<>();
    /** Operation key (lower case) to the host's work for it. */
    public final Map<String, String> operations = new LinkedHashMap<>();

    private FormMeta(String id, JSONObject o) {
        this.id = id;
        this.name = o.getString("name");
        this.kind = o.containsKey("kind") ? o.getString("kind") : "form";
        this.entity = o.containsKey("entity") ? o.getString("entity") : id;
        if (o.containsKey("plugins")) {
            o.getJSONArray("plugins").forEach(p -> plugins.add(p.toString()));
        }
        if (o.containsKey("controls")) {
            controls.putAll(o.getJSONObject("controls"));
        }
        if (o.containsKey("operations")) {
            o.getJSONObject("operations").forEach((k, v) -> operations.put(k.toLowerCase(), String.valueOf(v)));
        }
    }

    /** The form's metadata; a bare form when there is no file. */
    public static FormMeta get(String formId) {
        String json = Metadata.read("form/" + formId + ".json");
        return new FormMeta(formId, json == null ? new JSONObject() : JSON.parseObject(json));
    }

    /** The list form of an entity (or the list form of that id). */
    public static FormMeta list(String id) {
        FormMeta m = get(id);
        if ("list".equals(m.kind)) {
            return m;
        }
        String json = Metadata.read("form/" + id + "_list.json");
        JSONObject o = json == null ? new JSONObject() : JSON.parseObject(json);
        o.put("kind", "list");
        o.putIfAbsent("entity", id);
        return new FormMeta(id + "_list", o);
    }

    /** The kind of a listed control, or null. */
    public String controlKind(String key) {
        for (Map.Entry<String, Object> e : controls.entrySet()) {
            if (e.getKey().equalsIgnoreCase(key)) {
                Object v = e.getValue();
                return v instanceof JSONObject ? ((JSONObject) v).getString("type") : String.valueOf(v);
            }
        }
        return null;
    }

    /** The operation a toolbar item runs: the one the toolbar binds it to, else its own key when that is an operation of the form, else null. */
    public String itemOperation(String toolbar, String item) {
        for (Map.Entry<String, Object> e : controls.entrySet()) {
            if (e.getKey().equalsIgnoreCase(toolbar) && e.getValue() instanceof JSONObject && ((JSONObject) e.getValue()).containsKey("operations")) {
                for (Map.Entry<String, Object> b : ((JSONObject) e.getValue()).getJSONObject("operations").entrySet()) {
                    if (b.getKey().equalsIgnoreCase(item)) {
                        return String.valueOf(b.getValue());
                    }
                }
            }
        }
        return operations.containsKey(item.toLowerCase()) ? item : null;
    }

    /** The items (toolbar) or tabs (tab control) of a listed control. */
    public static List<String> parts(Object spec) {
        if (!(spec instanceof JSONObject)) {
            return Collections.emptyList();
        }
        JSONObject o = (JSONObject) spec;
        List<String> out = new ArrayList<>();
        Object a = o.containsKey("items") ? o.get("items") : o.get("tabs");
        if (a instanceof List) {
            ((List<?>) a).forEach(x -> out.add(String.valueOf(x)));
        }
        return out;
    }
}
