/*
 * Stand-in for the support library's AlertDialog, which no registry here serves.
 * Its Builder hands on to the framework's AlertDialog.Builder, which does that work.
 */
package android.support.v7.app;

import android.content.Context;

public class AlertDialog {

    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
