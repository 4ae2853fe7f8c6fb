/*
 * Connects the app to Parse push and analytics. The constructor initializes Parse with the given
 * credentials and registers a local receiver, so each account change reruns trackAppOpen. The
 * update methods read the current ParseInstallation and compare its stored fields with fresh
 * values from the account service and the google_app_id resource. They write only the fields that
 * differ, then queue saveEventually.
 */
package com.parse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.narvii.account.AccountKeychain;
import com.narvii.account.AccountService;
import com.narvii.app.NVContext;
import com.narvii.model.User;
import com.narvii.pushservice.R;
import com.narvii.util.Log;
import com.narvii.util.Utils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class ParseServiceImpl implements ParseService {

    private NVContext context;

    /**
     * Listens for the account-changed action so the installation's stored email follows the
     * signed-in account; because it is registered through LocalBroadcastManager, only in-process
     * broadcasts reach it.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.narvii.action.ACCOUNT_CHANGED".equals(intent.getAction())) {
                trackAppOpen();
            }
        }
    };

    /**
     * Requires non-empty appId and clientKey, else throws before Parse is initialized; the
     * receiver is registered last, so any earlier throw leaves nothing registered.
     */
    public ParseServiceImpl(NVContext context, String appId, String clientKey) throws Exception {
        this.context = context;
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(clientKey)) {
            throw new IllegalArgumentException("no appId or appKey");
        }
        Parse.initialize(this.context.getContext(), appId, clientKey);
        if (ParseInstallation.class == null || ParseAnalytics.class == null ) {
            //to prevent compiler from throwing away classes
            throw new IllegalStateException();
        }

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this.context.getContext());
        lbm.registerReceiver(receiver, new IntentFilter("com.narvii.action.ACCOUNT_CHANGED"));
    }

    @Override
    public void appOpen(Intent intent) {
        // A null intent is ignored rather than passed to Parse analytics.
        if (intent != null) {
            ParseAnalytics.trackAppOpenedInBackground(intent);
        }
    }

    /*
     Refreshes the installation's dirty flag (one value per six hours) and account email,
     saving only when either changed.
     */
    @Override
    public void trackAppOpen() {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        int installationDirtyFlag = installation.getInt("ndcDirtyFlag");
        String installationEmail = installation.getString("ndcAccountEmail");
        // The divisor is 21,600,000 ms (fits in int); for example, 43,200,000 ms gives flag 2, so
        // the flag changes once per six-hour period and forces at most one save per period here.
        int currentDirtyFlag = (int) (System.currentTimeMillis() / (6 * 3600 * 1000));
        AccountService account = (AccountService) context.getService("account");
        AccountKeychain keychain = account.getKeychain();
        // With no keychain the email is null, and the stored email is then left as is rather than
        // cleared.
        String accountEmail = keychain == null ? null : keychain.email;

        boolean dirty = false;
        if (currentDirtyFlag != installationDirtyFlag) {
            installation.put("ndcDirtyFlag", currentDirtyFlag);
            dirty = true;
        }
        if (accountEmail != null && !accountEmail.equals(installationEmail)) {
            installation.put("ndcAccountEmail", accountEmail);
            dirty = true;
        }
        if (dirty) {
            installation.saveEventually();
        }
    }

    /**
     * Does nothing for an empty token, and skips the whole update when the google_app_id resource
     * is empty.
     */
    public void updateGcmToken(String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        String newSenderId = context.getContext().getString(R.string.google_app_id);

        if (!TextUtils.isEmpty(newSenderId)) {

            AccountService account = (AccountService) context.getService("account");
            String userId = null;
            String nickName = null;
            // Without a profile both userId and nickName stay null, which later removes those
            // stored fields.
            User profile = account.getUserProfile();
            if (profile != null) {
                userId = profile.uid;
                nickName = profile.nickname;
            }

            String oldSenderId = installation.getString("GCMSenderId");
            String oldDeviceToken = installation.getDeviceToken();

            String oldUserId = installation.getString("ndcUserID");
            String oldNickname = installation.getString("ndcUserNickname");

            // If sender id, token, user id and nickname all match what the installation already
            // holds, nothing is written or saved.
            if (Utils.isEquals(newSenderId, oldSenderId) && Utils.isEquals(token, oldDeviceToken)
                    && Utils.isEquals(userId, oldUserId) && Utils.isEquals(nickName, oldNickname)) {
                return;
            }
            installation.setPushType(PushType.GCM);
            installation.put("GCMSenderId", newSenderId);
            installation.setDeviceToken(token);

            // Removing the field on null keeps a previous user's id from staying on the
            // installation after sign-out.
            if (userId != null)
                installation.put("ndcUserID", userId);
            else
                installation.remove("ndcUserID");
            if (nickName != null)
                installation.put("ndcUserNickname", nickName);
            else
                installation.remove("ndcUserNickname");

            // saveEventually queues the write instead of blocking; the log line is built only when
            // info logging is on.
            installation.saveEventually();
            if (Log.I) {
                StringBuilder sb = new StringBuilder();
                sb.append("parse installation update, installationId=").append(installation.getInstallationId())
                        .append(", GCMSenderId=").append(newSenderId)
                        .append(", deviceToken=").append(token)
                        .append(", ndcUserID=").append(userId)
                        .append(", ndcUserNickname=").append(nickName);
                Log.i(sb.toString());
            }
        }

    }

    @Override
    public void updateChannels(Set<String> channels) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        String senderId = context.getContext().getString(R.string.google_app_id);

        if (!TextUtils.isEmpty(senderId)) {
            String oldSenderId = installation.getString("GCMSenderId");
            // Stored channels are read into a set, so order and duplicates in the saved array do
            // not count as a change.
            JSONArray subsJson = installation.getJSONArray("channels");
            Set<String> oldChannels = new HashSet<>();
            if (subsJson != null) {
                for (int i = 0, size = subsJson.length(); i < size; ++i) {
                    String oldTag = subsJson.optString(i);
                    if (oldTag != null) {
                        oldChannels.add(oldTag);
                    }
                }
            }
            // Returns early when nothing changed; for example, stored ["a","b"] and new {"b","a"}
            // are equal sets, and null channels match an empty stored list.
            if (Utils.isEquals(senderId, oldSenderId)
                    && ((oldChannels.size() == 0 && channels == null) || oldChannels.equals(channels))) {
                return;
            }
            installation.setPushType(PushType.GCM);
            installation.put("GCMSenderId", senderId);
            // A null channels argument writes an empty array, which clears every stored
            // subscription.
            JSONArray arr = new JSONArray();
            if (channels != null) {
                for (String t : channels) {
                    arr.put(t);
                }
            }
            installation.put("channels", arr);


            installation.saveEventually();
            if (Log.I) {
                StringBuilder sb = new StringBuilder();
                sb.append("parse installation update, installationId=").append(installation.getInstallationId())
                        .append(", GCMSenderId=").append(senderId)
                        .append(", channels=").append(arr);
                Log.i(sb.toString());
            }
        }
    }
}
