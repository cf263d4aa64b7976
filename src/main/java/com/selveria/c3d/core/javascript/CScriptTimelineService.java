/*
 * Creates a new timeline, runs one given a string and a property map, and stops execution.
 */
package com.selveria.c3d.core.javascript;

import java.util.HashMap;

public abstract class CScriptTimelineService {
	public abstract void newTimeline();

	public abstract void runTimeline(String string, HashMap<String, Object> properties);

	public abstract void stopExecution();
}
