// Stand-in for the host platform: parameters of a one-time attachment download URL.
package kd.bos.attachment;

public class DisposableUrlParam {
    private String path;
    private String entityNum;
    private String pkId;
    private String permItem;

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public void setEntityNum(String entityNum) { this.entityNum = entityNum; }
    public void setPkId(String pkId) { this.pkId = pkId; }
    public void setPermItem(String permItem) { this.permItem = permItem; }
}
