/*
 * Answers permission checks from the Facebook SDK's current access token and requests token
 * refreshes; the activity passed at construction is used only to run the refresh on its UI thread.
 */
package com.king.usdk.facebook.sdk;

import android.app.Activity;

import androidx.annotation.Keep;

import com.facebook.AccessToken;

import java.util.Set;

@Keep
public class Permissions {

    private Activity activity;

    public Permissions(Activity activity) {
        this.activity = activity;
    }

    public void extendReadPermissions(String[] permissions) {
    }

    public void extendPublishPermissions(String[] permissions) {
    }

    /**
     * Returns false when there is no current token; otherwise an exact match in the token's
     * granted permission set.
     */
    public boolean hasPermission(String permission) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            Set<String> permissions = accessToken.getPermissions();
            return permissions.contains(permission);
        }
        return false;
    }

    public void refreshPermissions() {
        // Returns at once; the refresh completes asynchronously.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccessToken.refreshCurrentAccessTokenAsync();
            }
        });
    }
}
