// Stand-in for the host platform (kd.bos): JSON and Base64 serialization.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;

/**
 * JSON: map keys are written as strings, a record as an object of its fields (references
 * nested up to three levels, then their ids), a multilingual text as its text, a QFilter in
 * its serialized form (read back with {@code fromJsonString(json, QFilter.class)}).
 * Base64: Java serialization.
 */
public class SerializationUtils {
    public static String toJsonString(Object o) {
        return JSON.toJSONString(plain(o, 0));
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (type == QFilter.class) {
            return (T) QFilter.fromSerializedString(json);
        }
        return JSON.parseObject(json, type);
    }

    public static String serializeToBase64(Object o) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object deSerializeFromBase64(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object plain(Object o, int depth) {
        if (o instanceof QFilter) {
            return JSON.parseObject(((QFilter) o).toSerializedString());
        }
        if (o instanceof LocaleString) {
            return o.toString();
        }
        if (o instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) o;
            if (depth > 3) {
                return d.getPkValue();
            }
            Map<String, Object> m = new LinkedHashMap<>();
            d.keys().forEach(k -> m.put(k, plain(d.get(k), depth + 1)));
            return m;
        }
        if (o instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) o).forEach((k, v) -> m.put(String.valueOf(k), plain(v, depth)));
            return m;
        }
        if (o instanceof Object[]) {
            o = Arrays.asList((Object[]) o);
        }
        if (o instanceof Collection) {
            List<Object> l = new ArrayList<>();
            ((Collection<?>) o).forEach(v -> l.add(plain(v, depth)));
            return l;
        }
        return o;
    }
}
