/*
 * Pairs one application group with the list of its users. Both fields are plain references with no
 * copying, so later changes to the passed list show through getAppGroupUsers.
 */
package cct.lucas.client.v2.model;

import java.util.List;

public class LucasAppGroupMembershipsModelV2 {

    private LucasAppGroupModelV2 appGroup;

    private List<LucasAppUserModelV2> appGroupUsers;

    /**
     * Leaves both fields null until the setters run.
     */
    public LucasAppGroupMembershipsModelV2() {
    }

    public LucasAppGroupMembershipsModelV2(LucasAppGroupModelV2 appGroup,
                                           List<LucasAppUserModelV2> appGroupUsers) {
        this.appGroup = appGroup;
        this.appGroupUsers = appGroupUsers;
    }

    public LucasAppGroupModelV2 getAppGroup() {
        return appGroup;
    }

    public void setAppGroup(LucasAppGroupModelV2 appGroup) {
        this.appGroup = appGroup;
    }

    public List<LucasAppUserModelV2> getAppGroupUsers() {
        return appGroupUsers;
    }

    public void setAppGroupUsers(List<LucasAppUserModelV2> appGroupUsers) {
        this.appGroupUsers = appGroupUsers;
    }
}
