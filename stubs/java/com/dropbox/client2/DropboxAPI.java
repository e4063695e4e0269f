// Stand-in for the Dropbox SDK 1.x API class, which no registry serves. Only what the backup
// screen calls: the session, and putFile, which keeps each file in a local folder
// (<external storage>/dropbox) instead of uploading it; the returned entry's rev is the file's
// revision.
package com.dropbox.client2;

import android.os.Environment;

import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DropboxAPI<SESS_T extends Session> {

    /** A stored file; rev is its revision. */
    public static class Entry {
        public String rev;
    }

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /**
     * Copies length bytes from the stream to path below the local folder. parentRev and listener
     * are not used.
     */
    public Entry putFile(String path, InputStream is, long length, String parentRev, Object listener) throws IOException {
        File file = new File(new File(Environment.getExternalStorageDirectory(), "dropbox"), path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            long left = length;
            int count;
            while (left > 0 && (count = is.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                out.write(buffer, 0, count);
                left -= count;
            }
        } finally {
            out.close();
        }
        Entry entry = new Entry();
        entry.rev = Long.toHexString(file.lastModified());
        return entry;
    }
}
