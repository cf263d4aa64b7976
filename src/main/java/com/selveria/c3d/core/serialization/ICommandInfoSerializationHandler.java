package com.selveria.c3d.core.serialization;

/**
 * Description: command info serialization handler.
 */
public interface ICommandInfoSerializationHandler {
    /**
     * Receives the command as a String and answers with a plain boolean.
     */
    boolean stopDecryption(String command);
}
