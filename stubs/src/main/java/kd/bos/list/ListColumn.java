// Stand-in for the host platform: a column of a list, bound to a row property (listFieldKey).
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;

public class ListColumn implements IListColumn {
    private String key;
    private String listFieldKey;
    private String fieldName;
    private LocaleString caption;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    @Override public String getListFieldKey() { return listFieldKey; }
    public void setListFieldKey(String listFieldKey) { this.listFieldKey = listFieldKey; }
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getFieldKey() { return fieldName != null ? fieldName : listFieldKey; }
    public LocaleString getCaption() { return caption; }
    public void setCaption(LocaleString caption) { this.caption = caption; }
    /**
     * In this stub these setters ignore their argument, so the column keeps no class name,
     * alignment, width, order or tips, unlike the platform's ListColumn, which keeps each value.
     */
    public void setClassName(String className) {}
    public void setTextAlign(String textAlign) {}
    public void setWidth(LocaleString width) {}
    public void setParentViewKey(String parentViewKey) {}
    public void setSeq(int seq) {}
    public void setVisible(int visible) {}
    public void setOrder(String order) {}
    public void setCtlTips(Tips ctlTips) {}

    @Override
    public String toString() { return listFieldKey; }
}
