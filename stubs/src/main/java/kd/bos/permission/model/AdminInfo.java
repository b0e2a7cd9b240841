// Stand-in for the host platform: an administrator (user id, admin level, whether top admin).
package kd.bos.permission.model;

public class AdminInfo {
    private final long userid;

    public AdminInfo(long userid) {
        this.userid = userid;
    }

    public long getUserid() { return userid; }
}
