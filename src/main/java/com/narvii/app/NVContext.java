/*
 * Gives access to an Android Context and to services looked up by name.
 */
package com.narvii.app;

import android.content.Context;

public interface NVContext {

    Context getContext();

    Object getService(String name);
}
