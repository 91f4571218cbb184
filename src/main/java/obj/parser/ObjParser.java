/*
 * Reads OBJ geometry text line by line and forwards each recognised statement to an ObjBuilder.
 * The constructor does all the work. It checks its arguments, runs parse to the end of the stream
 * and closes the stream, and only then calls finish. A builder therefore sees finish only after a
 * parse that threw nothing. For each statement, parse cuts off the keyword and hands the rest to
 * ParseUtil or straight to the builder. Material library names are split but go nowhere.
 */
package obj.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ObjParser {
	
	ObjBuilder builder = null;
	
	public ObjParser(ObjBuilder b, InputStream is) throws IOException{
		if (b == null)
			throw new IllegalArgumentException("builder");
		if (is == null)
			throw new IllegalArgumentException("inputStream");
		builder = b;
		
		/* parse */
		try {
			parse(is);
		} finally {
			// parse closes the stream when it succeeds; this closes it when parse throws.
			is.close();
		}
		
		/* finish */
		builder.finish();
		
	}


	private void parse (InputStream is) throws IOException {
		int lineNumber = 0;
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		String line = "";
		// Each line is trimmed first, so indented keywords and comments are still recognised.
		while ((line = br.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith ("#"))
				continue;
			// The first matching prefix wins, so vt and vn must be tested before the bare v, which
			// would otherwise catch them.
			if (line.startsWith("vt")) {
				parseTexCoord((line));
			} else if (line.startsWith("vn")) {
				parseNormal(line);
			}else if (line.startsWith("v")){
				parseVertex(line);
			}else if (line.startsWith("f")) {
				parseFace(line);
			} else if (line.startsWith("g")) {
				parseGroup(line);
			} else if (line.startsWith("o")) {
				parseObject(line);
			} else if (line.startsWith("s")) {
				parseSmoothing(line);
			} else if (line.startsWith("p")) {
				parsePoint(line);
			} else if (line.startsWith("l")) {
				parseLine(line);
			} else if (line.startsWith("maplib")) {
				parseMapLib(line);
			} else if (line.startsWith("usemap")) {
				parseMapName(line);
			} else if (line.startsWith("usemtl")) {
				parseUseMaterial(line);
			} else if (line.startsWith("mtllib")) {
				parseMtlLib(line);
			} else {
				// Unknown lines are reported on stderr and skipped, not thrown. lineNumber counts
				// only lines that are neither blank nor comments.
				System.err.println("Parse.parseObjFile: line "
						+ lineNumber + " unknown line |" + line + "|");
			}
			++lineNumber;
		}
		
		br.close();
		
	}


	private void parseFace (String line) {
		line = line.substring(1).trim();
		// substring(1) drops the one-letter keyword. The remainder goes to ParseUtil.splitInts
		// with 3, and the returned array is passed on unchanged.
		int[] faceIndices = ParseUtil.splitInts(line, 3);
		builder.addFace(faceIndices);
		
	}
	
	private void parseGroup(String line) {
		line = line.substring(1).trim();
		String[] groupNames = ParseUtil.splitStrings(line);
		builder.beginGroup(groupNames);
		
	}
	
	private void parseLine(String line) {
		line = line.substring(1).trim();
		int[] lineIndices = ParseUtil.splitInts(line, 2);
		builder.addLine(lineIndices);
		
	}
	
	
	private void parseMapLib(String line) {
		// All four six-letter keywords (maplib, mtllib, usemap, usemtl) are cut off with
		// substring(6).
		line = line.substring(6).trim();
		String[] mapLibNames = ParseUtil.splitStrings(line);
		builder.setMapLibs(mapLibNames);
		
	}
	
	private void parseMtlLib(String line) {
		line = line.substring(6).trim();
		String[] mtlLibNames = ParseUtil.splitStrings(line);
		if (mtlLibNames != null) {
			for (int i=0; i < mtlLibNames.length; i++)
				addMaterialLib(mtlLibNames[i]);
		}
	}


	private void parseObject(String line) {
		// The whole remainder, inner spaces included, becomes the object name.
		line = line.substring(1).trim();
		builder.beginObject (line);
	}
	
	private void addMaterialLib(String name) {
		// Material libraries are not loaded.
		
	}
	private void parsePoint (String line) {
		line = line.substring(1).trim();
		int[] pointIndices = ParseUtil.splitInts(line, 1);
		builder.addPoint(pointIndices);
		
	}


	private void parseSmoothing(String line) {
		line = line.substring(1).trim();
		int ss = 0;
		// The word off, in any case, maps to 0. Anything else must parse as an int, or
		// NumberFormatException escapes from the constructor and finish is skipped.
		if (!line.equalsIgnoreCase("off"))
			ss = Integer.parseInt(line);
		builder.setSmoothing(ss);
		
	}
	private void parseMapName (String line)
	{
		line = line.substring(6).trim();
		builder.setMapName (line);
	}
	


	private void parseUseMaterial(String line) {
		line = line.substring(6).trim();
		builder.useMaterial(line);
	}
	private void parseVertex(String line) {
		
		// The last argument equals the keyword's length: 1 for v here, 2 for vn and vt below.
		float [] floatValues = ParseUtil.parseFloats(3, line, 1);
		builder.addVertex(floatValues[0], floatValues[1], floatValues[2]);
		
	}
	private void parseNormal(String line) {
		float[] floatValues = ParseUtil.parseFloats(3, line, 2);
		builder.addNormal(floatValues[0], floatValues [1], floatValues[2]);
	}

	private void parseTexCoord(String line) {
		
		float[] floatValues = ParseUtil.parseFloats(2, line, 2);
		builder.addTexCoord (floatValues[0], floatValues [1]);
		
	}


}
