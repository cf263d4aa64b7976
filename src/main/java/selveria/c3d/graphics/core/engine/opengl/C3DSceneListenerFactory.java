/*
 * Returns an ES2 scene listener when isES2 is true, and null otherwise.
 */
package selveria.c3d.graphics.core.engine.opengl;

import selveria.c3d.graphics.core.engine.opengl.es2.C3DSceneListenerES;

public class C3DSceneListenerFactory {
	
	public static C3DSceneBaseListener createSceneListener(boolean isES2) {
		
		if(isES2)
			return new C3DSceneListenerES();
		else
			return null;
	}

}
