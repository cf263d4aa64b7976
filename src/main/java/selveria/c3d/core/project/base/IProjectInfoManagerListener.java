/*
 * Callback receiving each CProjectInfoManagerEvent the manager fires.
 */
package selveria.c3d.core.project.base;

public interface IProjectInfoManagerListener {
	
	void projectInfoEventFired(CProjectInfoManagerEvent evt);

}
