package com.narvii.account;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.narvii.app.NVContext;
import com.narvii.model.User;

public class AccountService {

    private final NVContext context;
    private AccountKeychain keychain;
    private User userProfile;

    public AccountService(NVContext context) {
        this.context = context;
    }

    public AccountKeychain getKeychain() {
        return keychain;
    }

    public User getUserProfile() {
        return userProfile;
    }

    /*
     Called by the app when the signed-in account changes (both null when signed out):
     keeps the new account and tells the listeners.
     */
    public void updateAccount(AccountKeychain keychain, User userProfile) {
        // Both fields are set before the broadcast, so listeners that read them see the new
        // account.
        this.keychain = keychain;
        this.userProfile = userProfile;
        // LocalBroadcastManager delivers on the main looper, so receivers run only after this
        // method returns.
        LocalBroadcastManager.getInstance(context.getContext())
                .sendBroadcast(new Intent("com.narvii.action.ACCOUNT_CHANGED"));
    }
}
