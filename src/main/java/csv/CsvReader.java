/*
 * Reads delimited records from a character stream, returning one array of fields per call, using
 * LineParser with double quotes and backslash escapes. A record whose quoted field spans line
 * breaks is assembled from several physical lines.
 */
package csv;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

public class CsvReader implements Closeable {

	private BufferedReader reader;
	private LineParser parser;
	private int skipLines;
	private boolean moreLines = true;
	private boolean hasSkipped;

	/**
	 * With the parser flags used here, text outside quotes is kept and whitespace before a quoted
	 * field is ignored.
	 */
	public CsvReader(Reader reader, char separator) { 
		this.reader = new BufferedReader(reader);
		this.parser = new LineParser(separator, '"', '\\', false, true);
		skipLines = 0;
	}
	
	public String[] readNext() throws IOException {

		String nextLine;
		String[] r = null;

		do {
			// Skipping happens once, before the first line; with skipLines at 0 nothing is
			// skipped.
			if (hasSkipped == false) {
				for (int i = 0; i < skipLines; i++) {
					reader.readLine();
				}
				hasSkipped = true;
			}
			nextLine = reader.readLine();
			if (nextLine == null) {
				moreLines = false;
			}
			if (!moreLines) {
				nextLine = null;
			}
			// input exhausted: return whatever has been collected so far
			if (!moreLines) {
				return r;
			}
			String[] nextLineAsTokens = parser.parseLineMulti(nextLine);
			// A line that only opens a quoted field yields no tokens, and each continuation line's
			// tokens are appended. For example, a,"b followed by c",d gives the fields a, then b
			// plus newline plus c, then d.
			if (nextLineAsTokens.length > 0) {
				if (r == null) {
					r = nextLineAsTokens;
				} else {
					String[] temp = new String[r.length
							+ nextLineAsTokens.length];
					System.arraycopy(r, 0, temp, 0, r.length);
					System.arraycopy(nextLineAsTokens, 0, temp, r.length,
							nextLineAsTokens.length);
					r = temp;
				}
			}
			// a quoted field left open continues on the next line
		} while (parser.isPending());

		return r;

	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
