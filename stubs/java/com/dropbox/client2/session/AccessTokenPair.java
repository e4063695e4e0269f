// Stand-in for the Dropbox SDK 1.x access token pair (OAuth1), which no registry serves: a stored
// key and secret; the backup screen reads back only the key.
package com.dropbox.client2.session;

public class AccessTokenPair {

    public final String key;
    public final String secret;

    public AccessTokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
