/*
 * Reports one change to a data view, added, changed or removed, as one of the three int constants,
 * together with the affected view.
 */
package com.selveria.c3d.core.dataview;

import com.selveria.c3d.core.database.viewcomposer.IView;

public class CDataViewManagerEvent {
	public static final int DATA_VIEW_ADDED = 0;
	public static final int DATA_VIEW_CHANGED = 1;
	public static final int DATA_VIEW_REMOVED = 2;

	/**
	 * Set only by the constructor, so an event never changes after creation.
	 */
	int eventType;
	IView view;
	
	public CDataViewManagerEvent(int eventType, IView view) {
		this.eventType = eventType;
		this.view = view;		
	}

	public int getEventType() {
		return eventType;
	}

	public IView getView() {
		return view;
	}
}
