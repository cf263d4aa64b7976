/*
 * Checks that the manager keeps metadata loaded for a class name as its own copy. Changes to the
 * passed object after load do not reach it, an unknown class name answers false, and getObject
 * returns a different instance.
 */
package selveria.c3d.core.cclassmetadata.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import selveria.c3d.core.cclassmetadata.base.CClassMetaData;

import org.junit.Test;

public class CClassMetaDataManagerTest {

	@Test
	public void loadedMetaDataIsKeptByClassNameAsACopy() throws Exception {
		CClassMetaDataManager manager = new CClassMetaDataManager();
		CClassMetaData door = new CClassMetaData();
		door.setClassName("Door");
		door.setHasAttachment(true);

		manager.load(door);
		// These changes come after load, so the assertions show the copy kept the earlier flags.
		door.setHasAttachment(false);
		door.setHasAnnotation(true);

		assertTrue(manager.hasAttachment("Door"));
		assertFalse(manager.hasAnnotation("Door"));
		assertFalse(manager.hasAttachment("Window"));
		assertNotSame(door, manager.getObject("Door"));
	}
}
