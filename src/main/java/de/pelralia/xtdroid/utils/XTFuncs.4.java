package de.pelralia.xtdroid.utils;

import android.content.Context;
import android.database.Cursor;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroidtrial.R;

import harmony.java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class XTFuncs {
	public static String userRight;
	
	public static String emptyGuid = "11111111-1111-1111-1111-111111111111";
	
	public static String rightProjectAdd;
	
	public static DateFormat timeFormat = new SimpleDateFormat("HH:mm");
	
	public static boolean decimalHours = false;
	
	public static String lastSelectedPath;
	
	/**
	 * Returns the HTML head and title block of a report.
	 */
	public static String XTHTMLCreateHeader(Context c, String reportName, String reportSummary, String clientName, String projectNr, XTFilterMode filterMode, String filterText) {
		// reportSummary, clientName, projectNr and filterText must not be null, because each one
		// is compared with "" directly.
		String username = MyApplication.sharedPreferences.getString("username", "");
		
		String additionalFilter = (filterMode == null ? "" : filterMode.getName(c));
		
		String emailReportHeaderline = MyApplication.sharedPreferences.getString("emailreportheaderline", c.getString(R.string.txtPrefsEmailReportHeaderlineDefault));
		// This colour fills the header cells (s1, s3) and the rule under the title (s2).
		String emailReportHeadercolor = MyApplication.sharedPreferences.getString("emailreportheaderlinecolor", "CornflowerBlue");
		boolean emailReportHeaderlineshow = MyApplication.sharedPreferences.getBoolean("emailreportheaderlineshow", true);
		
		Calendar today = new GregorianCalendar();
		
		String htmlReport = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\r\n"
				+ "<html><head>"
				+ "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />" + "\r\n"
				+ String.format("<title>%s</title>", "Xpert-Timer " + reportName + " " + reportSummary) + "\r\n"
				+ "<style type=\"text/css\">\r\n" + 
				"BODY { font-family:sans-serif; }\r\n" + 
				".s0 { font-family: Arial; font-size: 24px; color: Black; font-weight: bold; font-style: normal; background-color: transparent; text-align: Left; vertical-align: Top; }\r\n" + 
				".s4 { font-family: Arial; font-size: 18px; color: Black; font-weight: bold; font-style: normal; background-color: transparent; text-align: Left; vertical-align: Top; }\r\n" + 
				".s1 { font-family: Arial; font-size: 11px; color: White; font-style: normal; background-color: " + emailReportHeadercolor + "; text-align: Left; vertical-align: Middle; }\r\n" + 
				".s2 { font-family: Arial; font-size: 1px; color: Black; font-style: normal; background-color: transparent; border-color:" + emailReportHeadercolor + "; border-style: solid; border-left-width: 0px; border-right-width: 0px; border-top-width: 2px; border-bottom-width: 0px; text-align: Left; vertical-align: Top;}\r\n" +
				".s3 { font-family: Arial; font-size: 11px; color: White; font-style: normal; background-color: " + emailReportHeadercolor + "; text-align: Right; vertical-align: Middle;}\r\n" +
				"</style>"
				+ "</head><body>" + "\r\n";
		
		String title = reportName;

		// This always returns true, so the title passed to the table below always carries 100
		// non-breaking spaces.
		if (XTIsAndroid2()) {
			StringBuilder b = new StringBuilder(reportName);
			for (int i = 1; i <= 100; i++) { // Pad the title with non-breaking spaces
				b.append("&nbsp;");
			}
			title = b.toString();
		}
		
		// The coloured header table is used only when the option is on and the line text is not
		// empty. Otherwise the title and summary fall back to plain h1 and h2.
		if (emailReportHeaderlineshow && (!emailReportHeaderline.equals(""))) {
			// The percent sign in width is written as &#37; because String.format would read a
			// plain % as a format specifier.
			htmlReport = htmlReport + String.format("<table width=\"100&#37;\" " +
					"border=\"0\" cellspacing=\"0\" cellpadding=\"0\">" +
					"<tbody>\r\n" +
					"<tr style=\"height: 1px\"> <td></td> </tr>\r\n" +
					"<tr style=\"height:18px\"> <td class=\"s1\">%s</td><td class=\"s3\">%s %s</td> </tr>\r\n" +
					"<tr style=\"height:10px\"> <td></td> </tr>\r\n" +
					"<tr style=\"height:30px\"> <td colspan=\"2\" class=\"s0\">%s</td><td></td> </tr>\r\n" + // Title of report!
					"<tr style=\"height:10px\"> <td></td> </tr>\r\n" +
					"<tr style=\"height:1px\"> <td colspan=\"2\" class=\"s2\" style=\"font-size:1px\">&nbsp;</td> </tr>\r\n" +
					(reportSummary.equals("") ? "" : String.format("<tr style=\"height:10px\"> <td colspan=\"2\"></td> </tr>\r\n" +
							"<tr style=\"height:30px\"> <td colspan=\"2\" class=\"s4\">%s</td> </tr>\r\n" + // Subtitle
							"<tr style=\"height:10px\"> <td></td> </tr>\r\n", reportSummary)) +
					"</tbody></table>" + "\r\n", 
					emailReportHeaderline, 
					c.getString(R.string.txtPrefsEmailReportFooterPrintdate), 
					DateFormat.getDateInstance().format(today.getTime()),
					title);
		} else {
			if (!title.equals(""))
				htmlReport = htmlReport + String.format("<h1>%s</h1>", title);
			if (!reportSummary.equals(""))
				htmlReport = htmlReport + String.format("<h2>%s</h2>", reportSummary);
		}
		
		if (!username.equals(""))
			htmlReport = htmlReport + String.format("<h3>%s</h3>", c.getString(R.string.colName) + ": " + "<i>" + username + "</i>");
		// The empty GUID counts as having no client, the same as an empty name.
		if (!clientName.equals("") && !clientName.equals("11111111-1111-1111-1111-111111111111"))
			htmlReport = htmlReport + String.format("<h3>%s</h3>", c.getString(R.string.txtClient) + ": <i>" + XTGetClientnameFull(clientName, true) + "</i>");
		if (!projectNr.equals(""))
			htmlReport = htmlReport + String.format("<h3>%s</h3>", c.getString(R.string.txtProject) + ": <i>" + XTGetFullprojectname(projectNr, clientName.equals(""), true, false) + "</i>");
		if (!additionalFilter.equals(""))
			htmlReport = htmlReport + String.format("<h3>%s</h3>", c.getString(R.string.txtFilter) + ": " + "<i>" + additionalFilter + "</i>");
		if (!filterText.equals(""))
			htmlReport = htmlReport + String.format("<h3>%s</h3>", c.getString(R.string.txtLocation) + ": " + "<i>" + filterText + "</i>");

		return htmlReport;
	}
	
	public static boolean XTIsAndroid2() {
		return true;
	}
	
	public static boolean XTIsFroyoHTCDesireGerman() {
		Locale.getDefault();
		return false;
	}
	
	public static boolean XTIsSyncUser() {
		return !(emptyGuid == null || emptyGuid.equals("11111111-1111-1111-1111-111111111111"));
	}
	
	public static double XTMinutesToMoney(long minutes, double pricePerBillingUnit, int billingUnit) {
		// A billing unit of 0 is read as 60 minutes, which also keeps the division below from
		// dividing by zero.
		if (billingUnit == 0)
			billingUnit = 60; // At least 1 hour
		
		// Rounds to the nearest 0.05: 7 minutes at 1.0 per 60-minute unit gives 0.1167, times 20
		// is 2.33, rounded to 2, divided by 20 is 0.10. 90 minutes at 50 per 60 gives exactly
		// 75.0.
		double result = Math.round(minutes * pricePerBillingUnit / billingUnit * 20) / 20.0; // Rounded to 0.05
		return result;
	}
	
	public static double XTMinutesToMoney(long minutes, String projectNr) {
		double result = 0;
		// Only rows with no storniert value and getpricefrom 0 take part.
		String sql = "select billingunit, priceperbillingunit, accountmode, getpricefrom "
				+ " from projects where storniert is null "
				+ " and getpricefrom = 0 "
				+ " and project_nr = ?";
		
		Cursor cr = SqlHelper.database.rawQuery(sql, new String[] { String.valueOf(projectNr) });
		if (cr != null) {
			if (cr.getCount() > 0) {
				cr.moveToFirst();

				int billingUnit = cr.getInt(cr.getColumnIndex("billingunit")); 
				double pricePerBillingUnit = cr.getDouble(cr.getColumnIndex("priceperbillingunit"));
				boolean hourlyRate = cr.getInt(cr.getColumnIndex("accountmode")) == 2;
				
				cr.close();
				
				// Only accountmode 2 is priced. Any other mode, no matching row, or a cancelled
				// project returns 0.
				if (hourlyRate)
					result = XTMinutesToMoney(minutes, pricePerBillingUnit, billingUnit);
			}
		}
		
		return result;
	}
	
	public static String XTMinutesToTimeString(long minutes) {
		String minus = "";
		if (minutes < 0) {
			minutes = Math.abs(minutes);
			minus = "-";
		}
		if (decimalHours) {
			// The pattern only removes a point followed by nothing but zeros at the end. If the
			// formatter gives "2.00", the result is "2", and "1.50" is left as it is.
			return ((minus + XTFormatFloat((double) minutes / 60, 2)).replaceAll("\\.0*$", "")); // A trailing zero or trailing X zeros are removed
		} else
			return(minus + String.format(Locale.getDefault(), "%d:%02d", minutes / 60, minutes%60) + " ");
	}
	
	public static String XTMinutesToTimeStringDecimal(long minutes) {
		String minus = "";
		if (minutes < 0) {
			minutes = Math.abs(minutes);
			minus = "-";
		}
		return ((minus + XTFormatFloat((double) minutes / 60, 2)).replaceAll("\\.0*$", "")); // A trailing zero or trailing X zeros are removed
	}
	
	public static String XTMinutesToTimeStringTextual(Context context, long minutes, boolean shortText) {
		String result = "";
		String minus = "";
		if (minutes < 0) {
			minutes = Math.abs(minutes);
			minus = "-";
		}
		
		// Below one hour, plain minutes are shown. The singular word is used only for 0 and 1.
		if ((minutes < 60) && !decimalHours) { // Show minutes
			result = minus + String.format(Locale.getDefault(), "%d", minutes);
			if (shortText)
				result = result + context.getString(R.string.txtMinutesShort);
			else 
				result = result + context.getString(minutes < 2 ? R.string.txtMinute : R.string.txtMinutes);
		} else { // Show hours
			if (decimalHours) {
				result = (minus + XTFormatFloat((double) minutes / 60, 2)).replaceAll("\\.0*$", "") + " "; // A trailing zero or trailing X zeros are removed
				if (shortText)
					result = result + "h";
				else 
					result = result + context.getString(minutes <= 60 ? R.string.txtHour : R.string.txtHours);	
			} else
				result = minus + String.format(Locale.getDefault(), "%d:%02d h", minutes / 60, minutes%60);

			// Drops a zero-minute part, so 120 minutes reads "2 h" while 125 reads "2:05 h".
			// Decimal output has no colon, so nothing changes there.
			result = result.replaceAll(":00", "");
		}
		
		return result;
	}
	
	public static String XTMoneyString(double money) {
		// Without the user right, the amount is hidden as an empty string rather than formatted.
		if (!XTCheckUserright(userRight))
			return "";
		else
			return DecimalFormat.getCurrencyInstance().format(money);
	}
	
	public static Calendar XTNow() {
		return Calendar.getInstance();
	}
	
	public static void XTPDFAddEmptyLine(Paragraph paragraph, int number) {
		// A number of zero or less adds no lines.
		for (int i = 0; i < number; ++i) {
			paragraph.add(new Paragraph(" "));
		}
	}
	
	public static Font defaultFont;
	public static Font footerFont;
	public static Font boldBlueSmallFont;
	public static Font boldBlueSmallFontAlt;
	public static Font columnDataFont;
	public static Font italicSubtitleFont;
	public static Font titleFont;
	public static Font headingFont;
	public static Font labelFont;
	public static Font italicSubheadingFont;

	public static Color borderColor;
	public static Color headerBackground;
	public static Color columnFooterBackground;
	public static Color groupHeaderBackground;
	public static Color footerBackground;

	public static void XTPDFAddSignature(Context c, Document document, String imagePath, String timerName) throws DocumentException, IOException {
		File f = new File(imagePath);
		if (f.exists()) {
			String signature = timerName.equals("") ? MyApplication.sharedPreferences.getString("signaturedescription", c.getString(R.string.txtSignature)) : timerName;
			Paragraph p = new Paragraph("",  labelFont);
			XTPDFAddEmptyLine(p, 1);
			document.add(p);
			
			// The image is read from lastSelectedPath. imagePath only decides whether anything is
			// added, and it is deleted afterwards.
			Image img = Image.getInstance(lastSelectedPath);
			img.scaleToFit(120, 80);
			document.add(img);
			
			document.add(new Paragraph(new Chunk("(" + signature + ")", italicSubtitleFont)));
			// The file is removed once it is in the document, so a second call with the same path
			// adds nothing.
			f.delete();
		}
	}
	
	public static void XTPDFCreateHeader(Context context, Document document, String reportName, String reportSummary, String clientname, String projectNr,
			Boolean showEmployeename, XTFilterMode filterMode, String filterText) throws DocumentException {
		String username = MyApplication.sharedPreferences.getString("username", "");
		String logoPath = MyApplication.sharedPreferences.getString("pdflogo", "");
		boolean logoshow = MyApplication.sharedPreferences.getBoolean("pdflogoshow", true);
		
		String additionalFilter = (filterMode == null ? "" : filterMode.getName(context));
		
		String emailReportHeaderline = MyApplication.sharedPreferences.getString("emailreportheaderline", context.getString(R.string.txtPrefsEmailReportHeaderlineDefault));
		boolean emailReportHeaderlineshow = MyApplication.sharedPreferences.getBoolean("emailreportheaderlineshow", true);
		
		boolean emailReportSignatureshow = MyApplication.sharedPreferences.getBoolean("emailreportsignatureshow", false);
		boolean emailReportAdditionalheaderShow = MyApplication.sharedPreferences.getBoolean("emailreportextendedheadershow", true);

		headerBackground = new Color(MyApplication.sharedPreferences.getInt("color", 0x5AB9EF));
		// This replaces the colour just read from the preferences, so the header background is
		// white.
		headerBackground = new Color(255, 255, 255);  
		
		Calendar today = new GregorianCalendar();
		
		if (emailReportHeaderlineshow && (!emailReportHeaderline.equals(""))) { // Optional header line on every page
			Phrase pp = new Phrase();
			pp.setLeading(0);
			
			PdfPTable headerTable = new PdfPTable(2);
			headerTable.getDefaultCell().setBorder(0);
			
			PdfPCell c = new PdfPCell(new Phrase(emailReportHeaderline, new Font(defaultFont)));
			c.setHorizontalAlignment(Element.ALIGN_LEFT);
			c.setBorder(0);
			headerTable.addCell(c);
			
			c = new PdfPCell(new Phrase(context.getString(R.string.txtPrefsEmailReportFooterPrintdate) + " " + DateFormat.getDateInstance().format(today.getTime()), new Font(defaultFont)));
			c.setHorizontalAlignment(Element.ALIGN_RIGHT);
			c.setBorder(0);
			headerTable.addCell(c);
			
			headerTable.setWidthPercentage(100);
			pp.add(headerTable);		
			pp.add(new Paragraph(" "));
			
			HeaderFooter header = new HeaderFooter(pp, false); 
			header.setBackgroundColor(headerBackground);
			header.setBorder(0);
			// The second setBorder call replaces the first, so only the bottom edge is drawn.
			header.setBorder(Rectangle.BOTTOM);
			header.setBorderColor(borderColor);
			header.setBorderWidth(0.5f);
			header.setAlignment(Element.ALIGN_LEFT);

			// The header and footer are set before document.open() so they appear from the first
			// page on.
			document.setHeader(header);
		}

		// Passing true makes the footer append the page number after the "Page" text.
		HeaderFooter footer = new HeaderFooter(new Phrase(10, context.getString(R.string.txtPage) + " ", new Font(footerFont)), true);
		footer.setBorderWidth(0.5f);
		footer.setBorder(Rectangle.TOP);
		footer.setBorderColor(borderColor);
		footer.setBackgroundColor(footerBackground);
		footer.setAlignment(Element.ALIGN_RIGHT);
		document.setFooter(footer);

		document.open();
		document.addTitle("Xpert-Timer " + reportName + " " + reportSummary);
		document.addSubject(reportSummary);
		document.addAuthor(username);
		document.addCreator(username);

		Paragraph header = new Paragraph();
		
		File f = new File(logoPath);
		if (logoshow && f.exists()) { // If logo option chosen and an image was set by user:
			// An unreadable logo is skipped, and the report is built without it.
			try {
				Image img = Image.getInstance(logoPath);
				img.scaleToFit(140, 70);
				img.setAlignment(Image.RIGHT | Image.TEXTWRAP);
				header.add(img);
			} catch (Exception e) {
				// Do nothing
			}
		}
		
		XTPDFAddEmptyLine(header, 1);
		if (!reportName.equals(""))
			header.add(new Paragraph(reportName, titleFont));
		if (!reportSummary.equals(""))
			header.add(new Paragraph(reportSummary, headingFont));
		XTPDFAddEmptyLine(header, 1);
		
		if (emailReportAdditionalheaderShow) {
			Boolean separatorAdded = Boolean.valueOf(false);

			if ((!username.equals("")) && (showEmployeename)) { // Print Nickname
				XTPDFHeaderAddSubTitle(header, context.getString(R.string.colName), username);
				separatorAdded = Boolean.valueOf(true);
			}

			if ((!clientname.equals("")) && (!clientname.equals("11111111-1111-1111-1111-111111111111"))) {
				XTPDFHeaderAddSubTitle(header, context.getString(R.string.txtClient), XTGetClientnameFull(clientname, true));
				separatorAdded = Boolean.valueOf(true);
			}

			if (!projectNr.equals("")) {
				XTPDFHeaderAddSubTitle(header, context.getString(R.string.txtProject), XTGetFullprojectname(projectNr, clientname.equals(""), true, false));
				separatorAdded = Boolean.valueOf(true);
			}

			if (!additionalFilter.equals("")) {
				XTPDFHeaderAddSubTitle(header, context.getString(R.string.txtFilter), additionalFilter);
				separatorAdded = Boolean.valueOf(true);
			}

			if (!filterText.equals("")) {
				XTPDFHeaderAddSubTitle(header, context.getString(R.string.txtLocation), filterText);
				separatorAdded = Boolean.valueOf(true);
			}

			if (emailReportSignatureshow) {
				// A blank underscore line is printed as the place to sign.
				XTPDFHeaderAddSubTitle(header, context.getString(R.string.txtSignature), "_____________________________________");
				separatorAdded = Boolean.valueOf(true);
			}

			// One blank line is added only when at least one sub-title line was written.
			if (separatorAdded.booleanValue()) { // Empty line after the sub titles
				XTPDFAddEmptyLine(header, 1);
			}
		}
		document.add(header);
	}
	
	public static void XTPDFHeaderAddSubTitle(Paragraph header, String subHeading, String subHeadingvalue) {
		Chunk chnk = new Chunk(subHeadingvalue, italicSubheadingFont);
		Paragraph parmp = new Paragraph(subHeading + ": ",labelFont);
		parmp.add(chnk);
		header.add(parmp);
	}
	
	/**
	 * Increments the index, writes maxWidth to the slot before the new index, and returns the new
	 * index. Called with 0, it sets colsWidth[0] and returns 1. colsWidth must be longer than the
	 * index passed in.
	 */
	public static int XTPDFTableAddColumn(PdfPTable table, float[] colsWidth, int columnHeaderIndex, String ColumnName, int orientation, float maxWidth) {
		PdfPCell cell;
		columnHeaderIndex++;
		cell = new PdfPCell(new Phrase(ColumnName, boldBlueSmallFont));
		cell.setHorizontalAlignment(orientation);
		cell.setBackgroundColor(columnFooterBackground);
		table.addCell(cell);
		colsWidth[columnHeaderIndex - 1] = maxWidth;
		return columnHeaderIndex;
	}

	public static void XTPDFTableAddColumnData(PdfPTable table, String input, int orientation) {
		XTPDFTableAddColumnData(table, input, columnDataFont, orientation, null);
	}

	public static void XTPDFTableAddColumnData(PdfPTable table, String ColumnName, Font font, int orientation) {
		XTPDFTableAddColumnData(table, ColumnName, font, orientation, null);
	}

	public static void XTPDFTableAddColumnData(PdfPTable table, String ColumnName, Font font, int orientation, Color backgroundColor) {
		PdfPCell cell;
		cell = new PdfPCell(new Phrase(ColumnName, font));
		cell.setHorizontalAlignment(orientation);
		// A null colour leaves the cell at its default background.
		if (backgroundColor != null) 
			cell.setBackgroundColor(backgroundColor); // Can be passed as null
		table.addCell(cell);
	}
	
	public static void XTPDFTableAddColumnData(PdfPTable table, String ColumnName, Font font, Color backgroundColor) {
		PdfPCell cell;
		cell = new PdfPCell(new Phrase(ColumnName, font));
		if (backgroundColor != null) 
			cell.setBackgroundColor(backgroundColor);
		table.addCell(cell);
	}

	public static void XTPDFTableAddColumnGroupFooter(PdfPTable table, String ColumnName) {
		XTPDFTableAddColumnGroupFooter(table, ColumnName, Element.ALIGN_LEFT);
	}
	
	public static void XTPDFTableAddColumnGroupFooter(PdfPTable table, String ColumnName, int alignment) {
		PdfPCell cell;
		cell = new PdfPCell(new Phrase(ColumnName, boldBlueSmallFont));
		cell.setBackgroundColor(columnFooterBackground);
		cell.setHorizontalAlignment(alignment);
		table.addCell(cell);
	}

	public static void XTPDFTableAddColumnGroupheader(PdfPTable table, String ColumnName) {
		XTPDFTableAddColumnGroupheader(table, ColumnName, Element.ALIGN_LEFT);
	}
	
	public static void XTPDFTableAddColumnGroupheader(PdfPTable table, String ColumnName, int alignment) {
		PdfPCell cell;
		cell = new PdfPCell(new Phrase(ColumnName, boldBlueSmallFontAlt));
		cell.setBackgroundColor(groupHeaderBackground);
		cell.setHorizontalAlignment(alignment);
		table.addCell(cell);
	}
	
	public static double XTParseFloat(String value) {
		// Commas become points before parsing, so "1,5" parses as 1.5. With both separators,
		// "1,234.5" becomes "1.234.5", and parsing stops at the second point, giving 1.234.
		value = value.replace(",", ".");
		double valueDouble;
		try {
			valueDouble = java.text.DecimalFormat.getNumberInstance(Locale.ENGLISH).parse(value).doubleValue();
		} catch (ParseException e) {
			try {
				value = value.replace(".", ","); // Retry with the default locale and a comma as decimal separator
				valueDouble = DecimalFormat.getNumberInstance().parse(value).doubleValue();
			} catch (ParseException e2) {
				// If neither attempt parses, the result is 0. A null value throws before either
				// attempt.
				valueDouble = 0;
			}
		}
		return valueDouble;
	}
	
}
