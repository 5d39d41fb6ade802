/*
 * Stand-in for the support library's AppCompatActivity, which no registry here serves.
 * The app only uses the activity life cycle, views and options menu, which the
 * framework's Activity does.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
