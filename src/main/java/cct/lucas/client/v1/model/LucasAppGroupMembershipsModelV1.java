/*
 * Pairs one app group with the list of app users in it. The list is stored as given, by reference,
 * so later changes a caller makes to it show through getAppGroupUsers.
 */
package cct.lucas.client.v1.model;

import java.util.List;

public class LucasAppGroupMembershipsModelV1 {
	private LucasAppGroupModelV1 appGroup;
	private List<LucasAppUserModelV1> appGroupUsers;

	public LucasAppGroupMembershipsModelV1() {

	}

	/**
	 * super() only runs Object's constructor, and nothing checks the arguments, so either one may
	 * be null.
	 */
	public LucasAppGroupMembershipsModelV1(LucasAppGroupModelV1 appGroup,
			List<LucasAppUserModelV1> appGroupUsers) {
		super();
		this.appGroup = appGroup;
		this.appGroupUsers = appGroupUsers;
	}

	public LucasAppGroupModelV1 getAppGroup() {
		return appGroup;
	}

	public void setAppGroup(LucasAppGroupModelV1 appGroup) {
		this.appGroup = appGroup;
	}

	public List<LucasAppUserModelV1> getAppGroupUsers() {
		return appGroupUsers;
	}

	public void setAppGroupUsers(List<LucasAppUserModelV1> appGroupUsers) {
		this.appGroupUsers = appGroupUsers;
	}

}
