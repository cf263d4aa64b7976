package com.selveria.c3d.core.aggregation;

public class CAggregationManagerEvent {
	/**
	 * Aggregation Added
	 */
	public static final int AGGREGATION_ADDED = 0;

	/**
	 * Aggregation Removed
	 */
	public static final int AGGREGATION_REMOVED = 1;
	
	/**
	 * Aggregation Changed
	 */
	public static final int AGGREGATION_CHANGED = 2;
	
	private int type;
	private CAggregation aggregation;

	/**
	 * @param type
	 * @param aggregation
	 */
	public CAggregationManagerEvent(int type, CAggregation aggregation) {
		this.type = type;
		this.aggregation = aggregation;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return this.type;
	}

	/**
	 * @return the aggregation
	 */
	public CAggregation getAggregation() {
		return this.aggregation;
	}
}
