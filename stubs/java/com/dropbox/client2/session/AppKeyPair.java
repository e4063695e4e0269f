// Stand-in for the Dropbox SDK 1.x app key pair, which no registry serves: the backup screen reads
// back only the key, so the secret is not kept.
package com.dropbox.client2.session;

public class AppKeyPair {

    public final String key;

    public AppKeyPair(String key, String secret) {
        this.key = key;
    }
}
