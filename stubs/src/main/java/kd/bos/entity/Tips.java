// Stand-in for the host platform: tooltip of a control or list column.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    public void setType(String type) {}
    public void setContent(LocaleString content) {}
}
