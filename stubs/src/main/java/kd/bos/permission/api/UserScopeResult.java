// Stand-in for the host platform: the users an administrator governs (all users, or the listed ids).
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class UserScopeResult {
    private boolean allUser;
    private List<Long> userIDs = new ArrayList<>();

    public UserScopeResult() {
    }

    public UserScopeResult(boolean allUser, List<Long> userIDs) {
        this.allUser = allUser;
        this.userIDs = userIDs;
    }

    public boolean isAllUser() { return allUser; }
    public void setAllUser(boolean allUser) { this.allUser = allUser; }
    public List<Long> getUserIDs() { return userIDs; }
    public void setUserIDs(List<Long> userIDs) { this.userIDs = userIDs; }
}
