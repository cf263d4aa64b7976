/*
 * Holds, with no setters, an integer event type code and the IProjectInfo it concerns;
 * PROJECT_INFO_UPDATED is the only type code defined here.
 */
package selveria.c3d.core.project.base;

import com.selveria.c3d.core.project.IProjectInfo;

public class CProjectInfoManagerEvent {
	public static final int PROJECT_INFO_UPDATED = 1;
	private int type;
	private IProjectInfo projectInfo;
	
	public CProjectInfoManagerEvent(int type, IProjectInfo projectInfo){
		this.type = type;
		this.projectInfo = projectInfo;
	}
	
	public int getType(){
		return this.type;
	}
	
	public IProjectInfo getProjectInfo(){
		return this.projectInfo;
	}

}
