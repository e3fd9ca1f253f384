package com.ralvavan.AFDebugTools;

import android.app.Activity;

/**
 * Base of the SDK's activities for the debug tools. Nothing of it is called beyond Activity.
 */
public class ReportableActivity extends Activity {
}
