// Stand-in for the host platform: an operation of a form (source of the operation events).
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class FormOperate {
    private final String operateKey;
    private final ListSelectedRowCollection listSelectedData;

    public FormOperate(String operateKey, ListSelectedRowCollection listSelectedData) {
        this.operateKey = operateKey;
        this.listSelectedData = listSelectedData == null ? new ListSelectedRowCollection() : listSelectedData;
    }

    public String getOperateKey() { return operateKey; }
    public ListSelectedRowCollection getListSelectedData() { return listSelectedData; }
}
