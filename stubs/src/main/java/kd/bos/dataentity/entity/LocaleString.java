// Stand-in for the host platform (kd.bos): a text held per language.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

/** Texts keyed by language ("zh_CN"); the current language's text is the locale value. */
public class LocaleString extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    /** The current language's text, else any text, else null. */
    public String getLocaleValue() {
        String v = get(Lang.get().toString());
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    public void setLocaleValue(String value) {
        put(Lang.get().toString(), value);
    }

    /** The locale value, "" when there is none. */
    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
