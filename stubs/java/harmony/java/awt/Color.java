// Stand-in for the harmony.java.awt.Color of the PDF library the app was built with, which no
// registry serves. It extends java.awt.Color so that iText 2.1.7's Font and PdfPCell take it.
package harmony.java.awt;

public class Color extends java.awt.Color {

    public Color(int r, int g, int b) {
        super(r, g, b);
    }

    public Color(int rgb) {
        super(rgb);
    }
}
