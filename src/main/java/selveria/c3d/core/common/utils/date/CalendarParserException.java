/*
 * Checked exception that carries only a message string to its caller.
 */
package selveria.c3d.core.common.utils.date;

public class CalendarParserException extends Exception {

    public CalendarParserException(String message) {
        super(message);
    }
}
