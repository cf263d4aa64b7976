/*
 * Wraps a class metadata record and an event type code as a manager event.
 */
package selveria.c3d.core.cclassmetadata.base;

import selveria.c3d.core.generics.manager.CManagerEvent;

public class CClassMetaDataEvent extends CManagerEvent<CClassMetaData> {

	public CClassMetaDataEvent(int eventType, CClassMetaData obj) {
		super(eventType, obj);
	}
}
