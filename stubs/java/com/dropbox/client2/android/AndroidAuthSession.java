// Stand-in for the Dropbox SDK 1.x Android session, which no registry serves: it holds the OAuth2
// token and starts the local login (AuthActivity), with only the members the backup screen calls.
// The local folder needs no key, so the app key pair, access type and OAuth1 pair are not kept.
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession extends Session {

    private String oAuth2AccessToken = null;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
    }

    public void setOAuth2AccessToken(String accessToken) {
        oAuth2AccessToken = accessToken;
    }

    public String getOAuth2AccessToken() {
        return oAuth2AccessToken;
    }

    public void setAccessTokenPair(AccessTokenPair accessTokenPair) {
    }

    /**
     * Starts the login; its result is left in AuthActivity.result for finishAuthentication.
     */
    public void startOAuth2Authentication(Context context) {
        AuthActivity.result = null;
        Intent intent = new Intent(context, AuthActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Takes the token from the last login result. Throws IllegalStateException when there is none.
     */
    public void finishAuthentication() throws IllegalStateException {
        Intent result = AuthActivity.result;
        if (result == null || result.getStringExtra("ACCESS_SECRET") == null) {
            throw new IllegalStateException("Authentication not completed");
        }
        oAuth2AccessToken = result.getStringExtra("ACCESS_SECRET");
    }
}
