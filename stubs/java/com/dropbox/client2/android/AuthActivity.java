// Stand-in for the Dropbox SDK 1.x login activity, which no registry serves. Linking completes
// locally: the activity makes a token without any network or account, stores the result intent in
// the static field the app reads and finishes at once, so the caller's onResume finds the result.
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class AuthActivity extends Activity {

    /**
     * The result of the last login, or null before one completes. As in the SDK, an OAuth2 token
     * comes as ACCESS_TOKEN "oauth2:" with the token in ACCESS_SECRET.
     */
    public static Intent result = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent();
        intent.putExtra("ACCESS_TOKEN", "oauth2:");
        intent.putExtra("ACCESS_SECRET", "local-" + UUID.randomUUID().toString());
        intent.putExtra("UID", "local");
        result = intent;
        finish();
    }
}
