// Stand-in for the host platform (kd.bos): reads entity metadata from JSON files.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;

/**
 * Entity types, read once from the class path file {@code entity/<number>.json} (or given with
 * {@link #register}). The format:
 * <pre>
 * {"number":"pa_analysismodel","name":"分析模型","fields":{
 *   "number":"text",
 *   "name":"mltext",
 *   "enable":{"type":"combo","name":"状态","items":[["1","可用"],["0","禁用"]]},
 *   "analysis_system":{"type":"basedata","ref":"pa_anasystemsetting"},
 *   "org":{"type":"mulbasedata","ref":"bos_org"},
 *   "itemclasstypefield":"itemclasstype",
 *   "startperiod":{"type":"itemclass","ref":"bd_period","typefield":"itemclasstypefield"},
 *   "dimension_entry":{"type":"entry","fields":{
 *     "dimension":{"type":"basedata","ref":"pa_dimension"},"necessity_dim":"text"}}}}
 * </pre>
 * A field is its kind, or an object with "type" and, as the kind needs, "name" (caption),
 * "items" ([value, name] pairs), "ref" (entity number), "fields" (entry fields), "typefield",
 * "default" (the value read while none is set).
 * Kinds: text, mltext (multilingual text: an OrmLocaleValue on records, a String in query rows),
 * long, integer, decimal, boolean, date, combo, basedata, mulbasedata, entry, itemclasstype (a
 * combo holding an entity number), itemclass (basedata whose entity is the value of its
 * "typefield" sibling, else "ref"). "id" is implicit (long, ids assigned on save); declare
 * {@code "id":"text"} for an entity whose ids are given strings. Entry rows have "id" and "seq".
 * A file may start with // comment lines.
 */
public final class Metadata {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private Metadata() {
    }

    /** The entity type of that number; a KDBizException when there is none. */
    public static MainEntityType get(String number) {
        MainEntityType t = find(number);
        if (t == null) {
            throw new KDBizException("No metadata for entity " + number);
        }
        return t;
    }

    /** The entity type of that number, or null. */
    public static MainEntityType find(String number) {
        if (number == null || number.isEmpty()) {
            return null;
        }
        String key = number.toLowerCase();
        MainEntityType t = TYPES.get(key);
        if (t == null) {
            String json = read("entity/" + number + ".json");
            if (json == null) {
                json = read("entity/" + key + ".json");
            }
            if (json != null) {
                t = parse(json);
                TYPES.putIfAbsent(key, t);
                t = TYPES.get(key);
            }
        }
        return t;
    }

    /** Registers an entity given in the JSON format above (replacing one of that number). */
    public static MainEntityType register(String json) {
        MainEntityType t = parse(json);
        TYPES.put(t.getName().toLowerCase(), t);
        return t;
    }

    /** Parses an entity in the JSON format above. */
    public static MainEntityType parse(String json) {
        JSONObject root = JSON.parseObject(json);
        MainEntityType t = new MainEntityType(root.getString("number"));
        JSONObject fields = root.getJSONObject("fields");
        Object id = fields == null ? null : fields.get("id");
        t.addProperty(new DynamicProperty("id", id == null ? "long" : kind(id)));
        addFields(t, fields);
        return t;
    }

    private static String kind(Object spec) {
        return spec instanceof String ? (String) spec : ((JSONObject) spec).getString("type");
    }

    private static void addFields(DynamicObjectType t, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            if (!"id".equalsIgnoreCase(f.getKey())) {
                t.addProperty(field(f.getKey(), f.getValue()));
            }
        }
    }

    private static DynamicProperty field(String key, Object spec) {
        JSONObject o = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String kind = kind(spec);
        DynamicProperty p;
        switch (kind) {
            case "text": case "mltext": case "long": case "integer": case "decimal": case "boolean": case "date":
                p = new DynamicProperty(key, kind);
                break;
            case "combo": case "itemclasstype":
                ComboProp c = "combo".equals(kind) ? new ComboProp(key) : new ItemClassTypeProp(key);
                List<List<Object>> items = o.containsKey("items") ? (List) o.getJSONArray("items") : java.util.Collections.emptyList();
                for (List<Object> item : items) {
                    c.getComboItems().add(new ValueMapItem(String.valueOf(item.get(0)),
                            new LocaleString(item.size() > 1 ? String.valueOf(item.get(1)) : String.valueOf(item.get(0)))));
                }
                p = c;
                break;
            case "basedata": case "itemclass":
                BasedataProp b = new BasedataProp(key, o.getString("ref"));
                b.setTypeField(o.getString("typefield"));
                p = b;
                break;
            case "mulbasedata":
                p = new MulBasedataProp(key, o.getString("ref"));
                break;
            case "entry":
                DynamicObjectType rowType = new DynamicObjectType(key);
                rowType.addProperty(new DynamicProperty("id", "long"));
                rowType.addProperty(new DynamicProperty("seq", "integer"));
                addFields(rowType, o.getJSONObject("fields"));
                p = new EntryProp(key, rowType);
                break;
            default:
                throw new KDBizException("Unknown field kind " + kind + " of " + key);
        }
        if (o.containsKey("name")) {
            p.setDisplayName(new LocaleString(o.getString("name")));
        }
        if (o.containsKey("default")) {
            p.setDefaultValue(o.get("default"));
        }
        return p;
    }

    static String read(String path) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = Metadata.class.getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KDBizException("Cannot read " + path + ": " + e.getMessage());
        }
    }
}
