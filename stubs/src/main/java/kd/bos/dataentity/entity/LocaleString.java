// Stand-in for the host platform: a text kept per language; the current language comes from
// RequestContext (kd.lang), default zh_CN.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static String currentLang() {
        Object lang = null;
        try {
            lang = RequestContext.get().getLang();
        } catch (RuntimeException ignore) {
            // no context: fall back to the setting
        }
        String s = lang == null ? System.getProperty("kd.lang", "zh_CN") : String.valueOf(lang);
        return s.isEmpty() ? "zh_CN" : s;
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            ls.putAll(map);
        }
        return ls;
    }

    @Override
    public String getLocaleValue() {
        return get(currentLang());
    }

    @Override
    public void setLocaleValue(String value) {
        put(currentLang(), value);
    }

    @Override
    public String getLocaleValue_en() {
        return get("en_US");
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
