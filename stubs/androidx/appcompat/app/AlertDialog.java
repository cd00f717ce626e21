// Stand-in for AndroidX AppCompat's AlertDialog: only its Builder is used, and that is the framework
// AlertDialog.Builder with a theme.
package androidx.appcompat.app;

import android.content.Context;

public class AlertDialog {
    private AlertDialog() {
    }

    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context, int themeResId) {
            super(context, themeResId);
        }
    }
}
