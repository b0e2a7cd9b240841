// Stand-in for the host platform: a text kept per language (locale id -> text).
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();
    void setLocaleValue(String value);
    String getLocaleValue_en();
    String getLocaleValue_zh_CN();
    String getItem(String localeId);
    void setItem(String localeId, String value);
}
