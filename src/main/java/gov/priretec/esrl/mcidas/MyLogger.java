package gov.priretec.esrl.mcidas;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import ucar.nc2.NetcdfFile;

/**
 * Create a log4j Logger (the one named after NetcdfFile) for passing
 * messages of this application.
 */
public class MyLogger {
    /**
     * Uses the logger named for NetcdfFile, so this application's messages share its appenders
     * with anything logging under that name.
     */
    public static final Logger logger = Logger.getLogger(NetcdfFile.class);
    public static boolean verbose = false;
    
    /**
     * Constructor.
     * @param logPath Directory for the log file on disk, or null for console only.
     * @param verbose Boolean value indicating if we log more.
     */
    public MyLogger(String logPath, boolean verbose) {
        // Each construction adds new appenders to the shared static logger; creating a second
        // instance prints every line twice.
        initLogging(logPath);
        // Static, so the last constructor call sets it for everyone.
        MyLogger.verbose = verbose;       
    }

    /**
     * Initialize the logging for this class.  The logging is to stdout and,
     * if a directory is given, to a time-stamped log file in that directory.
     * @param logPath Directory for the log file on disk, or null.
     */
    private void initLogging(String logPath) {                
        // The timestamp is year through seconds plus milliseconds; the level is left-aligned in
        // five characters.
        PatternLayout layout = new PatternLayout("%d{yyyyMMddHHmmss.SSS}  %-5p - %m\n");                
        ConsoleAppender appender = new ConsoleAppender(layout);
        logger.addAppender(appender);        
        
        if (logPath != null) {
            // DDD is the day of year; day 45 at 13:05:09.007 gives the year followed by
            // 045130509007.
            String dateStr = new SimpleDateFormat("yyyyDDDHHmmssSSS").format(new Date());
            try {
                String name = this.getClass().getSimpleName();
                // The file name is the stamp plus ".MyLogger", placed directly under logPath.
                FileAppender fileAppender = new FileAppender(layout, logPath + "/" + dateStr + "." + name);
                logger.addAppender(fileAppender);
            } catch (IOException e) {
                // If the file cannot be opened, logging continues on the console only.
                logger.error("Can't create logfile", e);
            }
        }        
        logger.info("Logging started for " + this.getClass().getSimpleName());                
    }

    /**
     * Getter for logger.
     * @return Logger for this application.
     */
    public Logger getLogger() {
        return logger;
    }
    
    /**
     * Getter for verbose flag.
     * @return Boolean indicating if we should log lots of stuff.
     */
    public boolean getVerbose() {
        return verbose;
    }
}
