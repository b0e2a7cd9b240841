// Stand-in for the host platform: JSON (fastjson). A DynamicObject is written as a map of its
// values: scalars as strings, dates as "yyyy-MM-dd HH:mm:ss", localestrings in the current
// language, references as maps, entries as lists.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(plain(obj));
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return json == null ? null : JSON.parseObject(json, type);
    }

    /** DynamicObjects (also inside maps, collections and arrays) turned into plain maps. */
    public static Object plain(Object o) {
        if (o instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) o;
            Map<String, Object> m = new LinkedHashMap<>();
            for (String name : d.getHeldNames()) {
                Object v = d.getRaw(name);
                m.put(name, v instanceof DynamicObject || v instanceof Collection ? plain(v) : DynamicObject.text(v));
            }
            return m;
        }
        if (o instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                m.put(e.getKey(), plain(e.getValue()));
            }
            return m;
        }
        if (o instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object x : (Collection<?>) o) {
                l.add(plain(x));
            }
            return l;
        }
        if (o instanceof Object[]) {
            List<Object> l = new ArrayList<>();
            for (Object x : (Object[]) o) {
                l.add(plain(x));
            }
            return l;
        }
        return o;
    }
}
