/*
 * Shows the client table as a filterable list, exports it to PDF, CSV or HTML, and imports clients
 * from CSV. loadList binds a cursor from buildFilterSQL to the row adapter and wires the
 * listeners. Later, refreshDataset swaps in a new cursor and DisplayRecordCount redraws the header
 * labels and the record count. The list, count, PDF and CSV export queries all append the same
 * WHERE tail from buildonlyFilterSQL. That tail reads searchText, filterState and the static
 * fromDate, tillDate and dateRangeMode, and reshapes those dates in place each time it runs. CSV
 * import reads the column order that exportToCSV writes and inserts or updates rows keyed on
 * clientid.
 */
package de.pelralia.xtdroid.forms;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.transition.TransitionManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.PreferencesEdit;
import de.pelralia.xtdroid.preferences.PreferencesEditClientList;
import de.pelralia.xtdroid.utils.AlternatingRowAdapter;
import de.pelralia.xtdroid.utils.PdfExporter;
import de.pelralia.xtdroid.utils.PermissionHelper;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroid.utils.XTFuncs.XTDateRangeMode;
import de.pelralia.xtdroid.utils.XTFuncs.XTFilterMode;
import de.pelralia.xtdroidtrial.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * The date range fields are static, so they are shared by every instance of this activity and
 * outlive its recreation. filterState is stored in preferences in onPause and read back in
 * loadList.
 */
@SuppressLint("WorldReadableFiles")
public class FormClientList extends ListActivity
{
	/**
	 * Start and end of the creation-date filter. buildonlyFilterSQL passes both through
	 * XTFuncs.XTDateClearTime and stretches them to the current mode's period on every call.
	 * onClickNext, onClickPrev and onRestoreInstanceState move them directly.
	 */
	static Calendar fromDate = new GregorianCalendar();
	static Calendar tillDate = new GregorianCalendar();	
	/**
	 * Start values for the two DatePickerDialogs built in onCreateDialog. DatePickerDialog takes a
	 * zero-based month, so pickMonth 1 preselects the second month of the year.
	 */
	static int pickYear = 2011;
	static int pickMonth = 1;
	static int pickDay = 1;
	/**
	 * ALL adds no date clause in buildonlyFilterSQL and makes DisplayRecordCount show the all-text
	 * instead of a range.
	 */
	static XTDateRangeMode dateRangeMode = XTDateRangeMode.ALL;	
	static ProgressDialog progressDialog = null;
	/**
	 * Assigned in loadList, so the export, import and menu methods that read it depend on loadList
	 * having run first.
	 */
	private static SharedPreferences prefs = null;
	
	AlternatingRowAdapter adapter = null;
	/**
	 * Key of the client whose row was last long-pressed. onContextItemSelected resolves it from
	 * the row id before its switch runs.
	 */
	String clientNr = "";
	/**
	 * Set from a search intent in loadList and restored from saved state. The count, refresh, PDF
	 * and CSV queries pass it to buildonlyFilterSQL.
	 */
	String searchText = "";
	SearchView searchView = null;
	/**
	 * The export and import methods store their failure text here instead of throwing.
	 */
	String errorMessage = "";
	/**
	 * Prefixes the keys used both in SharedPreferences and in the saved-instance Bundle.
	 */
	String prefPrefix = "clientlist_";
	private TextView headerSubLabel = null;
    private TextView filterLabel = null;
    private RelativeLayout filterPanel = null;
    /**
     * Cursor currently behind the adapter; loadList and refreshDataset replace it.
     */
    Cursor cursor = null;
    ListView listView = null;
    ActionBar actionBar = null;
    PermissionHelper permissionHelper = null;
    //Filter States:
	//0 = None
	//1 = Activated (Default)
	//2 = Deactivated
    int filterState = 1;

	/**
	 * Hands the launching intent to loadList, so a search intent that starts this activity filters
	 * the list at once.
	 */
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		this.permissionHelper = new PermissionHelper();
		setContentView(R.layout.clientlist);
		
