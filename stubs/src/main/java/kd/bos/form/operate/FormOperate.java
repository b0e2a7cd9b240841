// Stand-in for the host platform: an operation of a form (source of the operation events).
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public class FormOperate {
    private final String operateKey;
    private final String operateType;
    private final IFormView view;
    private final ListSelectedRowCollection listSelectedData;

    public FormOperate(String operateKey, String operateType, IFormView view, ListSelectedRowCollection listSelectedData) {
        this.operateKey = operateKey;
        this.operateType = operateType;
        this.view = view;
        this.listSelectedData = listSelectedData == null ? new ListSelectedRowCollection() : listSelectedData;
    }

    public String getOperateKey() { return operateKey; }
    public String getType() { return operateType; }
    public IFormView getView() { return view; }
    public ListSelectedRowCollection getListSelectedData() { return listSelectedData; }
}
