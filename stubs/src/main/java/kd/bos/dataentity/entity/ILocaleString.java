// Stand-in for the host platform: a text kept per language (locale id -> text).
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();
    void setLocaleValue(String value);
    String getLocaleValue_en();
}
