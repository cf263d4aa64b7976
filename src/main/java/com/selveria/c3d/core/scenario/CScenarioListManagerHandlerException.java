package com.selveria.c3d.core.scenario;

import com.selveria.c3d.core.exception.CException;

/**
 * Wrapper Exception to encapsulate all Exceptions occured during
 * Scenario Handling
 */
public class CScenarioListManagerHandlerException extends CException
{
}
