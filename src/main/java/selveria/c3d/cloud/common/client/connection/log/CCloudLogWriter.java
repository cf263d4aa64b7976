/*
 * Writes cloud log lines to a file opened through the resource manager. init must run before
 * write, since it creates the logger and, when a logfile attribute is configured, attaches an
 * appender that formats each entry with its level and date. end closes that appender and its
 * stream.
 */
package selveria.c3d.cloud.common.client.connection.log;

import selveria.c3d.cloud.common.client.connection.log.base.ICloudLogWriter;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.resource.IResourceManager;
import com.selveria.c3d.core.resource.config.CReaderObject;

import java.io.OutputStream;
import java.sql.Timestamp;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

public class CCloudLogWriter extends CAppObject implements ICloudLogWriter {

	private Logger logger;
	private WriterAppender appender;
	private PatternLayout layout;
	private OutputStream outputStream;

	/**
	 * Returns early with no log file set up when there is no resource manager, no reader
	 * object, no logfile attribute, or no stream.
	 */
	@Override
	public void init() throws Exception {
		super.init();
		// Logger for this class
		logger = Logger.getLogger(CCloudLogWriter.class.getName());
		//Context object
		IContextObject contextObject = getContextObject("RESOURCE_MANAGER");
		if (contextObject == null) return;
		layout = new PatternLayout("%p [%d{dd-MM-yyyy HH:mm:ss}] %m%n");

		CReaderObject readerObject = getCurrentReaderObject();
		if (readerObject == null) return;

		String logFileName = readerObject.getAttribute("logfile");
		if (logFileName == null) return;
		logFileName = logFileName.trim();

		IResourceManager resourceManager = (IResourceManager) contextObject.getObject();
		
		this.outputStream = resourceManager.getOutputStream(logFileName, true);
		if (outputStream == null)
			return;
		try {
			this.appender = new WriterAppender(layout, this.outputStream);
		} catch (Exception ex) {
		}
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		// With additivity off, messages reach only the appenders on this logger and not those of
		// parent loggers.
		this.logger.setAdditivity(false);
		this.logger.addAppender(this.appender);
		this.logger.setLevel(Level.INFO);
		// The first entry records the start time.
		this.logger.info(ts.toString() + "\n");
	}

	@Override
	public void end() {
		super.end();
		try {
			this.appender.close();
			this.logger.removeAppender(this.appender);
			if (this.outputStream != null) {
				this.outputStream.close();
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public void write(String logStr) {
		// The layout already ends each entry with a line separator, so the added newline leaves a
		// blank line after every message.
		this.logger.info(logStr + "\n");

	}

}
