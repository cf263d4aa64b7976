package com.selveria.c3d.core.scenario;

import com.selveria.c3d.core.exception.CException;

/**
 * Wrapper Expection to cover all Scenario Management related Exceptions
 */
public class CScenarioManagerException extends CException
{
}
