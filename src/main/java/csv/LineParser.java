/*
 * Splits one line of delimited text into fields, honouring a quote character, an escape character
 * and doubled quotes. When a quoted field is still open at the end of the line, its text is held
 * between calls and the next call continues that field. isPending lets the caller keep feeding
 * lines until the field closes.
 */
package csv;

import java.util.ArrayList;

public class LineParser {
  // text of a quoted field that is still open at the end of the previous line
  private String pendingText;
  /**
   * Set by ordinary characters and toggled by quotes; it decides whether escapes and doubled
   * quotes are honoured, and it carries over between calls when a field continues.
   */
  private boolean inQuotes = false;
  private final char separator;
  private final char quotechar;
  private final char escapechar;
  private final boolean strictQuotes;
  private final boolean ignoreLeadingWhiteSpace;


  public String[] parseLineMulti(String nextLine) {

    int i;
    ArrayList fields;
    StringBuilder sbuff;

    // With no more input, any held text is returned as a one-field array and cleared; otherwise
    // the result is null.
    if (nextLine == null) {
      if (pendingText != null) {
        String[] pending = new String[1];
        pending[0] = pendingText;
        pendingText = null;
        return pending;
      } else {
        return null;
      }
    } else {

      fields = new ArrayList();
      sbuff = new StringBuilder(128);
      boolean lastcharacter = false;
      boolean nextCharIsEscaped = false;
      boolean charIsEscaped = false;

      if (pendingText != null) {
        sbuff.append(pendingText);
        pendingText = null;
        // Continuing a held field means parsing starts inside a quoted section.
        lastcharacter = true;
      } else {
        inQuotes = false;
      }

      for (i = 0; i < nextLine.length(); ++i) {

        char c = nextLine.charAt(i);

        // The escape character itself is never kept. It is dropped outside a field or when it is
        // not followed by a quote or another escape; otherwise the next character is taken
        // literally, so \" gives ".
        if (c == escapechar) {
          if (lastcharacter || inQuotes) {
            nextCharIsEscaped = nextLine.length() > i + 1 && (nextLine.charAt(i + 1) == escapechar || nextLine.charAt(i + 1) == quotechar);
            if (nextCharIsEscaped) {
              ++i;
              c = nextLine.charAt(i);
              sbuff.append(c);
            }
          }
        } else if (c == quotechar) {
          // Inside a field, a doubled quote stands for one literal quote and does not end the
          // quoted section.
          charIsEscaped = (lastcharacter || inQuotes) && nextLine.length() > i + 1 && nextLine.charAt(i + 1) == quotechar;
          if (charIsEscaped) {
            ++i;
            c = nextLine.charAt(i);
            sbuff.append(c);
          } else {
            lastcharacter = !lastcharacter;
            // A quote in mid-text, away from separators and past the first three characters, is
            // kept as content. If only whitespace precedes it in the field, that whitespace is
            // discarded instead: x,  "q" gives the fields x and q.
            if (!strictQuotes && i > 2 && nextLine.charAt(i - 1) != separator && nextLine.length() > i + 1 && nextLine.charAt(i + 1) != separator) {
              if (ignoreLeadingWhiteSpace && sbuff.length() > 0) {
                boolean shouldDelete = true;

                for (int j = 0; j < sbuff.length(); ++j) {
                  if (!Character.isWhitespace(sbuff.charAt(j))) {
                    shouldDelete = false;
                    break;
                  }
                }

                if (shouldDelete) {
                  sbuff = new StringBuilder(128);
                } else {
                  sbuff.append(c);
                }
              } else {
                sbuff.append(c);
              }
            }
          }

          inQuotes = !inQuotes;
        } else if (c == separator && !lastcharacter) {
          // A separator ends a field only outside a quoted section.
          fields.add(sbuff.toString());
          sbuff = new StringBuilder(128);
          inQuotes = false;
        } else {
          // In strict mode, characters outside quotes are dropped.
          if (strictQuotes && !lastcharacter) {
            continue;
          }
          sbuff.append(c);
          inQuotes = true;
        }
      }

      // An unclosed quote holds the text plus a newline for the next call and leaves that field
      // out of this line's result.
      if (lastcharacter) {
        sbuff.append("\n");
        pendingText = sbuff.toString();
        sbuff = null;
      }

      if (sbuff != null) {
        fields.add(sbuff.toString());
      }

      String[] retval = (String[]) fields.toArray(new String[fields.size()]);
      return retval;
    }
  }

  public LineParser(final char separator, final char quotechar, final char escape, final boolean strictQuotes, final boolean					    ignoreLeadingWhiteSpace) {

    this.separator = separator;
    this.quotechar = quotechar;
    this.escapechar = escape;
    this.strictQuotes = strictQuotes;
    this.ignoreLeadingWhiteSpace = ignoreLeadingWhiteSpace;
  }


  public boolean isPending() {
    return pendingText != null;
  }
}
