package gov.priretec.esrl.mcidas;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.ArrayByte;
import ucar.ma2.ArrayChar;
import ucar.ma2.ArrayDouble;
import ucar.ma2.ArrayFloat;
import ucar.ma2.ArrayInt;
import ucar.ma2.ArrayLong;
import ucar.ma2.ArrayShort;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriteable;
import ucar.nc2.Variable;
import ucar.nc2.ncml.NcMLReader;

/**
 * This class maintains a NetCDF output file, created from an NcML template,
 * and writes variables, global attributes and data arrays into it.
 * The file is closed with closeFile().
 *
 */

public class NetCDFHandler
{
	private Logger logger = null;
	private boolean verbose = false;
	private NetcdfFileWriteable ncOutW = null;

	private String _ncmlFile;
	private String _outFile;
	private boolean _replaceExisting = false;

	// from dimensions and global attributes
	public int      numElements_nc = 0;
	public int      numLines_nc = 0;
	public int      startLine_nc = 0;
	public int      startElement_nc = 0;
	public int      lineRes_nc = 1;
	public int      elemRes_nc = 1;

	// start line and element per satellite (g08 .. g16), from the global attributes
	public int [] startLine_gvar = {0, 0, 0, 0, 0, 0, 0, 0, 0};
	public int [] startElement_gvar = {0, 0, 0, 0, 0, 0, 0, 0, 0};

	public TreeMap<String, Variable> stdNameMap;
	public TreeMap<String, Variable> mcNameMap;

	// updated from the standard names in haveLatLons
	public String latName = "lat";
	public String lonName = "lon";

	public NetCDFHandler(String ncmlFile, String outFile, boolean replaceExisting) throws Exception
	{
		_ncmlFile = ncmlFile;
		_outFile = outFile;
		_replaceExisting = replaceExisting;
		logger = MyLogger.logger;
		verbose = MyLogger.verbose;

		openFile();
	}

	public NetCDFHandler(String ncmlFile, String outDir, Date datetime, String extension, boolean replaceExisting) throws Exception
	{
		_ncmlFile = ncmlFile;
		_replaceExisting = replaceExisting;

		// The file name comes from the date and the extension, placed under outDir with a "/"
		// separator.
		_outFile = outDir+"/"+dateToFilename(datetime, extension);

		logger = MyLogger.logger;
		verbose = MyLogger.verbose;

		openFile();
	}

	private void openFile() throws McAreaException
	{
		// Refuse to overwrite an existing output unless replacement was requested; nothing is
		// written in that case.
		if ((new File(_outFile)).exists() && _replaceExisting == false)
		{
			throw new McAreaException("File already exists... use '-r' to replace... exiting");
		}

		try
		{
			// The template is first written out as a real NetCDF file and then reopened for
			// writing, so every variable and attribute defined in the NcML is present before data
			// is written.
			NcMLReader.writeNcMLToFile(_ncmlFile, _outFile); 
			ncOutW = NetcdfFileWriteable.openExisting(_outFile);

			// These loaders read from ncOutW, so they must run after it is opened. Any value
			// missing from the template keeps its field default.
			buildNameMaps();
			loadXYDims();
			loadStartLineElement();
			loadResolution();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new McAreaException("can't open " + _outFile);
		}
	}

	public void closeFile()
	{
		try
		{
			ncOutW.close();
		}
		catch (IOException e)
		{
			// A close failure is logged and not rethrown.
			logger.error("Can't close file: ", e);
		}
	}

	// map the standard names to the actual names
	private void buildNameMaps()
	{
		stdNameMap = new TreeMap<String,Variable>();
		mcNameMap = new TreeMap<String,Variable>();

		List<Variable> varList = ncOutW.getVariables();

		// build maps
		for (int ii = 0; ii < varList.size(); ii++)
		{
			Variable vv = varList.get(ii);
			Attribute attrVal;

			// find standard names
			attrVal = vv.findAttribute("standard_name");
			if (attrVal != null)
			{
				String stdName = attrVal.getStringValue();
				// A later variable with the same standard_name replaces the earlier one in the
				// map.
				stdNameMap.put(stdName,vv);
			}

			// find mcidas names
			attrVal = vv.findAttribute("mcidas_name");
			if (attrVal != null)
			{
				String mcName = attrVal.getStringValue();
				mcNameMap.put(mcName,vv);
			}
		}
	}

