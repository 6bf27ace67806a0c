/*
 * Tests that Permissions answers permission checks from the Facebook SDK's current access token,
 * and that refreshing keeps the answer. Starting the app is expected to initialize the SDK with
 * the configured application id. The test swaps the current token directly, so no login flow runs.
 */
package com.king.usdk.facebook.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.sollato.apps.bubblewitchsaga2.BubbleWitchSaga2Activity;
import com.sollato.apps.bubblewitchsaga2.StartAppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    @Test
    public void answersFromTheCurrentTokenAndRefreshesWithoutNetwork() throws Exception {
        // Starting the app is what initializes the SDK, so it runs before the SDK checks.
        BubbleWitchSaga2Activity activity = StartAppTest.start(null).get();
        assertTrue(FacebookSdk.isInitialized());
        assertEquals("0000000000", FacebookSdk.getApplicationId());
        Permissions permissions = new Permissions(activity);

        // With no token, every permission check is expected to be false.
        AccessToken.setCurrentAccessToken(null);
        assertFalse(permissions.hasPermission("email"));
        // A token granting public_profile and email, with empty declined and expired lists, valid
        // for one more hour.
        AccessToken.setCurrentAccessToken(new AccessToken("token", FacebookSdk.getApplicationId(), "user",
                Arrays.asList("public_profile", "email"), Collections.emptyList(), Collections.emptyList(),
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600_000L), new Date(), null));
        assertTrue(permissions.hasPermission("email"));
        // A permission missing from the granted list is reported false.
        assertFalse(permissions.hasPermission("user_friends"));

        // The refresh may post work and answer later, so the looper is idled on both sides of a
        // short sleep.
        permissions.refreshPermissions();
        ShadowLooper.idleMainLooper();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        // After the refresh the granted email permission must still be reported.
        assertTrue(permissions.hasPermission("email"));
    }
}
