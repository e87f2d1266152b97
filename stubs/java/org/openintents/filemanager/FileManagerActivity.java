package org.openintents.filemanager;

import android.app.Activity;

/**
 * Stand-in for the OpenIntents file manager's browsing screen (that library is not served here):
 * a plain Activity that the app's subclass extends.
 */
public class FileManagerActivity extends Activity {
}
