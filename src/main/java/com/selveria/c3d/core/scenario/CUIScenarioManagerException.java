package com.selveria.c3d.core.scenario;

import com.selveria.c3d.core.exception.CException;

/**
 * Base Exception for the UI Scenario Manager
 */
public class CUIScenarioManagerException extends CException
{
}
