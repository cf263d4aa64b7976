package com.selveria.c3d.core.resource.config;

/**
 * System Configs can be used to manage A Global Set of properties.
 */
public interface ISysConf {
    /**
     * Declares only the ID constant and no operations.
     */
    String ID = "SYS_CONF";
}
