/*
 * Converts one McIDAS AREA image, read from a local file or an ADDE URL, into a NetCDF file laid
 * out by an NcML template. main may preset the static option fields, and the constructor then
 * parses the command line over them, starts logging, checks the required options and picks a data
 * writer from the source/sensor type and the navigation type. The writer fills the NetCDF handler
 * with data, navigation/calibration and standard variables. The constructor then adds global
 * attributes, closes the file and, if a process name was given, runs an external notify script
 * with the finished filename.
 */
package gov.priretec.esrl.mcidas;

import gnu.getopt.Getopt;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Driver for converting McIDAS area files to NetCDF.
 * 
 * Usage:
 *
 * McArea2NetCDF -a <path/to/AREAxxxx> | <ADDE URL> -o <output path> -n <ncml file> [-e file extension]
 *      where you use the -a flag to specify the local filename of a McIDAS AREA
 *      file OR use the -a flag to specify an ADDE URL like:
 *          adde://SATEPSDIST6E.NESDIS.NOAA.GOV/imagedata?group=MSG&descr=MSGGLOBSE&unit=raw&size=all&&debug=true&doc=yes&mag=-2&track=yes
 *      where text after the properties prefix "?" is optional.
 *      
 *      Use -p to specify a process name; when given, textNotify.pl is run with the
 *      generated NetCDF filename and that process name once the file is complete.
 *      
 *      Use -l to specify a logpath, -v for verbose, -h for help.
 */
public class McArea2NetCDF {
    /**
     * Assigned only after the arguments are parsed, because the log path comes from the -l option.
     */
    private static Logger logger;
    /**
     * Starts as true, and -v only sets it to true again; main is the one place shown that clears
     * it.
     */
    private static boolean verbose = true;
    private String cmdLine = null;
    /**
     * Both fields are static and shared by main and the constructor, so values set in main before
     * construction count as defaults that command-line options replace.
     */
    private static String areaFile, ncml;
    private static String outPath=null, logPath=null, procName=null;
    /**
     * Passed to NetCDFHandler along with the output path and the image start time.
     */
    private static String extension=".nc";
    /**
     * Set by -r and passed to NetCDFHandler, which decides what happens when the output file
     * already exists.
     */
    private static boolean replaceExisting = false;

    
    /**
     * Constructor
     * @param args Command line arguments.
     * @throws Exception 
     */
    public McArea2NetCDF(String[] args) throws Exception {
        // Arguments are parsed before the logger exists, so usage and invalid-argument messages go
        // to stdout only.
        handleArgs(args);
        new MyLogger(logPath, verbose);
        logger = MyLogger.logger;

        // log invocation
        logger.info(cmdLine);
        
        // The area source, the output path and the template (-n or -x) are all required; a missing
        // one prints the usage text and aborts the run.
        if ((areaFile == null) || (outPath == null) || (ncml == null)) {
            System.out.println(usage("missing arguments"));
            throw new McAreaException("Exiting");
        }
        
        AreaDataWriter dataWriter = null;
        AreaFileReader r = null;
        NetCDFHandler ncWriter = null;
        
        try {
            r = new AreaFileReader(areaFile);
            int areaFileStart = r.getStartTime();
            logger.info("Area file start time: " + areaFileStart + " - " +
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(areaFileStart * 1000L)));
            // Image age in seconds, e.g. now 1000000100 minus start 1000000000 gives 100; it is
            // only logged.
            int areaFileAge = (int) (Calendar.getInstance().getTimeInMillis()/1000) - areaFileStart;
            logger.info("Secs since image start time:  " + areaFileAge) ;
            ncWriter = new NetCDFHandler(ncml, outPath, (Date)r.adMap.get("start_time"), extension, replaceExisting);
            logger.info("NetCDF filename: " + ncWriter.getFilename());
            
            // For example, a source type of GVAR and a sensor type of imager give "GVAR/imager",
            // which the first pattern below matches because Pattern.matches needs the whole string
            // to match and .* covers the slash.
            String sourceAndSensorType = r.adMap.get("source_type") + "/" + r.adMap.get("sensor_type");
            String navType = "unknown";
            // Without navigation the type stays "unknown", so the image falls through to the
            // generic writer.
            if (r.getAreaNavigation() != null) navType = r.getAreaNavigation().toString();
            logger.info("Source/sensor type: " + sourceAndSensorType + "   Nav type: " + navType);
            // A GVAR source/sensor string alone is not enough; the navigation type must also be
            // exactly "GVAR" for a GVAR-specific writer.
            if (Pattern.matches("GVAR.*imager", sourceAndSensorType) && navType.equals("GVAR")) {
                logger.info("Have GVAR imager data");
                dataWriter = new AreaGvarImagerWriter(r, ncWriter);
            } else if (Pattern.matches("GVAR.*sounder", sourceAndSensorType) && navType.equals("GVAR")) {
                logger.info("Have GVAR sounder data");
                dataWriter = new AreaGvarSounderWriter(r, ncWriter);
            } else {
                logger.info("Have non-GVAR image data");
                dataWriter = new AreaImageWriter(r, ncWriter);
            }
            // The parameter dump is output only and has no effect on the file written.
            if (verbose) 
                dataWriter.dumpAreaParameters();
            // The three write calls run in this order, and all of them must finish before the
            // global attributes are set and the file is closed below.
            dataWriter.writeData();
            dataWriter.writeNavAndCalVars();
            dataWriter.writeStandardVars();
        } catch (Exception e) {
            e.printStackTrace();
            throw new McAreaException("can't process Area File");
        }
        
