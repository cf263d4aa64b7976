package com.selveria.c3d.core.serialization;

import com.selveria.c3d.core.exception.CException;

/**
 * Description: component serialization exception
 */

public class CComponentSerializerException extends CException{

    /**
     * Serial ID
     */
    private static final long serialVersionUID = -1092722887861132004L;
}
