// Stand-in for the host platform: a column of a list, bound to a row property (listFieldKey).
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;

public class ListColumn implements IListColumn {
    private String key;
    private String listFieldKey;
    private String fieldName;
    private LocaleString caption;
    private String className;
    private String textAlign;
    private LocaleString width;
    private String parentViewKey;
    private int seq;
    private int visible = 11;
    private String order;
    private Tips ctlTips;

    @Override public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    @Override public String getListFieldKey() { return listFieldKey; }
    public void setListFieldKey(String listFieldKey) { this.listFieldKey = listFieldKey; }
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getFieldKey() { return fieldName != null ? fieldName : listFieldKey; }
    @Override public LocaleString getCaption() { return caption; }
    public void setCaption(LocaleString caption) { this.caption = caption; }
    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }
    public String getTextAlign() { return textAlign; }
    public void setTextAlign(String textAlign) { this.textAlign = textAlign; }
    public LocaleString getWidth() { return width; }
    public void setWidth(LocaleString width) { this.width = width; }
    public String getParentViewKey() { return parentViewKey; }
    public void setParentViewKey(String parentViewKey) { this.parentViewKey = parentViewKey; }
    @Override public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }
    public int getVisible() { return visible; }
    public void setVisible(int visible) { this.visible = visible; }
    public String getOrder() { return order; }
    public void setOrder(String order) { this.order = order; }
    public Tips getCtlTips() { return ctlTips; }
    public void setCtlTips(Tips ctlTips) { this.ctlTips = ctlTips; }

    @Override
    public String toString() { return listFieldKey; }
}