		loadList(getIntent());
	}

	/**
	 * Runs from onCreate and again from onNewIntent. The list query uses the local query, which
	 * stays empty unless the intent is ACTION_SEARCH. Only in that case is searchText replaced;
	 * otherwise it keeps its earlier value for the count and refresh queries.
	 */
	private void loadList(Intent intent)
	{
		String query = "";

		MyApplication.manageActionbar(this);
		
		prefs = PreferencesEdit.getXTPreferences(this);

		if (Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			query = intent.getStringExtra(SearchManager.QUERY);
			searchText = query;
		}
		
		this.headerSubLabel = (TextView)findViewById(R.id.lbHeaderSub);
		this.filterLabel = (TextView)findViewById(R.id.lbFilter);
		this.filterPanel = (RelativeLayout)findViewById(R.id.paFilter);

		this.listView = (ListView)findViewById(android.R.id.list);
		this.registerForContextMenu(this.listView);		
		
		//Load last state:
		filterState = prefs.getInt(prefPrefix + "filterstate", filterState);
		
		// On a second pass through onNewIntent the previous cursor is still managed. It is first
		// taken out of activity management and then closed, so the activity does not later requery
		// or close it again.
		if(cursor != null)
		{
			stopManagingCursor(cursor);
			cursor.close();
		}
		
		// Every filter value is already concatenated into the SQL text, so the selection-argument
		// array is empty.
		cursor = SqlHelper.database.rawQuery(buildFilterSQL(query), new String[0]);
		startManagingCursor(cursor);	
		
		// Maps clientname, clientid and comment onto the three row views. A cursor adapter needs
		// an _id column, which buildFilterSQL selects.
		adapter = new AlternatingRowAdapter(this, R.layout.clientlist_row, 
					                    cursor,
					                    new String[]{"clientname", "clientid", "comment"},
					                    new int[]{R.id.clientname_entry, R.id.clientid_entry, R.id.clientcomment_entry});

		//View binder for the list rows
		adapter.setViewBinder(new ClientListViewBinder(this));
		listView.setAdapter(adapter);		
		
	    listView.setOnItemClickListener(new ClientItemClickListener(this));
	    
		//Buttons
		findViewById(R.id.btnNew).setOnClickListener(new NewClientClickListener(this));
		findViewById(R.id.btnPrint).setOnClickListener(new PrintClickListener(this));
		
		// Register the multi choice listener for actions
		getListView().setMultiChoiceModeListener(new MultiChoiceListener(this));
	}

	/**
	 * Redraws the header from the current state without touching the list cursor: filter label,
	 * record count and date range label. It runs from onResume and at the start of refreshDataset,
	 * and it sets the label click listeners again on each call.
	 */
	public void DisplayRecordCount()
	{
		// Locale.US keeps the month names in this label in English whatever the device locale is.
		SimpleDateFormat outputFormatMonth = new SimpleDateFormat("MMMM yyyy", Locale.US);

		if (MyApplication.supportsMaterialApi) 
		{
			TransitionManager.beginDelayedTransition((RelativeLayout) findViewById(R.id.paHeader));				
		}		
		
		//Filtered Works
		String filterText = "<b>" + getString(R.string.txtState) + ":</b> " +
				((filterState == 0) ? getString(R.string.txtFilterAll) : "") +
				((filterState == 1) ? getString(R.string.txtActive) : "")+
				((filterState == 2) ? getString(R.string.txtInactive) : "");
		
		// At most one of the three state words is non-empty. A filterState outside 0 to 2 leaves
		// only the bold label.
		filterLabel.setText(Html.fromHtml(filterText));
		
		//Enable Filter
		filterLabel.setOnClickListener(new FilterLabelClickListener(this));
    	filterPanel.setVisibility(View.VISIBLE);
    	
    	//Refresh filter list
    	this.headerSubLabel.setText(String.format(Locale.US, "%d", SqlHelper.OpenSqlGetFieldValue(buildFilterSQLCount(searchText),0)));

    	//Custom Actionbar
    	MyApplication.refreshActionbar(this);

    	//Set DateRange    		
		findViewById(R.id.lbDateRange).setOnClickListener(new DateRangeClickListener(this));
		  
		// buildFilterSQLCount has already run buildonlyFilterSQL for the count above, so fromDate
		// and tillDate already hold the mode's normalized bounds when this label is formatted.
		TextView lbDateRange = (TextView)findViewById(R.id.lbDateRange);
		String dateRangeText = String.format("%s", XTFuncs.XTGetDaterangeString(fromDate, tillDate));
		
		// WEEK puts the week number and year of fromDate above the range, for example week 5 /
		// 2011 followed by the range string. MONTH and YEAR prefix the month name or the year. ALL
		// drops the range. Any other mode, such as DAY, shows only the range string.
		switch(dateRangeMode)
		{
			case WEEK:
				dateRangeText = getString(R.string.txtCalendarWeek) + 
				  String.format(Locale.US, " %d / %d \n%s", fromDate.get(Calendar.WEEK_OF_YEAR), fromDate.get(Calendar.YEAR), dateRangeText);
				break;
				
			case MONTH:
        		dateRangeText = outputFormatMonth.format(fromDate.getTime()) + " \n"+dateRangeText;;
				break;
				
			case YEAR:
				dateRangeText = getString(R.string.txtYear) + 
						String.format(Locale.US, " %d \n%s", fromDate.get(Calendar.YEAR), dateRangeText);
				break;
				
			case ALL:
				dateRangeText = getString(R.string.txtFilterAll);
				break;
				
			default:
				break;
		}
		lbDateRange.setText(dateRangeText);
		// Exactly one of the two icons is visible: clear while a state filter is on, pick when
		// filterState is 0.
		findViewById(R.id.ivFilterClear).setVisibility((filterState == 0) ? View.GONE : View.VISIBLE);
		findViewById(R.id.ivFilterPick).setVisibility((filterState == 0) ? View.VISIBLE : View.GONE);
		findViewById(R.id.lbDateRange).setVisibility(View.VISIBLE);
	}
	
	
    
	/**
	 * Writes the filtered client table to a PDF in the xperttimer folder of external storage and
	 * returns its absolute path. The rows follow searchText, filterState and the static date
	 * range. The columns and the title come from preferences. DocumentException and IOException
	 * reach the caller only after the document has been closed.
	 */
	public String XTExportToPDF(String fileName, Calendar pFromDate, Calendar pTillDate, String pTitle) throws DocumentException, IOException
	{
		//Preferences
		boolean showClientId =      prefs.getBoolean("showclientid", true);
		boolean showContactName =   prefs.getBoolean("showcontactname", true);
		boolean showPhone =         prefs.getBoolean("showphone", true);
		boolean showEmail =         prefs.getBoolean("showemail", true);
		boolean showAddress =       prefs.getBoolean("showaddress", true);
		boolean showComment =       prefs.getBoolean("showcomment", true);
		String title = prefs.getString("titlereportclientlist", getString(R.string.txtClients));

        // The WHERE tail comes from buildonlyFilterSQL with searchText, the same call
        // DisplayRecordCount makes for the count, so the PDF holds the rows that were counted.
        String query = "SELECT clients.client_nr, clients.date_created, clients.lastchange as lastchange, " +
                " clients.clientid, clients.clientname, clients.comment, " +
                " clients.active, clients.email, clients.phone, clients.mobile, clients.address, clients.contactname, clients.contactid, " +
                " clients.billingunit, clients.priceperbillingunit " +
                " from clients " +
                " where clients.storniert is null and clients.clientname <> ''" +
                buildonlyFilterSQL(searchText) +
                " order by clients.clientname COLLATE NOCASE";

    	//Generate filename
    	if(fileName.equals(""))
    	{
    		fileName =   getString(R.string.filenameClients) + ".pdf";
    	}

    	//exportdir
    	final File path = new File(Environment.getExternalStorageDirectory(), "xperttimer");
    	if (!path.exists())
    	{
    		path.mkdirs();
    	}
    	File file = new File(path, fileName);

		// Whatever happens below, the outer finally closes this document.
		final Document document = PdfExporter.Initialize(prefs, Boolean.TRUE);

		try
        {
	    	// The writer is bound to the document before the header or any content is added.
	    	PdfWriter.getInstance(document, new FileOutputStream(file.getAbsoluteFile()));

            //Header
			XTFuncs.XTPDFCreateHeader(this, document, title, "", "", "", false , XTFilterMode.All, "");

            //Content
            final Cursor cursor = SqlHelper.database.rawQuery(query, new String[0]);
            // The inner finally closes the query cursor even when adding content throws.
            try {
                if (cursor != null)
                {
                    // A query with no rows produces a single "no records" paragraph and no table.
                    cursor.moveToFirst();

                    if (cursor.getCount() == 0)
                    {
                        document.add(new Paragraph(new Chunk(getString(R.string.txtNoRecordsFound), XTFuncs.defaultFont)));
                    }
                    else
                    {
                        // One client column plus one per enabled option: 7 with all six options
                        // on, 1 with all off.
                        int columnNumber = 1 + (showClientId?1:0) + (showContactName?1:0) + (showPhone?1:0) + (showEmail?1:0) +
								(showAddress?1:0) + (showComment?1:0);
                        final Paragraph thisSection = new Paragraph();
                        Font boldFont = XTFuncs.labelFont;
                        thisSection.setFont(boldFont);

                        final PdfPTable table = new PdfPTable(columnNumber);
                        // Border width 1 is in effect while the header columns are added below. It
                        // is set to 0 before the data rows are added.
                        table.getDefaultCell().setPadding(3);
                        table.getDefaultCell().setBorderWidth(1);
                        table.setHorizontalAlignment(Element.ALIGN_LEFT);
                        table.setWidthPercentage(100);

                        //Table Width
                        float tableWidth[] = new float[columnNumber];

                        thisSection.add(table);

                        //Build Columns
                        int column_nr = 0;
                        column_nr = XTFuncs.XTPDFTableAddColumn(table, tableWidth, column_nr,getString(R.string.colClient), 0, 0);

						if(showClientId)
						{
							column_nr = XTFuncs.XTPDFTableAddColumn(table, tableWidth, column_nr,
									getString(R.string.colClientId), 0, 52.3F);
						}
						if(showContactName)
						{
							column_nr = XTFuncs.XTPDFTableAddColumn(table, tableWidth, column_nr,
									getString(R.string.colContactname), 0, 78.45F);
						}
						if(showPhone)
						{
							column_nr = XTFuncs.XTPDFTableAddColumn(table, tableWidth, column_nr,
									getString(R.string.colPhone), 0, 52.3F);
						}
						if(showEmail)
						{
							column_nr = XTFuncs.XTPDFTableAddColumn(table, tableWidth, column_nr,
									getString(R.string.colEmail), 0, 52.3F);
						}
						if(showAddress)
						{
							column_nr = XTFuncs.XTPDFTableAddColumn(table, tableWidth, column_nr,
									getString(R.string.colAddress), 0, 78.45F);
						}
						if(showComment)
						{
							column_nr = XTFuncs.XTPDFTableAddColumn(table, tableWidth, column_nr,
									getString(R.string.colComment), 0, 78.45F);
						}

                        //Use remaining page width for the first column
                        float restDoc = document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin();
                        // Spends the width between the margins from left to right. A width is
                        // subtracted only while restDoc is still positive, and later columns are
                        // zeroed. With 523 points free and all six options (3 × 52.3 + 3 × 78.45 =
                        // 392.25), the client column gets 130.75. If restDoc is 50 when a 78.45
                        // column is reached, it drops to -28.45, that column keeps its width, the
                        // rest become 0, and the client column gets the minimum of 4.
                        for (int i = 0; i < tableWidth.length; i++) {
                            if (restDoc > 0) {
                                restDoc = restDoc - tableWidth[i];
                            } else {
                                tableWidth[i] = 0;
                            }
                        }
                        tableWidth[0] = Math.max(restDoc, 4);

                        //Set width
                        table.setTotalWidth(tableWidth);
                        // With the width locked, the widths above are absolute points and the 100
                        // percent width setting no longer applies. One header row is then set so
                        // it repeats on each page.
                        table.setLockedWidth(true);

                        //header rows
                        table.setHeaderRows(1);

                        //Borders = none
                        table.getDefaultCell().setBorderWidth(0);

                        //Data rows
                        while (!cursor.isAfterLast())
                        {
                            // Each row adds exactly one cell per enabled column, so the cell count
                            // stays in step with columnNumber. The text columns turn null or empty
                            // values into a single space before adding.
                            XTFuncs.XTPDFTableAddColumnData(table, cursor.getString(cursor.getColumnIndex("clientname")));

                            if(showClientId)
                            {
                                XTFuncs.XTPDFTableAddColumnData(table, cursor.getString(cursor.getColumnIndex("clientid")));
                            }

                            if(showContactName)
                            {
                                String st = cursor.getString(cursor.getColumnIndex("contactname"));
                                if(st == null){st="";}
                                if(st.equals("")){st=" ";}
                                XTFuncs.XTPDFTableAddColumnData(table, st);
                            }

                            if(showPhone)
                            {
                                String st = cursor.getString(cursor.getColumnIndex("phone"));
                                if(st == null){st="";}
                                if(st.equals("")){st=" ";}
                                XTFuncs.XTPDFTableAddColumnData(table, st);
                            }
                            if(showEmail)
                            {
                                String st = cursor.getString(cursor.getColumnIndex("email"));
                                if(st == null){st="";}
                                if(st.equals("")){st=" ";}
                                XTFuncs.XTPDFTableAddColumnData(table, st);
                            }
                            if(showAddress)
                            {
                                String st = cursor.getString(cursor.getColumnIndex("address"));
                                if(st == null){st="";}
                                if(st.equals("")){st=" ";}
                                XTFuncs.XTPDFTableAddColumnData(table, st);
                           }
                            if(showComment)
                            {
                                String st = cursor.getString(cursor.getColumnIndex("comment"));
                                if(st == null){st="";}
                                if(st.equals("")){st=" ";}
                                XTFuncs.XTPDFTableAddColumnData(table, st);
                            }
                            // The loop ends once the cursor moves past the last row.
                            cursor.moveToNext();
                        }

                        //Add all Content
                        document.add(thisSection);
						
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
			}
        }
        catch (DocumentException de) {
            // Both exception types are rethrown unchanged, and the finally below closes the
            // document on every path.
            de.getMessage();
            throw de;
        }
        catch (IOException ioe) {
            ioe.getMessage();
            throw ioe;
        } finally {
			document.close();
		}

        return file.getAbsoluteFile().toString();
    }


	/**
	 * List query. It selects _id for the adapter and for the row ids that onContextItemSelected
	 * turns into a client key, and sorts names without regard to case. The argument goes to
	 * buildonlyFilterSQL as the search text.
	 */
	public String buildFilterSQL(String refUser)
	{
		return "SELECT clients._id, clients.clientname, clients.clientid, clients.comment, clients.active " +
		" from clients " +
		" where clients.storniert is null and clients.clientname <> \"\" " + buildonlyFilterSQL(refUser) + " order by clients.clientname COLLATE NOCASE";
	}			

	/**
	 * Returns one row whose first field is the number of matching clients; DisplayRecordCount
	 * reads field 0.
	 */
	public String buildFilterSQLCount(String userId)
	{
    	return "SELECT count(*) as anzahl from clients " +
    		   " where clients.storniert is null and clients.clientname <> \"\"" +
    		    buildonlyFilterSQL(userId);
	}
	
	/**
	 * Adds phone, email, contactname and address to the list columns, because exportToCSV writes
	 * all of them.
	 */
	public String buildFilterSQLFull(String userId)
	{
		return "SELECT _id, clientname, clientid, comment, active, phone, email, " +
		" contactname, address " +
		" from clients " +
		" where clients.storniert is null and clients.clientname <> \"\" " +
		buildonlyFilterSQL(userId) +
		" order by clients.clientname COLLATE NOCASE";
	}
	
	/**
	 * Returns " and ..." clauses to append after a WHERE. The result is empty when the search text
	 * is empty, dateRangeMode is ALL and filterState is 0. Calling it also changes the shared
	 * fromDate and tillDate, so every query build normalizes the range that DisplayRecordCount and
	 * the navigation buttons use.
	 */
	public String buildonlyFilterSQL(String searchClient)
	{
    	String filter;    	
			
        // Becomes the exclusive upper bound of the date clause once tillDate is final.
        Calendar nextDay = new GregorianCalendar();
        fromDate = XTFuncs.XTDateClearTime(fromDate);
        tillDate = XTFuncs.XTDateClearTime(tillDate);
        
    	//Daterangefilter:
		switch(dateRangeMode)
		{
			case WEEK:
                // Moves fromDate to the first day of its week by the calendar's locale rule, and
                // sets tillDate six days later. With Monday as the first day, a Wednesday gives
                // the Monday before it through the Sunday after it.
                fromDate.set(Calendar.DAY_OF_WEEK, fromDate.getFirstDayOfWeek());
                tillDate.setTime(fromDate.getTime());
                tillDate.add(Calendar.DAY_OF_WEEK, 6);
				break;
				
			case MONTH:
                // fromDate becomes day 1, and tillDate takes fromDate's month and year and then
                // that month's last day. A February in a leap year gives day 1 to day 29.
                fromDate.set(Calendar.DAY_OF_MONTH, 1);
                tillDate.set(Calendar.MONTH, fromDate.get(Calendar.MONTH));
                tillDate.set(Calendar.YEAR, fromDate.get(Calendar.YEAR));
                tillDate.set(Calendar.DAY_OF_MONTH, fromDate.getActualMaximum(Calendar.DAY_OF_MONTH));
				break;
				
			case YEAR:
                // Covers day 1 to day 365, or 366 in a leap year, of fromDate's year.
                fromDate.set(Calendar.DAY_OF_YEAR, 1);
                tillDate.set(Calendar.YEAR, fromDate.get(Calendar.YEAR));
                tillDate.set(Calendar.DAY_OF_YEAR, fromDate.getActualMaximum(Calendar.DAY_OF_YEAR));
				break;

			case DAY:
                // A single day: both ends are fromDate.
                tillDate.setTime(fromDate.getTime());
				break;
				
			// Other modes keep the stored dates as they are, apart from the time clearing above.
			default:
				break;
		}

        // A reversed range is swapped through a temporary copy of the millisecond value, so the
        // date clause below never has its lower bound after its upper bound.
        if(fromDate.after(tillDate))
        {
        	Calendar tmpDate = new GregorianCalendar();
        	tmpDate.setTimeInMillis(fromDate.getTimeInMillis());
        	
        	fromDate.setTimeInMillis(tillDate.getTimeInMillis());
        	tillDate.setTimeInMillis(tmpDate.getTimeInMillis());
        }


        //prepare EndDate
        nextDay.setTime(tillDate.getTime());
        // One day after tillDate, compared with "<", so records from any time on the last day are
        // included. A range ending on the 29th keeps everything created before midnight that
        // starts the 30th.
        nextDay.add(Calendar.DAY_OF_YEAR, 1);
        
        filter = "";
        // Single and double quotes are removed before the text is placed inside the double-quoted
        // LIKE pattern below; O'Brien searches for OBrien.
        String searchClientE = searchClient.replaceAll("'","").replaceAll("\"", "");
        
        //If Client is given
        if(!searchClientE.equals(""))
        {
        	// The text is also parsed as a number in the default locale. parse reads a leading
        	// number, so "42" and "42abc" both add "or clientid = 42". Text such as "Smith"
        	// throws, stays 0 and leaves only the name match.
        	int iSearchClient = 0;
	        try
	        {
	        	iSearchClient = NumberFormat.getNumberInstance().parse(searchClientE).intValue(); 
	        }
	        catch(ParseException pe)
	        {
	        }
        	filter = " and (clients.clientname like \"%" + searchClientE + "%\" " +
        					(iSearchClient<=0 ? "" : 
        					" or (clients.clientid = " + String.valueOf(iSearchClient) + ")") + ")";
        }

        // The date clause compares date_created against the range in epoch milliseconds.
        if(dateRangeMode != XTDateRangeMode.ALL)
        {
	        //Filter Date Range if available:
			filter = filter + " and ((clients.date_created >= " + String.valueOf(fromDate.getTimeInMillis()) +
	                ") and (clients.date_created < " + String.valueOf(nextDay.getTimeInMillis()) + "))";
        }
        
        // Any positive state other than 1 maps to active = 0, so only 1 selects active clients.
        if(filterState > 0)
        {
        	filter = filter + String.format(Locale.US, " and (clients.active = %d) ", (filterState == 1 ? 1 : 0));
        }

        return filter;
	}
	
	/**
	 * Writes the filtered clients as CSV to the xperttimer folder and returns the file path. It
	 * returns an empty string when the storage permission check fails. Write errors go to
	 * errorMessage instead of being thrown, and the path is still returned. The file is passed to
	 * XTSendReportByEmail only after a complete write and close.
	 */
	public String exportToCSV(Context context, String fileName)
	{
		if(permissionHelper.checkAndRequestPermissionStorage(this))
		{
			char separator = ';';
	    	boolean headerLine = prefs.getBoolean("csvexportheader", true);
	    	
	    	// Any non-zero stored separator selects a comma. Encoding 0 means ISO-8859-1 and
	    	// anything else UTF-8. A stored value that is not an integer makes parseInt throw
	    	// here, before the try below.
	    	boolean useCommaasSeparator = Integer.parseInt(prefs.getString("csvexportseparator", "0")) != 0;
	    	String encoding = Integer.parseInt(prefs.getString("csvexportencoding", "0")) == 0 ?"ISO-8859-1" : "UTF-8";
			boolean sendByEmail = prefs.getBoolean("csvexportsendbyemail", true); // Preferences
	    	
	    	if(useCommaasSeparator)
			{
				separator = ',';
			}
	    	
			Cursor cursor = null;
			// opencsv treats '\0' as no quote and no escape character. The writer therefore emits
			// fields exactly as given, and any quoting comes from XTFuncs.XTCSVQuoteString.
			char quotechar = '\0';
			String destination = "";
			
	    	//Generate filename
	    	if(fileName.equals(""))
	    	{
	    		fileName =   getString(R.string.filenameClients) + ".csv";
	    	}
	    	
			File path = new File(Environment.getExternalStorageDirectory(), "xperttimer");
			if (!path.exists())
			{
			    path.mkdirs();
			}
			// If the folder is not writable, nothing is written, the error names the folder, and
			// destination stays empty.
			if(path.canWrite())
			{
				CSVWriter writer =  null;
				boolean written = false;
				
				try
				{
					//Open the file and the special csv writer
					destination =  path + "/" + fileName;
					// The output stream uses the encoding chosen above, so import has to read the
					// file with the same preference.
					writer = new CSVWriter(new OutputStreamWriter(new FileOutputStream(destination), encoding), separator, quotechar, quotechar);
					
					//Write the column names as header into the first line if required to do so
					if(headerLine)
					{
						//Build Header
						String header = XTFuncs.XTCSVQuoteString(getString(R.string.colName)) + "#" + 
										XTFuncs.XTCSVQuoteString(getString(R.string.colClientId)) + "#" + 
										XTFuncs.XTCSVQuoteString(getString(R.string.colActive)) + "#" + 
										XTFuncs.XTCSVQuoteString(getString(R.string.colPhone)) + "#" + 
										XTFuncs.XTCSVQuoteString(getString(R.string.colEmail))+"#" + 
										XTFuncs.XTCSVQuoteString(getString(R.string.colContactname)) + "#" + 
										XTFuncs.XTCSVQuoteString(getString(R.string.colAddress)) + "#" + 
										XTFuncs.XTCSVQuoteString(getString(R.string.colComment));
						
						// Header and data fields are joined with "#" and split back into the array
						// that writeNext expects; data is split only at a "#" outside quotes.
						writer.writeNext(header.split("#"));
					}
					
					//Get the data
					cursor = SqlHelper.database.rawQuery(buildFilterSQLFull(searchText), new String[0]);
					
					//Write the data in the CSV file
					if (cursor != null)
					{
					    try
					    {
							cursor.moveToFirst();
								
							//Loop until all data is added
							if (cursor.getCount() > 0)
							{
								// Column order is name, clientid, the short yes/no text for
								// active, phone, email, contactname, address, comment.
								// importFromCSV reads the columns in this order. NULL text columns
								// become empty fields, and line breaks in the comment become
								// spaces so each client stays on one line.
								while (!cursor.isAfterLast())
								{
									//Build String
									String data =
											  XTFuncs.XTCSVQuoteString(cursor.getString(cursor.getColumnIndex("clientname"))) + "#" +
											  cursor.getString(cursor.getColumnIndex("clientid")) + "#" +
											  ((cursor.getInt(cursor.getColumnIndex("active")) == 1) ? getString(R.string.txtYesShort) : getString(R.string.txtNoShort)) + "#" +
											  (cursor.isNull(cursor.getColumnIndex("phone")) ? "" : XTFuncs.XTCSVQuoteString(cursor.getString(cursor.getColumnIndex("phone")))) + "#" +
											  (cursor.isNull(cursor.getColumnIndex("email")) ? "" : XTFuncs.XTCSVQuoteString(cursor.getString(cursor.getColumnIndex("email")))) + "#" +
											  (cursor.isNull(cursor.getColumnIndex("contactname")) ? "" : XTFuncs.XTCSVQuoteString(cursor.getString(cursor.getColumnIndex("contactname")))) + "#" +
											  (cursor.isNull(cursor.getColumnIndex("address")) ? "" : XTFuncs.XTCSVQuoteString(cursor.getString(cursor.getColumnIndex("address")))) + "#" +
											  (cursor.isNull(cursor.getColumnIndex("comment")) ? "" : XTFuncs.XTCSVQuoteString(cursor.getString(cursor.getColumnIndex("comment")).replaceAll("[\n\r]", " ")));
    
									// Splits only at a "#" followed by an even number of double
									// quotes up to the end, so a "#" inside a quoted value stays
									// in that field. For "A#B"#42#Y the split gives "A#B" (with
									// its quotes), 42 and Y.
									writer.writeNext(data.split("#(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)"));
									
									cursor.moveToNext();
								}
							}
						}
						finally
						{
							if (cursor != null)
							{
								cursor.close();
							}
						}
					}

					// Set only after every row has been written; a failure while closing the
					// writer below clears it again.
					written = true;
				}
				catch (Exception e)
				{
					e.getMessage();
					errorMessage = String.format(getString(R.string.txtExportFileError), destination) + "\n\n" + e.getLocalizedMessage();
				}
				finally
				{
					if(writer != null)
					{
						try
						{
					    	//Close the writer
							writer.close();
						}
						catch (Exception e)
						{
							e.getMessage();
							written = false;
							errorMessage = String.format(getString(R.string.txtExportFileError), destination) + "\n\n" + e.getLocalizedMessage();
						}
					}
				}
				
				// Email is sent only when the preference is on and both writing and closing
				// succeeded.
				if (sendByEmail && written)
		    	{
		    		XTFuncs.XTSendReportByEmail(context, getString(R.string.txtClients),destination, "", "", "text/csv");
		    	}    	
			}
			else
			{
				errorMessage = getString(R.string.errNoWriteAccessTo) + " " + path;
			}
	    	
	    	return destination;		
		}
		
		return "";
	}

	/**
	 * The export runs in CsvExportTask only after both the permission check and the external
	 * storage check pass; otherwise this method does nothing.
	 */
	public void exportToCSVwithprogress()
	{
		if(permissionHelper.checkAndRequestPermissionStorage(this))
		{
			if (XTFuncs.isExternalStorageAvailMessage(this))
			{
	    		CsvExportTask exportTask = new CsvExportTask(this, this, (byte) 0);
	   		 	exportTask.execute();
			}
		}
	}

	/**
	 * The chosen file name goes to CsvImportTask under the same two checks as the export.
	 */
	public void importFromCSVwithprogress(String fileName)
	{
		if(permissionHelper.checkAndRequestPermissionStorage(this))
		{
			if (XTFuncs.isExternalStorageAvailMessage(this))
			{
	    		CsvImportTask importTask = new CsvImportTask(this, this, (byte) 0);
	   		 	importTask.execute(fileName);				
			}
		}
	}	

	/**
	 * Reads rows in exportToCSV's column order and inserts or updates each by clientid. If a
	 * client with that id exists it is updated, otherwise a new client with a fresh client_nr is
	 * inserted. Separator and encoding come from the export preferences, but skipping a header has
	 * its own preference. Errors go to errorMessage, and fileName is returned in every case.
	 */
	public String importFromCSV(Context context, String fileName)
	{	
		char separator = ';';
    	boolean useCommaasSeparator = Integer.parseInt(prefs.getString("csvexportseparator", "0")) != 0;
    	String encoding = Integer.parseInt(prefs.getString("csvexportencoding", "0")) == 0 ?"ISO-8859-1" : "UTF-8";
    	boolean headerLine = prefs.getBoolean("csvimportheader", true); // Preferences    
    	CSVReader reader = null;
    	
		if(useCommaasSeparator)
		{
			separator = ',';
		}
    	
		String destination = "";
		ContentValues clientContent = new ContentValues();
		String[] nextLine;
		String clientName;
		String clientNr = "";
		int clientId;
		int intClientId = 0;
		
		try
		{
			//Open the file and the special csv reader
			destination =  fileName;
			// The reader keeps opencsv's default double-quote character, so the quotes that export
			// adds around text fields are removed on reading.
			reader = new CSVReader(new InputStreamReader(new FileInputStream(destination), encoding), separator);
			
			//Skip header line
			if(headerLine)
			{
				reader.readNext();
			}
			
			while ((nextLine = reader.readNext()) != null)
			{
				// The same ContentValues object is reused for every row. Clearing it keeps
				// optional columns from an earlier row out of a shorter later row.
				clientContent.clear();
				// storniert is written as NULL, which every list query requires, so imported rows
				// show up in the list.
				clientContent.putNull("storniert");
				clientContent.put("lastchange", XTFuncs.XTUTCNowInMillis());
				clientName = nextLine[0];
				clientContent.put("clientname", clientName);

				//Get clientid or create a new one
				intClientId = 0;
				// The default-locale format decides grouping: "1.234" reads as 1234 with a German
				// locale and as 1 with a US one. A second column that does not start with a
				// number, an empty one included, sets errorMessage and ends the import. Rows read
				// before it stay written.
				if(nextLine.length > 1)
				{
					try
					{
						intClientId = DecimalFormat.getInstance().parse(nextLine[1]).intValue();
					}
					catch(ParseException ioe)
					{
						ioe.getMessage();
						errorMessage = ioe.getLocalizedMessage() + "\n\n" + getString(R.string.txtErrorClientIdHasToBeInteger);
						break;
					}
				}
							
				// A missing or zero id takes max(clientid)+1. Each row is written before the next
				// is read, so consecutive rows without an id get consecutive numbers, such as 17
				// and then 18.
				if(intClientId == 0)
				{
					intClientId = SqlHelper.OpenSqlGetFieldValue("select max(clientid)+1 as clientid from clients", 0);
				}

				clientId = intClientId;
				clientContent.put("clientid", clientId);
				
				//Active
				int activeCol = 2;
				// Only the short "no" text, matched without regard to case, gives 0. Any other
				// value, an empty field included, gives 1.
				if(nextLine.length > activeCol)
				{
					clientContent.put("active", nextLine[2].equalsIgnoreCase(getString(R.string.txtNoShort)) ? 0 : 1);
					activeCol = activeCol +1;
				}

				//Client Phone
				if(nextLine.length > activeCol)
				{
					// activeCol moves on only when a column exists, so each field keeps its fixed
					// position: a row with 4 columns fills active and phone and nothing after.
					clientContent.put("phone", nextLine[activeCol]);
					activeCol = activeCol +1;
				}

				//Client Email
				if(nextLine.length > activeCol)
				{
					clientContent.put("email", nextLine[activeCol]);
					activeCol = activeCol +1;
				}

				//Client ContactName
				if(nextLine.length > activeCol)
				{
					clientContent.put("contactname", nextLine[activeCol]);
					activeCol = activeCol +1;
				}

				//Client Address
				if(nextLine.length > activeCol)
				{
					clientContent.put("address", nextLine[activeCol]);
					activeCol = activeCol +1;
				}

				//Client Comment
				if(nextLine.length > activeCol)
				{
					clientContent.put("comment", nextLine[activeCol]);
				}
				
				// The lookup returns an empty string when no client has this clientid, which
				// selects the insert branch.
				clientNr = SqlHelper.OpenSqlGetFieldValue(
						String.format(Locale.US, "select client_nr from clients where clientid = %d", clientId), "");

				//No client with this client id yet --> insert, else update
				if(clientNr.equals(""))
				{
					//Generate new client data
					clientContent.put("client_nr", XTFuncs.GUIDString());
					// Only new clients get a creation time. An updated client keeps its stored
					// date_created, so the date filter still places it in its original period.
					clientContent.put("creator_nr", XTFuncs.emptyGuid);
					clientContent.put("date_created", Calendar.getInstance().getTimeInMillis());
					
					//Insert new client
					long result = SqlHelper.database.insert("clients", null, clientContent);
					// SQLiteDatabase.insert returns -1 on failure. The import then records an
					// error and goes on with the next row.
					if(result == -1)
					{
						errorMessage = String.format(getString(R.string.txtErrorAddingObject), getString(R.string.txtClients));
					}
				}
				else
				{
					clientContent.put("client_nr", clientNr);
					
					// The update is keyed by the client_nr found for this clientid.
					int result = SqlHelper.database.update("clients", clientContent, "client_nr = ?",
							new String[] { clientNr });

					if(result == -1)
					{
						errorMessage = String.format(getString(R.string.txtErrorEditingObject), getString(R.string.txtClients));
					}
				}
			}

		}
		catch (Exception e)
		{
			// Any other failure, such as a missing file or a wrong encoding name, ends the loop
			// with the exception text in errorMessage.
			e.getMessage();
			errorMessage = e.getLocalizedMessage();
		}
		finally
		{
			if(reader != null)
			{
				try
				{
			    	//Close the reader
					reader.close();
				}
				catch (Exception e)
				{
					e.getMessage();
					errorMessage =  e.getLocalizedMessage();
				}
			}
		}
		
    	return fileName;
	}
	
	/**
	 * Checks external storage before the permission, the reverse of the CSV methods. The progress
	 * dialog is indeterminate and is kept in the static field while HtmlExportThread runs.
	 */
	public void exportHTMLwithprogress()
	{
		if(!XTFuncs.isExternalStorageAvailMessage(this))
		{
			return;
		}

		if(permissionHelper.checkAndRequestPermissionStorage(this))
		{
			progressDialog = ProgressDialog.show(this, getString(R.string.txtPleaseWait), getString(R.string.txtGeneratingHTML), true);
			
			//Start the export thread
			new HtmlExportThread(this).start();
		}
	}	
	
	/**
	 * The shared static date range is passed to PdfExporter along with ClientListPdfExporter,
	 * which is built on this activity.
	 */
	public void exportPDFwithprogress()
	{
		if(permissionHelper.checkAndRequestPermissionStorage(this))
		{
			PdfExporter pdfExporter = new PdfExporter(this, new ClientListPdfExporter(this), "", "", fromDate, tillDate, false);
			
			pdfExporter.exportPDFwithprogress();
		}
	}
	
	/**
	 * Order matters here. DisplayRecordCount runs first, and its count query normalizes fromDate
	 * and tillDate before the list query reuses them. The old cursor is only taken out of
	 * management here, because changeCursor closes it when the new one is swapped in.
	 */
	public void refreshDataset()
	{
		DisplayRecordCount();

		if(cursor != null)
		{
			stopManagingCursor(cursor);
		}

		cursor = SqlHelper.database.rawQuery(buildFilterSQL(searchText), new String[0]);
		startManagingCursor(cursor);
		adapter.changeCursor(cursor);
	}
	
	/**
	 * setIntent makes later getIntent calls, such as the one in getParentActivityIntent, see the
	 * new intent; loadList then rebuilds the list from it.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		setIntent(intent);
		loadList(intent);
	}
	
	/**
	 * PDF export shows for trial builds or when reporting and PDF reporting are both on. HTML
	 * export shows for trial builds, when PDF reporting is off, or through a preference that
	 * defaults to on. New and import need the client-add right; CSV export needs the export right.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.clientlist_menu, menu);
    	
    	//Show menu items depending on app flags and user rights
		menu.findItem(R.id.opt_clients_export_pdf).setVisible(MyApplication.isTrialBuild || (MyApplication.isReportingEnabled && MyApplication.isPdfReportingEnabled));
		menu.findItem(R.id.opt_clients_export_html).setVisible(MyApplication.isTrialBuild || !MyApplication.isPdfReportingEnabled || prefs.getBoolean("htmlexportshowalways", true));
		menu.findItem(R.id.opt_clientlist_new).setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightClientAdd));
		menu.findItem(R.id.opt_clients_export_csv).setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightExportData));
		menu.findItem(R.id.opt_clients_import_csv).setVisible(XTFuncs.XTCheckUserright(XTFuncs.rightClientAdd));		
		
		// setSearchableInfo ties the search view to this activity's searchable configuration. A
		// search intent it sends comes back through onNewIntent into loadList.
		final SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
		if (searchManager != null)
		{
			searchView = (SearchView) menu.findItem(R.id.opt_clientlist_find).getActionView();
			searchView.setQueryHint(getString(R.string.txtClientname));
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			searchView.setOnQueryTextListener(new SearchQueryListener(this));
		}
		
		//Suchfeld sofort anzeigen?
		if(prefs.getBoolean(prefPrefix + "opensearchfield", false))
		{
			menu.findItem(R.id.opt_clientlist_find).expandActionView();
		}		
		
		return true;
	}
	
	@Override
	public Intent getParentActivityIntent()
	{
		Intent prevIntent;
	
		Intent inIntent = getIntent();
		
		String call_Class = inIntent.getStringExtra("ParentClassName");
		
		try
		{
			// ParentClassName is a class name relative to de.pelralia.xtdroid. If the extra is
			// missing, "null" is appended, the lookup fails and no parent intent is returned.
			prevIntent = new Intent(this, Class.forName("de.pelralia.xtdroid." + call_Class));
		} 
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
			prevIntent = null;
		}
		
		return prevIntent;
	}	

	/**
	 * Home finishes this activity instead of building an Up intent. Each state item sets
	 * filterState and reloads the list and header. The import dialog 900 opens only once the
	 * storage permission check passes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;

			case R.id.opt_clients_state_all:
				filterState = 0;
				item.setChecked(!item.isChecked());
		    	refreshDataset();
				return true;
				
			case R.id.opt_clients_state_active:
				filterState = 1;
				item.setChecked(!item.isChecked());
		    	refreshDataset();
				return true;
				
			case R.id.opt_clients_state_inactive:
				filterState = 2;
				item.setChecked(!item.isChecked());
		    	refreshDataset();
				return true;

			case R.id.opt_clients_import_csv:
				if(permissionHelper.checkAndRequestPermissionStorage(this))
				{
					showDialog(900);
				}				
				return true;
				
			case R.id.opt_clients_export_csv:
				exportToCSVwithprogress();
				return true;
				
			case R.id.opt_clients_export_pdf:
				exportPDFwithprogress();
				return true;
				
			case R.id.opt_clients_export_html:
				exportHTMLwithprogress();
	    		return true;
				
			case R.id.opt_clientlist_new:
				XTFuncs.XTShowFormClientEdit(listView, "");
				return true;
				
			case R.id.opt_clients_preferences:
				this.startActivityForResult(new Intent(this, PreferencesEditClientList.class), 6); 
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Item ids 1 to 10 are handled by number in onContextItemSelected. Edit, delete, phone and
	 * new-project items depend on user rights; the client's projects and the report submenu always
	 * appear.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		if(XTFuncs.XTCheckUserright(XTFuncs.rightClientsEdit))
		{
			menu.add(0, 3, 1, getString(R.string.menuEdit));
		}
		if(XTFuncs.XTCheckUserright(XTFuncs.rightSyncAll))
		{
			menu.add(0, 1, 1, getString(R.string.menuDelete));
		}
		if(XTFuncs.XTCheckUserright(XTFuncs.rightClientsEdit))
		{
			menu.add(0, 10, 1, getString(R.string.menuContactPhone));
		}
		if(XTFuncs.XTCheckUserright(XTFuncs.rightProjectAdd))
		{
			menu.add(0, 2, 1, getString(R.string.menuProjectNew));
		}
		menu.add(0, 4, 1, getString(R.string.menuProjectsOfClient));

		//Reports
		SubMenu reportMenu = menu.addSubMenu(0, 6, 1, getString(R.string.menuReports));
		reportMenu.add(0, 5, 1, getString(R.string.menuTimestamps));
		reportMenu.add(0, 7, 1, getString(R.string.menuWeek));
		reportMenu.add(0, 8, 1, getString(R.string.menuMonth));
		reportMenu.add(0, 9, 1, getString(R.string.menuYear));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// When getMenuInfo returns null, clientNr keeps the key from the previous selection.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if(menuInfo != null)
		{
			clientNr = XTFuncs.XTGetClientNrFromId(menuInfo.id);
		}

		switch (item.getItemId())
		{
			case 1:
				// Without the usedeletecode preference a plain yes/no dialog confirms the delete.
				// With it the user must type a random code from 1 to 9999 (Math.random() times
				// 9999 plus 1, truncated), shown padded to four digits, so 42 appears as 0042.
				if(!prefs.getBoolean("usedeletecode", false))
				{
					AlertDialog alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.setTitle(String.format(getString(R.string.txtObjectDelete), getString(R.string.txtClient)));
					alertDialog.setMessage(getString(R.string.txtAreYouSure));
					alertDialog.setIcon(R.drawable.ic_warning);
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.txtYes), new DeleteConfirmListener(this));
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.txtNo), new DeleteCancelListener(this));
					alertDialog.show();
				}
				else
				{
					//Ask for a random code before deleting
					int deleteCode = (int) (Math.random() * 9999.0 + 1.0);
					View codeView = LayoutInflater.from(this).inflate(R.layout.dialog_number_decimal_entry, null);
					AlertDialog alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.setTitle(String.format(getString(R.string.txtObjectDelete), getString(R.string.txtClient)));
					alertDialog.setMessage(String.format(getString(R.string.txtEnterDeleteCode), new DecimalFormat("0000").format(deleteCode)));
					alertDialog.setView(codeView);
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.txtOk), new DeleteCodeConfirmListener(this, codeView, deleteCode));
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.txtCancel), new DeleteCancelListener(this));
					alertDialog.show();
				}
				break;

			case 2:
				XTFuncs.XTShowFormProjectAdd(listView, clientNr, "", "");
				break;

			case 3:
				XTFuncs.XTShowFormClientEdit(listView, clientNr);
				break;

			case 4:
				XTFuncs.XTShowFormProjectList(listView, clientNr, "");
				break;

			case 5:
				// The same calendar object is passed as both start and end, with WEEK as the mode.
				GregorianCalendar calendar = new GregorianCalendar();
				XTFuncs.XTShowFormReportTimestamps(listView, "", clientNr, "", calendar, calendar, XTDateRangeMode.WEEK, "");
				break;

			case 7:
				XTFuncs.XTShowFormReportWeek(listView, "", clientNr, 0, 0);
				break;

			case 8:
				XTFuncs.XTShowFormReportMonth(listView, "", clientNr, 0, 0);
				break;

			case 9:
				XTFuncs.XTShowFormReportYear(listView, "", clientNr, 0);
				break;

			case 10:
				// The phone number is read by client_nr. The tel: view intent starts only when
				// some activity can handle it; otherwise a toast is shown.
				String phone = SqlHelper.OpenSqlGetFieldValue("select phone from clients where client_nr = '" + clientNr + "'", "");
				try
				{
					Intent callIntent = new Intent(Intent.ACTION_VIEW);
					callIntent.setData(Uri.parse("tel:" + phone));
					if(callIntent.resolveActivity(getPackageManager()) != null)
					{
						startActivity(callIntent);
					}
					else
					{
						Toast.makeText(this, R.string.implicit_intent_error, Toast.LENGTH_LONG).show();
					}
				}
				catch (ActivityNotFoundException e)
				{
					new StringBuilder("Call failed: ").append(e.getMessage());
				}
				break;

			default:
				break;
		}

		return true;
	}

	// Cases are the ordinals of the date range mode
	public void onClickNext(View v)
	{
		// Both ends move by the same step, and refreshDataset then snaps them back to the mode's
		// period through buildonlyFilterSQL. Calendar.add clamps the day, so day 31 plus one month
		// lands on the last day of a shorter month. Ordinals not listed leave the range unchanged.
		switch(dateRangeMode.ordinal())
		{
			case 1:
				fromDate.add(Calendar.DAY_OF_YEAR, 1);
				tillDate.add(Calendar.DAY_OF_YEAR, 1);
				break;
				
			case 2:
				fromDate.add(Calendar.WEEK_OF_YEAR, 1);
				tillDate.add(Calendar.WEEK_OF_YEAR, 1);
				break;
				
			case 3:
			case 5:
				fromDate.add(Calendar.MONTH, 1);
				tillDate.add(Calendar.MONTH, 1);
				break;
				
			case 4:
				fromDate.add(Calendar.YEAR, 1);
				tillDate.add(Calendar.YEAR, 1);
				break;

			default:
				break;
		}
		
		XTFuncs.XTVibrateOnClick();
    	refreshDataset();
	}


	// Cases are the ordinals of the date range mode
	public void onClickPrev(View v)
	{
		// Mirrors onClickNext with negative steps and refreshes in the same way.
		switch(dateRangeMode.ordinal())
		{
			case 1:
				fromDate.add(Calendar.DAY_OF_YEAR, -1);
				tillDate.add(Calendar.DAY_OF_YEAR, -1);
				break;
				
			case 2:
				fromDate.add(Calendar.WEEK_OF_YEAR, -1);
				tillDate.add(Calendar.WEEK_OF_YEAR, -1);
				break;
				
			case 3:
			case 5:
				fromDate.add(Calendar.MONTH, -1);
				tillDate.add(Calendar.MONTH, -1);
				break;
				
			case 4:
				fromDate.add(Calendar.YEAR, -1);
				tillDate.add(Calendar.YEAR, -1);
				break;

			default:
				//No date change
				break;
		}
		
		XTFuncs.XTVibrateOnClick();
    	refreshDataset();
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Setting first_run also makes onResume finish this form if it is resumed before the
			// flag is cleared.
			MyApplication.first_run = true;
			finish();
			return true;
		}
		return super.onKeyLongPress(keyCode, event);
	}

	/**
	 * onCreate has already run by now, so the adapter exists for refreshDataset. valueOf throws if
	 * the saved mode name is not a constant of the enum.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
	  fromDate.setTimeInMillis(state.getLong(prefPrefix + "fromdate"));
	  tillDate.setTimeInMillis(state.getLong(prefPrefix + "tilldate"));
	  dateRangeMode = XTDateRangeMode.valueOf(state.getString(prefPrefix + "daterangemode"));
	  filterState = state.getInt(prefPrefix + "filterstate");
	  searchText = state.getString(prefPrefix + "searchtext");
	  super.onRestoreInstanceState(state);
	  refreshDataset();
	}

	/**
	 * Writes the same prefixed keys that onRestoreInstanceState reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle state)
	{
		//save variables
		state.putLong(prefPrefix + "fromdate", fromDate.getTimeInMillis());
		state.putLong(prefPrefix + "tilldate", tillDate.getTimeInMillis());
		state.putString(prefPrefix + "daterangemode", dateRangeMode.toString());
		state.putInt(prefPrefix + "filterstate", filterState);
		state.putString(prefPrefix + "searchtext", searchText);

		super.onSaveInstanceState(state);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		XTFuncs.setActivityOrientationSubforms(this);
		// finish() does not return early, so DisplayRecordCount below still runs on this pass.
		if(MyApplication.first_run)
		{
			finish();
		}
		
		DisplayRecordCount();
	}
	
	/**
	 * filterState is saved to preferences so loadList can restore it on the next start; apply
	 * writes asynchronously.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		//Save last state
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt(prefPrefix + "filterstate", filterState);
		ed.apply();
	}	
	
	/**
	 * Checks the state item that matches filterState each time the menu is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		switch(filterState)
		{
			case 0:
				menu.findItem(R.id.opt_clients_state_all).setChecked(true);
				break;
			
			case 1:
				menu.findItem(R.id.opt_clients_state_active).setChecked(true);
				break;

			case 2:
				menu.findItem(R.id.opt_clients_state_inactive).setChecked(true);
				break;

			default:
				return true;
		}

		return true;
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		XTFuncs.ShowIconsInMenu(featureId, menu);
		return super.onMenuOpened(featureId, menu);
	}	
	
	/**
	 * State 0 shows all clients; DisplayRecordCount then hides the clear icon and shows the pick
	 * icon.
	 */
	public void onClickFilterClear(View v)
	{
		filterState = 0;
		refreshDataset();
	}

	/**
	 * Opens the state filter dialog, id 1 in onCreateDialog.
	 */
	public void onClickFilterPick(View v)
	{
		XTFuncs.XTVibrateOnClick();
    	showDialog(1);
	}
	
	
	/**
	 * Ids: 0 is the date range choice, 1 the state filter, 3 and 4 the date pickers, and 900 the
	 * CSV file selector; unknown ids give null. Managed dialogs are created on the first
	 * showDialog for an id and then reused. The preselected entries therefore reflect
	 * dateRangeMode and filterState as they were at that first showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		FormDialogFileSelector fds = null;
		
		switch (id)
		{
			case 0:
				return new AlertDialog.Builder(this)
						.setTitle(getString(R.string.menuDaterangeCreated))
						.setSingleChoiceItems(R.array.select_dialog_daterange, dateRangeMode.ordinal(), new DateRangeChoiceListener(this))
						.setOnCancelListener(new DateRangeCancelListener(this))
						.create();
				
			case 1:
				return new AlertDialog.Builder(this)
									  .setTitle(getString(R.string.txtFilter))
									  .setSingleChoiceItems(R.array.select_dialog_filter_clientstates, filterState, new FilterChoiceListener(this))
									  .setOnCancelListener(new DateRangeCancelListener(this))
									  .create();

			case 3:
            	return new DatePickerDialog(this, fromDateListener,
                                            pickYear, pickMonth, pickDay);

			case 4:
            	return new DatePickerDialog(this, tillDateListener,
                                            pickYear, pickMonth, pickDay);			
            	
			case 900:
				fds = new FormDialogFileSelector(this);
				// The selector lists only .csv files, and ImportFileDismissListener gets this
				// selector instance.
				fds.fileExtensions = "csv";
				fds.headerTitle = getString(R.string.txtSelectImportFile);
				
				//Reaction to ImportFile Selection:
				fds.setOnDismissListener(new ImportFileDismissListener(this, fds));
				return fds;
		}
		
		return null;
	}
	
    // the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener fromDateListener =
            new FromDateListener(this);

    // the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener tillDateListener =
            new TillDateListener(this);

}