        // done with writing to NetCDF file, so set global attributes
        ncWriter.writeGlobalAttribute("created", new Date().toString());
        ncWriter.writeGlobalAttribute("areaFile", areaFile);
        
        ncWriter.closeFile();
        logger.info("Finished file " + ncWriter.getFilename());
        
        // if processing name is present, notify processing that NetCDF file is complete
        if (procName != null) {
            textNotify(ncWriter.getFilename());
        }
    }
    
    /**
     * Return a string describing the command line arguments for this program.
     * @return String describing command line arguments.
     */
    private String usage(String preMsg) {
        return preMsg + "\nUsage : "
                + getClass().getSimpleName()
                + " "
                + "-a <area file> -o <output path> -n <ncml file> (or -x <xml file>) [-e <extension>] "
                + "[-r(eplace existing)] [-p <process name>] [-l <log path>] [-v(erbose)]";
    }

    /**
     * Parse command line arguments.
     * @param args String array as presented on the command line.
     */
    private void handleArgs(String[] args) {
        // Rebuilds the invocation as one string for the log and for the invalid-argument message.
        cmdLine = getClass().getSimpleName();
        for (int i = 0; i < args.length; i++) {
            cmdLine += " " + args[i];
        }
        Getopt g = new Getopt(McArea2NetCDF.class.getName(), args,
                              "a:o:e:n:x:l:p:rvh");
        // Getopt's own error printing is turned off; unknown options come back as '?' and are
        // reported by the default case.
        g.setOpterr(false);
        int c;
        while ((c = g.getopt()) != -1) {
            switch (c) {
                case 'a':
                    areaFile = g.getOptarg();
                    break;
                case 'e':
                    extension = g.getOptarg();
                    break;                          
                case 'o':
                    outPath = g.getOptarg();
                    break;                          
                case 'l':
                    logPath = g.getOptarg();
                    break;                          
                case 'p':
                    procName = g.getOptarg();
                    break;                          
                case 'n':
                // -x is another name for -n; if both are given, the last one wins.
                case 'x':
                    ncml = g.getOptarg();
                    break;                          
                case 'r':
                    replaceExisting = true;
                    break;                          
                case 'v':
                    verbose = true;
                    break;                          
                case 'h':
                    System.out.println(usage(""));
                    // Help also lists the McIDAS names known to the reader, then exits with status
                    // 0 before the case below can run.
                    AreaFileReader.listMcIDASNames();
                    System.exit(0);
                case '?':
                default:
                    System.out.println(usage("Invalid arg...\n" + cmdLine));
                    // Any unrecognized option ends the program at once with status -1, so no
                    // partial option set is ever used.
                    System.exit(-1);
            }
        }
    }
    
    /**
     * Run textNotify.pl to activate the postprocessing processing.
     * 
     * @param argument Filename passed along to the postprocessing process.
     */
    public void textNotify(String argument) {
        String graphProductCode = "MMXX54";
        String additionalArgs = "";
        
        // The log path, when set, is passed on so the script can log to the same place.
        if (logPath != null) additionalArgs = " -l " + logPath;
        // The command is split on whitespace, so the filename, process name and log path must
        // contain no spaces.
        String cStr = "textNotify.pl -F " + argument + " -k " + procName + " -m " + graphProductCode + " -v" + additionalArgs;
        logger.info(cStr);
        
        try {
            // The script's output is discarded, so a full pipe cannot block it.
            Process p = new ProcessBuilder(cStr.split("\\s+")).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            try {
                // Blocks until the script exits; its exit status is not checked, and only start
                // and wait failures are logged.
                p.waitFor();
            } catch (InterruptedException e) {
                logger.error("Error waiting for textNotify.pl:", e);
            }
        }
        catch (IOException e1) {
            logger.error("Can't call textNotify.pl:", e1);
        }       
    }
    public static void main(String[] args) {
        // These presets are applied before the constructor parses the arguments, so -o, -r and -v
        // on the command line still take effect.
        outPath = "/tmp";
        replaceExisting = true;
        verbose = true;
        
        String dataset = "";
        if (dataset.equals("goes12")) {
            areaFile = "/dsg-scratch/asmith/data/mcidas/AREA3002_gvar_2837-9277";
            ncml = "/home/jdoe/netcdf/area2nc_gvar_ir_4km_fsl-conus.xml"; 
            extension = "_11u";
        } else if (dataset.equals("goes12_hawaii")) {
            areaFile = "/dsg-scratch/asmith/data/sat/200912031815.ui4";
            ncml = "/home/jdoe/netcdf/area2nc_gvar_ir_4km_fsl-conus.xml"; 
            extension = "_11u";
        } else if (dataset.equals("goes12_katrina")) {
            areaFile = "/dsg-scratch/asmith/data/sat/goes12/area/goes12.2005.239.174514.BAND_01";
            ncml = "/home/jdoe/netcdf/area2nc_gvar_vis_2km_aoml.xml"; 
            extension = "_vis";
        } else if (dataset.equals("goes-west")) {
            areaFile = "/dsg-scratch/asmith/data/mcidas/AREA3008";
            ncml = "/home/jdoe/netcdf/area2nc_gvar_ir_4km_fsl-pacus.xml";
            extension = "_11u";
        } else if (dataset.equals("goes11_sdr")) {
            areaFile = "/dsg-scratch/asmith/data/mcidas/AREA3004_sdr";
            ncml = "/home/jdoe/netcdf/area2nc_gvar_sounder.xml";
            extension = "_sdr";
        } else if (dataset.equals("awc_ir")) {
            areaFile = "/dsg-scratch/asmith/data/mcidas/WRLD-IR10KM_20080819_1645";
            ncml = "/home/jdoe/netcdf/area2nc_awc_world_10km_ir.ncml";
        } else if (dataset.equals("ger")) {
            areaFile = "adde://geodist2e.espc.nesdis.priretec.gov/imagedata?group=GER&descr=GECONS04I4&cal=raw&unit=raw&size=all&debug=true&track=yes";
            ncml= "/home/jdoe/netcdf/area2nc_gvar_ir_4km_fsl-conus.xml";
        } else if  (dataset.equals("gini_east")) {
            areaFile = "adde://ADDE.UCAR.EDU/imagedata?group=GINIEAST&descr=GE4KIR&size=all";
            ncml = "/home/jdoe/netcdf/area2nc_gini_ge_4kir.xml";
        } else if (dataset.equals("cira")) {
            areaFile = "/home/jdoe/mcidas/cira/cd/Test_Data/2008119144514i12.c04";
            ncml = "/home/jdoe/netcdf/area2nc_gvar_ir_4km_fsl-pacus.xml";
        } else if (dataset.equals("mtsat")) {
            areaFile = "adde://SATEPSANONE.NESDIS.NOAA.GOV/imagedata?group=PUB&descr=MTGLOB04I2&unit=temp&size=all&&debug=true&doc=yes&mag=-2";
            ncml = "/home/jdoe/netcdf/area2nc_mtsat_temp_fulldisk.xml";
            extension = "_10p8u";
            procName = "test.test";
         } else if (dataset.equals("him8")) {
            areaFile = "adde://geodist7e.espc.nesdis.priretec.gov/imagedata?group=HIM&descr=HMGLOB04I13&unit=raw&size=all&&debug=true&doc=yes&mag=-2";
            ncml = "/home/jdoe/netcdf/area2nc_him8_ir_8km_full-disk.xml";
            extension = "_10p4u.nc";
            procName = "test.test";
        } else if (dataset.equals("msg_wv")) {
            areaFile = "adde://SATEPSDIST6E.NESDIS.NOAA.GOV/imagedata?group=MSG&descr=MSGGLOB01V&unit=raw&size=all&&debug=true&doc=yes&mag=-3";
            ncml = "/home/jdoe/netcdf/msg_9km_wv.xml";
            extension = ".nc";
            procName = "test.test";
        } else if (dataset.equals("meteosat")) {
            areaFile = "/dsg-scratch/asmith/data/mcidas/AREA3001_msg";
            ncml = "/scratch/jdoe/rt/etc/h1/area2nc_meteosat_ir_9km_full-disk.xml";
            extension = "_10p8u";
            System.out.println("meteosat");
        } else if (dataset.equals("fy")) {
            areaFile = "adde://SATEPSANONE.NESDIS.NOAA.GOV/imagedata?group=PUB&descr=FY2D-CH2&unit=temp&size=all&&debug=true&doc=yes&mag=-2";
            ncml = "/scratch/jdoe/rt/etc/dc/area2nc_fy_ir_10km_full-disk.xml";
            extension = "_10p8.nc";
            System.out.println("FY2D");
        } else {
            // When no preset name matches, replace and verbose are cleared, so only the -r and -v
            // options can turn them on.
            replaceExisting = false;
            verbose = false;
        }
        
        try {
            new McArea2NetCDF(args);
        } catch (Exception e) {
            // Any constructor failure, including missing arguments, ends with status -1 after
            // logging the cause.
            logger.error("Error exit", e);
            System.exit(-1);
        }
        logger.info("done");
        // The explicit exit ends the JVM even if log4j or other threads are still running.
        System.exit(0);
    }
}
