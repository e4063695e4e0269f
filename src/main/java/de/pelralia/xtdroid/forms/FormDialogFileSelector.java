/*
 * Lets the user walk folders under external storage and pick one file whose extension is in a
 * comma-separated list. onCreate binds the views and listeners and sets the root and start folder;
 * onStart clears the previous choice and calls listDirectory, which refills the entries list and
 * installs a fresh adapter over it. Tapping a folder row lists that folder, the up button lists
 * the parent, and tapping a file row stores its location and dismisses. The adapter's getView and
 * the row click listener both read the same entries list and decode its "name;time" form the same
 * way.
 */
package de.pelralia.xtdroid.forms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import de.pelralia.xtdroid.MyApplication;
import de.pelralia.xtdroidtrial.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Objects;

/**
 * Dialog that browses external storage below a fixed root and hands the chosen file back in
 * selectedFile and selectedPath. Callers read these after the dialog closes. selectedPath is ""
 * if the dialog is cancelled before a file is picked in this showing.
 */
@SuppressWarnings({"StaticFieldLeak", "CanBeFinal"})
@SuppressLint("SetTextI18n")
public class FormDialogFileSelector extends Dialog {
    private TextView currentFolderText;
    private Button upButton;
    private ListView fileList;

    // Lower limit for the up button; onCreate sets it to the external storage directory.
    File rootDir;
    // Folder now shown. It starts at the xperttimer subfolder of rootDir, and because onStart
    // lists currentDir, a later showing opens where the user last was.
    public File currentDir;
    public File selectedFile;
    // Each entry is either a folder's full path or a matching file's bare name followed by ';' and
    // its formatted modification time; an entry's index is its row position in the list.
    private List<String> entries = new ArrayList<>();
    public String selectedPath = "";
    public String headerTitle = "";
    // Extensions are compared ignoring case but not trimmed, so "CSV,TXT" accepts a.csv and b.Txt
    // while "CSV, TXT" would need " TXT" to match.
    String fileExtensions = "CSV";

    @SuppressWarnings("unused")
    public FormDialogFileSelector() { super(FormMain.appInstance.getApplicationContext()); }

    public FormDialogFileSelector(Activity activity) { super(activity); }

    void listDirectory(File directory) {
        ((TextView)this.findViewById(R.id.lbHeader)).setText((headerTitle.equals("")) ? getContext().getString(R.string.txtSelect) + " " + fileExtensions.toUpperCase() : headerTitle);
        this.setTitle(((TextView)this.findViewById(R.id.lbHeader)).getText());

        // Up is off only when directory equals rootDir by path: from root/xperttimer, up lists
        // root and then disables itself.
        this.upButton.setEnabled(!directory.equals(this.rootDir));
        this.currentDir = directory;
        this.currentFolderText.setText(directory.getAbsolutePath());

        String[]fileExt = fileExtensions.split(",");
        File[]files = directory.listFiles();
        // listFiles gives null for a missing or unreadable folder; the empty array turns that into
        // an empty list instead of a crash.
        if (files == null) files = new File[0];

        entries.clear();
        for (File file : files) {
            if (file.isDirectory())
                entries.add(file.getPath());
            else {
                String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
                // One entry is added per matching element of fileExt, so an extension listed twice
                // gives the same file two rows.
                for(int ix=0; ix<fileExt.length; ix++) {
                    if (extension.equalsIgnoreCase(fileExt[ix])) {
                        Calendar modifiedCal = new GregorianCalendar();
                        modifiedCal.setTimeInMillis(file.lastModified());
                        entries.add(file.getName() + ";" + DateFormat.getDateTimeInstance().format(modifiedCal.getTime()));
                    }
                }
            }
        }

        // Folder entries are full paths starting with '/', which sorts before digits and letters,
        // so folders come ahead of files whose names start with those.
        Collections.sort(entries, String.CASE_INSENSITIVE_ORDER);

        ArrayAdapter<String> directoryList =
                new ArrayAdapter<String>(this.getContext(),
                        android.R.layout.simple_list_item_2, this.entries) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // A folder entry contains no ';', so it yields one column and fileTime
                        // stays empty.
                        String[] cols = entries.get(position).split(";");
                        String fileName = cols[0].trim();
                        String fileTime = (cols.length>1) ? cols[1].trim() : "";
                        File file = new File(fileName);

                        TwoLineListItem row;
                        // Rows are recycled by the ListView; a new one is inflated only when there
                        // is none to reuse.
                        if (convertView == null) {
                            final View inflated =
                                    Objects.requireNonNull((LayoutInflater) MyApplication.getInstance().
                                            getApplicationContext().getSystemService(Context.
                                            LAYOUT_INFLATER_SERVICE)).
                                            inflate(android.R.layout.simple_list_item_2, parent, false);
                            row = (TwoLineListItem) inflated;
                        } else row = (TwoLineListItem) convertView;

                        TextView txt1 = row.getText1();
                        TextView txt2 = row.getText2();

                        // Both branches set colour and visibility, because a recycled row may
                        // still carry the other kind's look, such as a hidden second line.
                        if (file.isDirectory()) {
                            txt1.setTextColor(Color.BLUE);
                            // Only the last path part is shown, in brackets: "/x/data" becomes
                            // "[data]".
                            txt1.setText("[" + file.getName() + "]");
                            txt2.setVisibility(View.GONE);
                        } else {
                            txt1.setText(file.getName());
                            txt1.setTextColor(Color.BLACK);
                            txt2.setVisibility(View.VISIBLE);
                            txt2.setText(fileTime);
                        }
                        return row;
                    }
                };
        // A new adapter is set on every listing, over the same entries list that the click
        // listener reads.
        this.fileList.setAdapter(directoryList);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView (R.layout.dialog_fileselector);
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);

        // The views must be bound before the listDirectory call in onStart, which writes into
        // them.
        this.currentFolderText = this.findViewById(R.id.tvCurrentFolder);
        this.upButton = this.findViewById(R.id.up);

        this.upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled at rootDir, so this never climbs above the root.
                listDirectory(currentDir.getParentFile());
            }
        });

        this.fileList = this.findViewById(R.id.dialoglist);
        this.fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view,
                                    int position, long id) {
                // position indexes entries directly, matching the adapter built on the same list.
                String[] cols = entries.get(position).split(";");

                File fileToOpen = new File(cols[0].trim());
                if (fileToOpen.isDirectory())
                    listDirectory(fileToOpen);
                else {
                    // E.g. currentDir "/sdcard/xperttimer" and entry "a.csv;…" give selectedPath
                    // "/sdcard/xperttimer/a.csv", and selectedFile points to the same location.
                    selectedPath = currentDir.getAbsolutePath() + "/" + fileToOpen.getPath();
                    selectedFile = new File(currentDir, fileToOpen.getPath());
                    dismiss();
                }
            }
        });

        // Both folders are set here, after the views and before onStart lists currentDir.
        this.rootDir = new File (Environment.getExternalStorageDirectory().getAbsolutePath());
        this.currentDir = new File (Environment.getExternalStorageDirectory().getAbsolutePath(), "xperttimer");
    }

    // A managed dialog is created once and shown again: each showing, the first one too, starts
    // with nothing chosen and lists the folder as it is now.
    @Override protected void onStart() {
        super.onStart();
        this.selectedPath = "";
        this.selectedFile = null;
        this.listDirectory(this.currentDir);
    }
}
