/*
 * Loads key=value lines from a bundled resource into a table once, then answers lookups: lookup
 * falls back to the key itself, lookupInt to the caller's default.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class PropertyFile {
	private Hashtable entries = null;

	/**
	 * Each line ends at a carriage return and the byte after it is skipped; any read exception,
	 * end of stream included, stops the loop, yet a last unterminated line is still stored.
	 */
	public PropertyFile(String name) {
		entries = new Hashtable();

		try {
			DataInputStream in = new DataInputStream(
			                         getClass().getResourceAsStream("/res/" + name));
			boolean endReached = false;
			while (!endReached) {
				StringBuffer strBuf = new StringBuffer();
				byte b;
				int equalsPos = -1;
				int strPos = 0;
				try {
					while ((b = in.readByte()) != '\r') {                        
						// Overwritten on each '=', so a line splits at its last one.
						if (b == '=') equalsPos = strPos;
						strBuf.append((char)b);
						strPos++;
					}
					in.readByte();
				} catch (Exception e) {
					endReached = true;
				}
				if (equalsPos == -1) equalsPos = 0;
				if (strBuf.length() > 0) {
					String entry = strBuf.toString();
					entries.put(entry.substring(0, equalsPos),
					            entry.substring(equalsPos + 1));
				}
			}
			try {
				in.close();
				System.gc();
			} catch (IOException e) { }

		} catch (Exception e) {
		}
	}

	public final String lookup(String key) {
		String value = (String)entries.get(key);
		if (null == value) {
			return key;
		}
		return value;
	}

	public final int lookupInt(String key, int def) {
		String value = (String)entries.get(key);
		if (null == value) {
			return def;
		}
		int retVal;
		try {
			retVal = Integer.parseInt(value);
		} catch (Exception e) {
			retVal = def;
		}
		return retVal;
	}
}
