/*
 * Appends messages to a log file in the app's support directory through the root java.util.logging
 * logger. Each public method first calls initLogger, which sets the logger and its file handler up
 * once; while the file is absent, messages are dropped and the check runs again on the next call.
 */
package unnamed;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class AppLog
{
	// Fields

	private static Logger logger = null;

	// Properties

	private static File getLogFile()
	{
		return new File(RecorderApp.getSupportDirectory(), "AirPlayRecorder.log");
	}

	private static boolean hasLogFile()
	{
		try
		{
			return getLogFile().exists();
		}
		catch (Exception ex)
		{
			// Any failure to locate the file counts as absent, so logging stays off.
			return false;
		}
	}

	// Private/Internal

	// Logging is only enabled when the log file already exists.
	private static boolean initLogger()
	{
		if ((logger == null) && hasLogFile())
		{
			// The empty name selects the root logger, so records also reach its default handlers.
			logger = Logger.getLogger("");

			try
			{
				// The size limit is 1,048,576 bytes with a count of one file, so a full log starts
				// over instead of rotating to backups.
				logger.addHandler(new FileHandler(getLogFile().getPath(), 1024 * 1024, 1));
			}
			catch (Exception ex)
			{
			}
		}

		return (logger != null);
	}

	// Static Methods

	public static void info(String source, String message)
	{
		if (!initLogger())
		{
			return;
		}

		logger.logp(Level.INFO, source, "", message);
	}

	public static void error(String source, String message)
	{
		if (!initLogger())
		{
			return;
		}

		logger.logp(Level.SEVERE, source, "", message);
	}

	public static void logException(String source, String message, Throwable ex)
	{
		if (!initLogger())
		{
			return;
		}

		logger.logp(Level.SEVERE, source, "", message, ex);
	}
}
