// Stand-in for the host platform (kd.bos): the page cache of a form view.
package kd.bos.stub;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

/** String values kept with one page; the view and its plug-ins share it. */
public class PageCache implements IPageCache {
    private final Map<String, String> values = new HashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    /** Stand-in only: the cached values by key (the shell's show prints them). */
    public Map<String, String> values() {
        return new java.util.TreeMap<>(values);
    }
}
