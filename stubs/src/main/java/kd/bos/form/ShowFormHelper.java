// Stand-in for the host platform: builds the show parameter of a list picker.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    private ShowFormHelper() {}

    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        p.setFormId("bos_listf7");
        p.setMultiSelect(isMultiSelect);
        p.setLookUp(true);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
