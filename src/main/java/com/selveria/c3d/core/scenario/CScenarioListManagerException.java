package com.selveria.c3d.core.scenario;

import com.selveria.c3d.core.exception.CException;

/**
 * Wrapper for any Exception during Scenario List Management
 */
public class CScenarioListManagerException extends CException
{
}
