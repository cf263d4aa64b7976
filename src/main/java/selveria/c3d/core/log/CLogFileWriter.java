/*
 * Sends log events to a file through log4j. When the context holds both LOG and RESOURCE_MANAGER
 * and the configuration names a file, init opens an output stream for it, registers this object as
 * a log listener and attaches a WriterAppender at the configured level. logInvoked turns each
 * event into text, and setLogMessage picks the log4j method by event type; end detaches the
 * appender and listener and closes the stream.
 */
package selveria.c3d.core.log;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.log.CLogEvent;
import com.selveria.c3d.core.log.ILog;
import com.selveria.c3d.core.log.ILogListener;
import com.selveria.c3d.core.resource.IResourceManager;
import com.selveria.c3d.core.resource.config.CReaderObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

public class CLogFileWriter
    extends CAppObject
    implements ILogListener {
    Logger logger;
    PatternLayout layout;
    WriterAppender appender;
    private OutputStream outputStream = null;

    public CLogFileWriter() {
    }

    /** To Initialize LogFileWriter.
     * @throws Exception Exception
     */
    public void init()
        throws Exception {
        super.init();

        IContextObject log = getContextObject("LOG");
        IContextObject resourceManager = getContextObject("RESOURCE_MANAGER");

        if ((log != null) && (resourceManager != null)) {

            logger = Logger.getLogger(CLogFileWriter.class.getName());
            // Define Layout
            layout = new PatternLayout("%p [%d{dd-MM-yyyy HH:mm:ss}] %m%n");

            CReaderObject reader = getCurrentReaderObject();
            String fileName = null;
            String level = null;
            if (reader != null) {
                fileName = reader.getAttribute("file");
                level = reader.getAttribute("level");
            }

            if (fileName != null) {
                outputStream = ( (IResourceManager) resourceManager.getObject()).getOutputStream(fileName, true);
                // The writer subscribes to the log only once a stream exists, which is why end
                // ties listener removal to a non-null stream.
                if (outputStream != null) {
                    ( (ILog) log.getObject()).addLogListener(this);

                    try {
                        appender = new WriterAppender(layout, outputStream);
                    } catch (Exception e) {};
                    Timestamp now = new Timestamp(System.currentTimeMillis());
                    // log4j hands out one shared logger per name; turning additivity off keeps
                    // these messages from also reaching parent appenders.
                    logger.setAdditivity(false);
                    logger.addAppender(appender);
                    logger.setLevel(getLog4JLevel(level));
                    // Marks the start of a session with the current time; because it is logged at
                    // INFO, a level of warning or error suppresses it.
                    logger.info(now.toString() + "\n");

                }
            }
        }
    }

    /**
     * Case-insensitive mapping of the level attribute; null or any other text falls back to INFO,
     * so "warn" gives INFO while "Warning" gives WARN.
     */
    private Level getLog4JLevel(String levelString) {
        if (levelString != null) {
            if (levelString.equalsIgnoreCase("debug")) {
                return Level.DEBUG;
            }
            if (levelString.equalsIgnoreCase("info")) {
                return Level.INFO;
            }
            if (levelString.equalsIgnoreCase("warning")) {
                return Level.WARN;
            }
            if (levelString.equalsIgnoreCase("error")) {
                return Level.ERROR;
            }
        }

        return Level.INFO;
    }

    /**
     * Ends this object.
     */
    public void end() {
        if ((logger != null) && (appender != null)) {
            logger.removeAppender(appender);
            appender.close();
        }
        if (outputStream != null) {
            IContextObject log = getContextObject("LOG");
            if (log != null) {
                ( (ILog) log.getObject()).removeLogListener(this);
            }
            try {
                outputStream.close();
            } catch (IOException e) {}
            outputStream = null;
        }
        super.end();
    }

    /**
     * @param event LogEvent
     */
    public void logInvoked(CLogEvent event) {
        String str = event.getLog();

        // For an exception-only event, the text is its message, a newline, then the printed stack
        // trace.
        if (str == null) { // if obj String not set then only Exception has been set.
            String exToString = event.getException().getMessage() + "\n";
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            event.getException().printStackTrace(pw);
            pw.flush();
            pw.close();
            str = exToString + sw;
        }
        if (str != null) {
            // Exceptions while writing are swallowed, so they do not propagate back to the log
            // that fired the event.
            try {

                setLogMessage(str, event.getType());
            } catch (Exception e) {};
        }
    }

    // Type 0 = debug, 1 = info, 2 = warning, 3 = error
    public void setLogMessage(String message, int type) {
        // Types outside the four constants are dropped, and log4j also discards messages below the
        // level set in init, for example debug messages when the level is info.
        switch (type) {
            case ILog.INFO:
                logger.info(message);
                break;
            case ILog.WARNING:
                logger.warn(message);
                break;
            case ILog.DEBUG:
                logger.debug(message);
                break;
            case ILog.ERROR:
                logger.error(message);
                break;
        }
    }

}
