// Stand-in for the host platform: an administrator (user id, admin level, whether top admin).
package kd.bos.permission.model;

public class AdminInfo {
    private long userid;
    private String level;
    private boolean top;

    public AdminInfo() {
    }

    public AdminInfo(long userid, String level, boolean top) {
        this.userid = userid;
        this.level = level;
        this.top = top;
    }

    public long getUserid() { return userid; }
    public void setUserid(long userid) { this.userid = userid; }
    public String getLevel() { return level; }
    public void setLevel(String level) { this.level = level; }
    public boolean isTop() { return top; }
    public void setTop(boolean top) { this.top = top; }
}