	// get the number of elements and lines
	private void loadXYDims()
	{
		Dimension dimX = ncOutW.findDimension("x");
		Dimension dimY = ncOutW.findDimension("y");
		// Both dimensions must exist. Otherwise both counts stay 0.
		if (dimX != null && dimY != null)
		{
			numElements_nc = dimX.getLength();
			numLines_nc = dimY.getLength();
		}
	}

	public int[] getXYDims()
	{
		// Elements (x) come first, then lines (y). Both are 0 if the template lacks either
		// dimension.
		return new int[]{numElements_nc, numLines_nc};
	}

	// check for existence of lat/lon variables, or a request to create them
	public boolean haveLatLons()
	{
		boolean haveThem = false;

		if (stdNameMap.containsKey("latitude") && stdNameMap.containsKey("longitude"))
		{
			haveThem = true;
			latName = stdNameMap.get("latitude").getName();
			lonName = stdNameMap.get("longitude").getName();
		}

		// Only the presence of this attribute counts, not its value. In that case latName and
		// lonName keep their current values.
		if (ncOutW.findGlobalAttribute("createLatLons") != null)
		{
			haveThem = true;
		}

		return haveThem;
	}

	// load the start line and element from the global attributes
	private void loadStartLineElement()
	{
		Attribute startLine = ncOutW.findGlobalAttribute("startLine");
		Attribute startElem = ncOutW.findGlobalAttribute("startElem");
		if (startLine != null)
		{
			startLine_nc = startLine.getNumericValue().intValue();
		}
		if (startElem != null)
		{
			startElement_nc = startElem.getNumericValue().intValue();
		}

		// Index 0..8 of the per-satellite arrays corresponds to the suffixes g08..g16, in that
		// order.
		startLine = ncOutW.findGlobalAttribute("startLine_g08");
		startElem = ncOutW.findGlobalAttribute("startElem_g08");
		if (startLine != null)
		{
			startLine_gvar[0] = startLine.getNumericValue().intValue();
		}
		if (startElem != null)
		{
			startElement_gvar[0] = startElem.getNumericValue().intValue();
		}

		startLine = ncOutW.findGlobalAttribute("startLine_g09");
		startElem = ncOutW.findGlobalAttribute("startElem_g09");
		if (startLine != null)
		{
			startLine_gvar[1] = startLine.getNumericValue().intValue();
		}
		if (startElem != null)
		{
			startElement_gvar[1] = startElem.getNumericValue().intValue();
		}

		startLine = ncOutW.findGlobalAttribute("startLine_g10");
		startElem = ncOutW.findGlobalAttribute("startElem_g10");
		if (startLine != null)
		{
			startLine_gvar[2] = startLine.getNumericValue().intValue();
		}
		if (startElem != null)
		{
			startElement_gvar[2] = startElem.getNumericValue().intValue();
		}

		startLine = ncOutW.findGlobalAttribute("startLine_g11");
		startElem = ncOutW.findGlobalAttribute("startElem_g11");
		if (startLine != null)
		{
			startLine_gvar[3] = startLine.getNumericValue().intValue();
		}
		if (startElem != null)
		{
			startElement_gvar[3] = startElem.getNumericValue().intValue();
		}

		startLine = ncOutW.findGlobalAttribute("startLine_g12");
		startElem = ncOutW.findGlobalAttribute("startElem_g12");
		if (startLine != null)
		{
			startLine_gvar[4] = startLine.getNumericValue().intValue();
		}
		if (startElem != null)
		{
			startElement_gvar[4] = startElem.getNumericValue().intValue();
		}

		startLine = ncOutW.findGlobalAttribute("startLine_g13");
		startElem = ncOutW.findGlobalAttribute("startElem_g13");
		if (startLine != null)
		{
			startLine_gvar[5] = startLine.getNumericValue().intValue();
		}
		if (startElem != null)
		{
			startElement_gvar[5] = startElem.getNumericValue().intValue();
		}

		startLine = ncOutW.findGlobalAttribute("startLine_g14");
		startElem = ncOutW.findGlobalAttribute("startElem_g14");
		if (startLine != null)
		{
			startLine_gvar[6] = startLine.getNumericValue().intValue();
		}
		if (startElem != null)
		{
			startElement_gvar[6] = startElem.getNumericValue().intValue();
		}

		startLine = ncOutW.findGlobalAttribute("startLine_g15");
		startElem = ncOutW.findGlobalAttribute("startElem_g15");
		if (startLine != null)
		{
			startLine_gvar[7] = startLine.getNumericValue().intValue();
		}
		if (startElem != null)
		{
			startElement_gvar[7] = startElem.getNumericValue().intValue();
		}

		startLine = ncOutW.findGlobalAttribute("startLine_g16");
		startElem = ncOutW.findGlobalAttribute("startElem_g16");
		if (startLine != null)
		{
			startLine_gvar[8] = startLine.getNumericValue().intValue();
		}
		if (startElem != null)
		{
			startElement_gvar[8] = startElem.getNumericValue().intValue();
		}
	}

