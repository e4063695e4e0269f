/*
 * Writes records as delimited text lines, wrapping each non-null field in the quote character and
 * escaping any quote and escape characters inside it. Closing also closes the PrintWriter wrapper
 * and the underlying writer.
 */
package csv;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public class CsvWriter implements Closeable {

	private Writer writer;
	private char separator;
	private char quotechar;
	private char escapechar;
	private String lineEnd;
	private PrintWriter printWriter;

	public CsvWriter(Writer writer, char separator, char quotechar,
			char escapechar) {
		this.writer = writer;
		this.printWriter = new PrintWriter(writer);
		this.separator = separator;
		this.quotechar = quotechar;
		this.escapechar = escapechar;
		this.lineEnd = "\n";
	}

	@Override
	public void close() throws IOException {
		printWriter.flush();
		printWriter.close();
		writer.close();
	}

	/**
	 * A null record writes nothing, and a null field leaves an empty, unquoted slot between
	 * separators. PrintWriter throws no IOException, so write errors are not raised from here.
	 */
	public void writeNext(String[] line) {
		if (line == null)
			return;

		StringBuilder sb = new StringBuilder(128);

		for (int i = 0; i < line.length; i++) {

			if (i != 0)
				sb.append(separator);

			String nextElement = line[i];

			if (nextElement == null)
				continue;

			if (quotechar != 0)
				sb.append(quotechar);

			// With quote " and escape \, the field say "hi" is written as "say \"hi\"". When the
			// escape character is zero, the text is copied unchanged.
			if (nextElement.indexOf(quotechar) != -1
					|| nextElement.indexOf(escapechar) != -1) {

				StringBuilder sb2 = new StringBuilder(128);
				for (int j = 0; j < nextElement.length(); j++) {
					char nextChar = nextElement.charAt(j);
					if (escapechar != 0 && nextChar == quotechar)
						sb2.append(escapechar).append(nextChar);
					else if (escapechar != 0 && nextChar == escapechar)
						sb2.append(escapechar).append(nextChar);
					else
						sb2.append(nextChar);
				}
				sb.append(sb2);
			} else
				sb.append(nextElement);

			if (quotechar != 0)
				sb.append(quotechar);
		}

		sb.append(lineEnd);
		printWriter.write(sb.toString());
	}
}
