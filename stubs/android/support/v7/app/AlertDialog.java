// Stand-in for the support library's AlertDialog (appcompat-v7), whose builder methods the app calls by their
// shrunk names: each hands on to android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {
    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(final Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        /** setCancelable(true). */
        public Builder a() {
            builder.setCancelable(true);
            return this;
        }

        /** setView. */
        public Builder a(final View view) {
            builder.setView(view);
            return this;
        }

        /** setPositiveButton(OK). */
        public Builder a(final DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** setNegativeButton(Cancel). */
        public Builder b(final DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** setOnCancelListener. */
        public Builder a(final DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** setMessage. */
        public Builder b(final CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** create. */
        public android.app.AlertDialog b() {
            return builder.create();
        }
    }
}
