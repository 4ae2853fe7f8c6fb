/*
 * Declares push-service operations: app-open events, app-open tracking and channel updates.
 */
package com.parse;

import android.content.Intent;

import java.util.Set;

public interface ParseService {

    void appOpen(Intent intent);

    void trackAppOpen();

    void updateChannels(Set<String> channels);
}
