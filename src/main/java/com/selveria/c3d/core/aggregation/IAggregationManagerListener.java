package com.selveria.c3d.core.aggregation;

public interface IAggregationManagerListener {

	/**
	 * Fires when aggregation event occurs
	 * 
	 * @param event aggregation event
	 */
	public void aggregationEventFired(CAggregationManagerEvent event);
}