	// load the resolution (number of elements and lines to skip) from the global attributes
	private void loadResolution()
	{
		Attribute lineres = ncOutW.findGlobalAttribute("lineRes");
		Attribute elemres = ncOutW.findGlobalAttribute("elemRes");
		if (lineres != null)
		{
			// Defaults to 1 when the attribute is absent.
			lineRes_nc = lineres.getNumericValue().intValue();
			logger.info("lineRes_nc from attribute: " + lineRes_nc);
		}
		if (elemres != null)
		{
			elemRes_nc = elemres.getNumericValue().intValue();
			logger.info("elemRes_nc from attribute: " + elemRes_nc);
		}
	}

	// to dump out a map
	public void dumpMap(TreeMap<String, Variable> mm)
	{
		Iterator kk = mm.keySet().iterator();

		System.out.println("=== names from map: ");
		while (kk.hasNext())
		{
			System.out.println(kk.next().toString());
		}
		System.out.println("===");
	}


	// write a single value to a variable (zero dimension)
	public void writeVariableData(String stdName, Object data)
	{
		String varName = stdName;
		DataType varType;

		// convert standard name to actual name
		if (stdNameMap.containsKey(stdName))
		{
			varName = stdNameMap.get(stdName).getName();
		}

		try 
		{
			// An unknown name, or data of the wrong boxed type, raises an exception. It is caught
			// below and only logged at info level, so the caller is never told the write failed.
			Variable binVar = ncOutW.findVariable(varName);	
			varType = binVar.getDataType();

			if (verbose)
			{
				logger.info(" Writing \"" + varName + "\"   value is: " + data + "   type is: " + varType.toString());
			}

			if (varType == DataType.BYTE)
			{
				ArrayByte.D0 binVal = new ArrayByte.D0();
				binVal.set((Byte)data);
				ncOutW.write(varName, binVal);
			}
			else if (varType == DataType.INT)
			{
				ArrayInt.D0 binVal = new ArrayInt.D0();
				binVal.set((Integer)data);
				ncOutW.write(varName, binVal);
			}
			else if (varType == DataType.SHORT)
			{
				ArrayShort.D0 binVal = new ArrayShort.D0();
				// An Integer is narrowed to short, so values outside the short range wrap, e.g.
				// 40000 becomes -25536.
				if (data instanceof Integer)
				{
					binVal.set(((Integer)data).shortValue());
				}
				else
				{
					binVal.set((Short)data);
				}
				ncOutW.write(varName, binVal);
			}
			else if (varType == DataType.FLOAT)
			{
				ArrayFloat.D0 binVal = new ArrayFloat.D0();
				binVal.set((Float)data);
				ncOutW.write(varName, binVal);
			}
			else if (varType == DataType.LONG)
			{
				ArrayLong.D0 binVal = new ArrayLong.D0();
				binVal.set((Long)data);
				ncOutW.write(varName, binVal);
			}
			else if (varType == DataType.DOUBLE)
			{
				ArrayDouble.D0 binVal = new ArrayDouble.D0();
				binVal.set((Double)data);
				ncOutW.write(varName, binVal);
			}
			else if (varType == DataType.CHAR)
			{
				// A string is written as a one-dimensional char array exactly as long as the
				// string.
				ArrayChar.D1 binVal = new ArrayChar.D1(((String)data).length());
				binVal.setString((String)data);
				ncOutW.write(varName, binVal);
			}
			else
			{
				logger.error(" ** " + varName + " -- data type for variable not handled");
			}
		} 
		catch(Exception e) 
		{
			logger.info(" ** No variable for " + varName + " (" + data + ")" + e);
		}
	}

