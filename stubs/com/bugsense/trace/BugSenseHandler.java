package com.bugsense.trace;

import android.content.Context;

/**
 * Stand-in for the crash-report service that M starts: no report is sent anywhere.
 */
public class BugSenseHandler {
	public static void initAndStartSession(Context context, String apiKey) {
	}
}
