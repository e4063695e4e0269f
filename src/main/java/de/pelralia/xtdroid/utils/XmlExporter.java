package de.pelralia.xtdroid.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes every table of a database with all its rows as XML to
 * <external storage>/<dbName>/<filePrefix>.xml, the folder FormBackup keeps its backups in. An
 * existing file of that name is replaced.
 */
public class XmlExporter {
	private final SQLiteDatabase db;

	public XmlExporter(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * The file holds one table element per table (SQLite's and Android's own tables left out),
	 * one row element per row and one col element per column, named after the column. A NULL
	 * value gives an empty col element.
	 */
	public void export(String dbName, String filePrefix) throws IOException {
		File exportDir = new File(Environment.getExternalStorageDirectory(), dbName);
		if (!exportDir.exists()) {
			exportDir.mkdirs();
		}
		File file = new File(exportDir, filePrefix + ".xml");

		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(writer);
			xml.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			xml.startDocument("UTF-8", true);
			xml.startTag(null, "export-database");
			xml.attribute(null, "name", dbName);

			Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name", null);
			try {
				while (tables.moveToNext()) {
					String tableName = tables.getString(0);
					if (tableName.startsWith("sqlite_") || tableName.equals("android_metadata"))
						continue;
					exportTable(xml, tableName);
				}
			} finally {
				tables.close();
			}

			xml.endTag(null, "export-database");
			xml.endDocument();
		} finally {
			writer.close();
		}
	}

	private void exportTable(XmlSerializer xml, String tableName) throws IOException {
		xml.startTag(null, "table");
		xml.attribute(null, "name", tableName);

		Cursor rows = db.rawQuery("SELECT * FROM \"" + tableName + "\"", null);
		try {
			String[] columns = rows.getColumnNames();
			while (rows.moveToNext()) {
				xml.startTag(null, "row");
				for (int ix = 0; ix < columns.length; ix++) {
					xml.startTag(null, "col");
					xml.attribute(null, "name", columns[ix]);
					if (!rows.isNull(ix))
						xml.text(rows.getString(ix));
					xml.endTag(null, "col");
				}
				xml.endTag(null, "row");
			}
		} finally {
			rows.close();
		}

		xml.endTag(null, "table");
	}
}
