/*
 * Shows the locally stored JPEG photos listed in the pdfreports table as a swipeable gallery and
 * lets the user delete the selected photo. The PhotoAdapter constructor runs the query and fills
 * the activity-wide items map, keyed by a running index turned into a string, so gallery positions
 * match map keys. Selecting an item copies its position, file path and report number into activity
 * fields. The delete dialog reads those fields, removes the database row and the file, then builds
 * a fresh adapter. displaystatus turns the selection into the delete button's state and the photo
 * count shown in the header.
 */
package de.pelralia.xtdroid.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroid.database.SqlHelper;
import de.pelralia.xtdroid.preferences.PreferencesEditPhotoUpload;
import de.pelralia.xtdroid.utils.PdfReport;
import de.pelralia.xtdroid.utils.RestClient;
import de.pelralia.xtdroid.utils.XTFuncs;
import de.pelralia.xtdroidtrial.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Locale;

/**
 * Form displays a gallery for the created pictures for quick access.
 *
 */

public class FormGallery extends Activity
{
	TextView statusLabel;
	Gallery galleryView;
	Button deleteButton;

	/**
	 * Holds the report number of the current selection; an empty string means nothing is selected,
	 * which displaystatus uses to disable the delete button.
	 */
	String reportNr = "";
	String filePath = "";

	int selectedPosition = Gallery.INVALID_POSITION;

	/**
	 * Replaced by each PhotoAdapter constructor; its keys are "0", "1", ... following
	 * date_created, newest first.
	 */
	private HashMap<String, PdfReport> items = null;
	PhotoAdapter adapter = null;

	public class PhotoAdapter extends BaseAdapter
	{
		private Context context;
		
		PhotoAdapter(Context c)
		{
			context = c;

			// Creating an adapter resets the map that the selection and delete listeners read, so
			// the listeners always see the latest query.
			items = new HashMap<String, PdfReport>();

			// fetch all stored photos
			Cursor lc = SqlHelper.database.rawQuery("select pdfreport_nr,filename,client_nr,project_nr,date_created from pdfreports where filename like '%.jpg' order by date_created desc", new String[0]);
      
			if (lc != null)
			{
				// index only grows for files that exist, so the keys stay gap-free. For example,
				// rows A (file missing), B and C become "0"=B and "1"=C, which keeps getCount
				// equal to the number of usable keys.
				int index = 0;
	        
				for (lc.moveToFirst(); !lc.isAfterLast(); lc.moveToNext())
				{
					PdfReport s = new PdfReport();
					s.reportNr = lc.getString(0);
					s.fileName = lc.getString(1);
					// The on-disk name comes from the compressed report number plus the extension
					// of the stored filename, not from the filename itself.
					s.filePath = XTFuncs.getXTSyncUploadDir(true) + File.separator + RestClient.CompressGUID(lc.getString(0)) + "." + XTFuncs.getFileExtension(lc.getString(1));
					s.clientNr = lc.getString(2);
					s.projectNr = lc.getString(3);
					s.dateCreated.setTimeInMillis(lc.getLong(4));

					//only display photos, which are available offline
					if(new File(s.filePath).exists())
					{
						items.put(String.valueOf(index), s);
						index++;
					}
				}

				lc.close();
			}
		}

		private Bitmap loadBitmap(String path)
		{
			Bitmap result = null;
			int iMaxImageSize = 600;
			
			try
			{
				URL aURL = new URL("file://" + path);
				URLConnection conn = aURL.openConnection();
				
				if(conn != null)
				{
					conn.connect();
					InputStream is = conn.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);

					try
					{
						result = BitmapFactory.decodeStream(bis);

						result = XTFuncs.shrinkBitmap(result, iMaxImageSize, 0);
					}
					finally
					{
						bis.close();
						is.close();
					}
				}				
			}
			catch (Exception e)
			{
				// keep whatever could be loaded
				Log.w("FormGallery", "Could not load image " + path, e);
			}
			
			return result;
		}
		
		public int getCount()
		{
			return items.size();
		}

		/**
		 * Returns the position, not the PdfReport; callers look the record up in items themselves.
		 */
		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Builds a new ImageView and decodes the file again on every call, ignoring convertView.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ImageView v = null;
			v = new ImageView(context); 
	          
			// Get the data item for this position
			PdfReport pdf = items.get(String.valueOf(position));
		    
