// Stand-in for the host platform: parameters of a one-time attachment download URL.
package kd.bos.attachment;

public class DisposableUrlParam {
    private String path;
    private String entityNum;
    private String pkId;
    private String permItem;

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getEntityNum() { return entityNum; }
    public void setEntityNum(String entityNum) { this.entityNum = entityNum; }
    public String getPkId() { return pkId; }
    public void setPkId(String pkId) { this.pkId = pkId; }
    public String getPermItem() { return permItem; }
    public void setPermItem(String permItem) { this.permItem = permItem; }
}