	// update a value to a global attribute 
	public void writeGlobalAttribute(String stdName, Object data)
	{
		String attrName = stdName;

		// write the value
		try 
		{
			Attribute gAttr = ncOutW.findGlobalAttribute(attrName);

			// Only attributes already in the template are updated, and only INT and STRING types
			// are handled. A missing attribute is skipped silently.
			if (gAttr != null)
			{
				DataType gAttrType = gAttr.getDataType();
				if (gAttrType == DataType.INT)
				{
					Attribute nAttr = new Attribute(attrName, (Integer)data);
					// A null variable targets the global attributes.
					ncOutW.updateAttribute(null,nAttr);
				}
				else if (gAttrType == DataType.STRING)
				{
					Attribute nAttr = new Attribute(attrName, (String)data);
					ncOutW.updateAttribute(null,nAttr);
				}

				logger.info(" Writing attribute  \"" + attrName + "\"  " + data);
			}
		} 
		catch(Exception e) 
		{
			logger.error("Can't update attribute " + attrName + " (" + data + "): " + e);
		}
	}

	// write a multi-dimensional data array
	public void writeArrayData(String stdName, int[] topLeft, Array data) throws IOException, InvalidRangeException
	{
		String varName = stdName;

		// convert standard name to actual name
		if (stdNameMap.containsKey(stdName))
		{
			varName = stdNameMap.get(stdName).getName();
		}

		// Unlike writeVariableData, failures here propagate to the caller. topLeft gives the
		// origin of the write within the variable.
		ncOutW.write(varName, topLeft, data);
	}

	// define new variable with attributes
	public void addDataVariable(String varName, int []dimSizes, String []dimNames, DataType varType, String []varAttrNames, Object []varAttrValues) throws IOException
	{
		logger.info("Adding dims and variable for " + varName);

		// add the variable and its dimensions to the file's definition
		ncOutW.setRedefineMode(true);

		// add the dimensions first
		String dimNamesStr = "";
		// Existing dimensions are reused with their current length, and the requested size is
		// ignored. dimNames must be at least as long as dimSizes.
		for (int ii = 0; ii < dimSizes.length; ii += 1)
		{
			if (ncOutW.findDimension(dimNames[ii]) == null)
			{
				ncOutW.addDimension(dimNames[ii], dimSizes[ii]);
				logger.info("Added new dim " + dimNames[ii] + "  length: " + dimSizes[ii]);
			}
			else
			{
				logger.info("Dim " + dimNames[ii] + " already exists");
			}

			// Builds a space-separated list such as "y x " for addVariable.
			dimNamesStr += dimNames[ii] + " ";
		}

		// add the variable
		ncOutW.addVariable(varName, varType, dimNamesStr);

		// add the attributes of the variable
		for (int aa = 0; aa < varAttrValues.length; aa += 1)
		{
			// because we are already in redefine mode, use this to update attrs
			ncOutW.addVariableAttribute(varName, varAttrNames[aa], (String)varAttrValues[aa]);
		}

		// out of redefine mode
		ncOutW.setRedefineMode(false);				
	}

	// convert the date to the output filename
	// YYDDDHHMM followed by the given suffix
	public String dateToFilename(Date dt, String extension) throws Exception
	{
		// DDD is the day of the year and HH is the 24-hour clock, formatted in UTC like the AREA
		// times. For example, 2 Feb 2021 13:05 UTC with extension "_g16" gives "210331305_g16".
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyDDDHHmm");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String fname = dateFormat.format(dt);
		return fname + extension;
	}

	public String getFilename()
	{
		return _outFile;
	}
}
