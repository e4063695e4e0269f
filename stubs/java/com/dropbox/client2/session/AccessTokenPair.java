// Stand-in for the Dropbox SDK 1.x access token pair (OAuth1), which no registry serves: the
// backup screen reads back only the key, so the secret is not kept.
package com.dropbox.client2.session;

public class AccessTokenPair {

    public final String key;

    public AccessTokenPair(String key, String secret) {
        this.key = key;
    }
}