			// An entry whose reportNr was cleared by a deletion is shown without an image.
			if (pdf != null && !pdf.reportNr.equals(""))
			{
				try
				{
					v.setImageBitmap(loadBitmap(pdf.filePath));
				}
				catch (Exception e) {}
			}
			else
			{
				v.setImageBitmap(null);
			}

			v.setScaleType(ImageView.ScaleType.FIT_END);

			return v;
		}
	}

	public void onClickCancel(View v)
	{
		finish();
	}

	/**
	 * Writes "no photos" to the label only when no selection exists and otherwise leaves the label
	 * alone. With 3 items the header becomes the title plus " (3)"; with 0 items it is the bare
	 * title.
	 */
	public void displaystatus()
	{
		if (deleteButton != null)
			deleteButton.setEnabled(!reportNr.equals(""));

		if (statusLabel != null && reportNr.equals(""))
			statusLabel.setText(getString(R.string.txtNoPhotosFound));

		//set header text with the number of photos
		((TextView)findViewById(R.id.lbHeader)).setText(getString(R.string.titleGallery) + (items.size() == 0 ? "" : String.format(Locale.getDefault(), " (%d)", items.size())));
		//Also set as appTitle
		setTitle(((TextView)findViewById(R.id.lbHeader)).getText());
	}
	
	/**
	 * Assigns statusLabel and deleteButton before attaching the gallery listener, because the
	 * listener and displaystatus write to both.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gallery);

		MyApplication.manageActionbar(this);
		
		statusLabel = (TextView) findViewById(R.id.lbSelection);
		statusLabel.setText(getString(R.string.txtNoPhotosFound));

		deleteButton = (Button) findViewById(R.id.btnDelete);
		deleteButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View v)
			{
				//ask user...
				AlertDialog alert = new AlertDialog.Builder(v.getContext()).create();
				alert.setTitle(String.format(getString(R.string.txtObjectDelete), getString(R.string.txtImage)));
				alert.setMessage(getString(R.string.txtAreYouSure));
				alert.setIcon(R.drawable.ic_warning);
				alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.txtYes), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// delete report from database
						SqlHelper.database.execSQL(new StringBuilder("delete from pdfreports where pdfreport_nr = \"").append(reportNr).append("\"").toString());
				        
						// now delete file from disk
						File f = new File(filePath);
						if (f.exists())
							f.delete();

						// clear pdf-entry
						PdfReport p = items.get(String.valueOf(selectedPosition));
						if (p != null)
							p.reportNr = "";

						selectedPosition = Gallery.INVALID_POSITION;
						filePath = "";
						reportNr = "";
						
						//refresh adapter
						adapter = new PhotoAdapter(galleryView.getContext());
						galleryView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						
						//refresh buttons
						displaystatus();
						//close alert dialog
						dialog.dismiss();
					}
				});
				alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.txtNo), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {}
				});
				alert.show();
			}
		});

		galleryView = (Gallery) findViewById(R.id.myGallery);
		adapter = new PhotoAdapter(this);
		galleryView.setAdapter(adapter);
		
		galleryView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			// Uses the gallery position as the string key into items; if no entry matches, the
			// selection stays unchanged.
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
			{
				PdfReport pdf = items.get(String.valueOf(position));

				if (pdf != null)
				{
					String sInfo = XTFuncs.XTGetWeekDayShort(pdf.dateCreated) + " " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(pdf.dateCreated.getTimeInMillis());
			    
					selectedPosition = position;
					filePath = pdf.filePath;
					reportNr = pdf.reportNr;
					statusLabel.setText(Html.fromHtml(XTFuncs.XTGetFullprojectnameHTML(pdf.projectNr, true, true, true, SqlHelper.database) + "<br>" + sInfo));
					
					displaystatus();
				}
			}

			// Clears all selection state so that displaystatus disables deletion; the label shows
			// "-".
			public void onNothingSelected(AdapterView<?> parent)
			{
				statusLabel.setText("-");

				selectedPosition = Gallery.INVALID_POSITION;
				filePath = "";
				reportNr = "";

				displaystatus();
			}
		});

		displaystatus();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		//Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.gallery_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.opt_gallery_preferences:
				Intent preferences = new Intent(FormGallery.this, PreferencesEditPhotoUpload.class);
				startActivity(preferences);
				return true;

			case android.R.id.home://activities home button in actionbar
			  finish();
			  return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Calls displaystatus on every return to the activity, so the header count and button
		// state are refreshed.
		XTFuncs.setActivityOrientationSubforms(this);

		displaystatus();
	}
}
