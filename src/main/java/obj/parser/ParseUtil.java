/*
 * Turns OBJ text lines into word arrays, index groups and floats.
 */
package obj.parser;

/**
 * Splits the arguments of an OBJ line. Arguments are separated by white space.
 */
public class ParseUtil {

	/**
	 * Splits a line into its words, or null for an empty line.
	 */
	public static String[] splitStrings (String line) {
		line = line.trim();
		// Blank or whitespace-only lines give null, which callers must check.
		if (line.length() == 0)
			return null;
		return line.split("\\s+");
	}

	/**
	 * Reads the index groups of a line, such as "1/2/3 4//6", as perGroup ints each. A part left
	 * empty or missing, like the texture index of "4//6", reads as 0.
	 */
	public static int[] splitInts (String line, int perGroup) {
		String[] groups = splitStrings(line);
		if (groups == null)
			return new int[0];
		int[] values = new int[groups.length * perGroup];
		for (int i = 0; i < groups.length; i++) {
			// The -1 limit keeps trailing empty parts, so "7/" gives two parts. With perGroup 3,
			// "5" yields 5,0,0, and any parts after the third are ignored.
			String[] parts = groups[i].split("/", -1);
			for (int j = 0; j < perGroup && j < parts.length; j++) {
				if (parts[j].length() > 0)
					values[i * perGroup + j] = Integer.parseInt(parts[j]);
			}
		}
		return values;
	}

	/**
	 * Reads count floats from a line, after skipping its keyword of keywordLength characters.
	 */
	public static float[] parseFloats (int count, String line, int keywordLength) {
		// With "v 1 2 3", keywordLength 1 and count 3, this reads 1, 2, 3. Fewer words than count
		// throws ArrayIndexOutOfBoundsException, and extra words are ignored.
		String[] words = splitStrings(line.substring(keywordLength));
		float[] values = new float[count];
		for (int i = 0; i < count; i++)
			values[i] = Float.parseFloat(words[i]);
		return values;
	}

}
