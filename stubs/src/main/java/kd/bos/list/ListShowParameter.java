// Stand-in for the host platform: parameters to show a list (or list picker) of an entity (billFormId).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean multiSelect;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public boolean isMultiSelect() { return multiSelect; }
    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }
    /**
     * In this stub the lookup and must-input flags are ignored, unlike the platform's
     * ListShowParameter, which keeps them.
     */
    public void setLookUp(boolean lookUp) {}
    public void setMustInput(boolean mustInput) {}
    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }
    public void setListFilterParameter(ListFilterParameter p) { this.listFilterParameter = p == null ? new ListFilterParameter() : p; }
}
