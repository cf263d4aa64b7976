/*
 * Empty interface for a runtime scenario manager, declaring no methods.
 */
package com.selveria.c3d.core.scenario;

public interface IRuntimeScenarioManager {
}
