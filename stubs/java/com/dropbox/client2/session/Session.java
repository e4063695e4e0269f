// Stand-in for the Dropbox SDK 1.x session class, which no registry serves: only the access type
// that the app names.
package com.dropbox.client2.session;

public class Session {

    public enum AccessType {
        APP_FOLDER
    }
}
