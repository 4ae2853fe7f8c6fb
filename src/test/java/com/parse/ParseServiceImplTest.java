/*
 * Robolectric tests that check ParseServiceImpl queues installation saves only when a stored value
 * actually changes. Each test counts saves through ParseCommandCache's pending count. setUp builds
 * a fresh service per test, and tearDown destroys Parse and drops the LocalBroadcastManager
 * singleton so no state or receiver carries over.
 */
package com.parse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.narvii.account.AccountKeychain;
import com.narvii.account.AccountService;
import com.narvii.app.NVContext;
import com.narvii.model.User;
import com.narvii.pushservice.R;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParseServiceImplTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The anonymous class reads account only when getService is called, so the field declared
     * below is already assigned by then.
     */
    private final NVContext context = new NVContext() {
        public Context getContext() {
            return app;
        }

        public Object getService(String name) {
            return "account".equals(name) ? account : null;
        }
    };
    private final AccountService account = new AccountService(context);
    private ParseServiceImpl service;

    @Before
    public void setUp() throws Exception {
        // Granted before the service is built in the next step.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        service = new ParseServiceImpl(context, "appId", "clientKey");
    }

    @After
    public void tearDown() throws Exception {
        // Resets Parse's static state so the next setUp can start it again.
        Parse.destroy();
        // as in a new app process, no LocalBroadcastManager keeps the receivers of earlier tests
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // The field is private and static, so it must be made accessible and is set with a null
        // receiver.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Each queued installation save adds one here.
     */
    private static int pending() {
        return ParseCommandCache.getPendingCount();
    }

    private void signIn(String email) {
        AccountKeychain keychain = new AccountKeychain();
        keychain.email = email;
        User user = new User();
        user.uid = "u1";
        user.nickname = "Ann";
        account.updateAccount(keychain, user);
        // LocalBroadcastManager delivers on the main looper, so idling it runs the receivers
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test(expected = IllegalArgumentException.class)
    public void startRefusesAnEmptyKey() throws Exception {
        new ParseServiceImpl(context, "appId", "");
    }

    @Test
    public void appOpenQueuesTheEventAndIgnoresNull() throws Exception {
        service.appOpen(null);
        service.appOpen(new Intent());
        // The event is queued asynchronously: this polls for up to 100 × 50 ms = 5 s. The extra
        // 200 ms gives a second event time to appear, so exactly one shows that the null intent
        // queued nothing.
        for (int i = 0; i < 100 && pending() == 0; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        assertEquals(1, pending());
    }

    @Test
    public void trackAppOpenSavesTheDirtyFlagOncePerWindow() {
        service.trackAppOpen();
        service.trackAppOpen();
        // The time is split into six-hour windows of 21,600,000 ms, so 43,200,000 ms gives window
        // 2. Two calls in one window expect a single save.
        long window = System.currentTimeMillis() / (6 * 3600 * 1000);
        assertEquals(window, ParseInstallation.getCurrentInstallation().getInt("ndcDirtyFlag"));
        assertEquals(1, pending());
    }

    @Test
    public void accountChangeSavesTheNewEmail() {
        service.trackAppOpen();
        signIn("a@example.com");
        // The same email again expects no save, so the count stays at two: one from trackAppOpen
        // and one from the first sign-in.
        signIn("a@example.com");
        assertEquals("a@example.com", ParseInstallation.getCurrentInstallation().getString("ndcAccountEmail"));
        assertEquals(2, pending());
    }

    @Test
    public void updateGcmTokenSavesTokenAndProfileOnChange() {
        signIn("a@example.com");
        // An empty token expects no save beyond the one from sign-in.
        service.updateGcmToken("");
        assertEquals(1, pending());

        service.updateGcmToken("token1");
        // A repeated unchanged token adds no save.
        service.updateGcmToken("token1");
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        assertEquals(app.getString(R.string.google_app_id), installation.getString("GCMSenderId"));
        assertEquals("token1", installation.getDeviceToken());
        assertEquals("gcm", installation.getString("pushType"));
        assertEquals("u1", installation.getString("ndcUserID"));
        assertEquals("Ann", installation.getString("ndcUserNickname"));
        assertEquals(2, pending());

        // After sign-out the same token saves once more with ndcUserID cleared, and its repeat
        // again adds nothing.
        account.updateAccount(null, null);
        service.updateGcmToken("token1");
        service.updateGcmToken("token1");
        assertEquals(null, installation.getString("ndcUserID"));
        assertEquals(3, pending());
    }

    @Test
    public void updateChannelsSavesTheSetOnChange() {
        service.updateChannels(new HashSet<>(Arrays.asList("a", "b")));
        // The same members in a different insertion order count as no change.
        service.updateChannels(new HashSet<>(Arrays.asList("b", "a")));
        assertEquals("[\"a\",\"b\"]", ParseInstallation.getCurrentInstallation().getJSONArray("channels").toString());
        assertEquals(1, pending());

        // Null is stored as an empty channels array; the second null changes nothing.
        service.updateChannels(null);
        service.updateChannels(null);
        assertEquals(0, ParseInstallation.getCurrentInstallation().getJSONArray("channels").length());
        assertEquals(2, pending());
    }
}
