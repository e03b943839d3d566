// Stand-in for the support library's AlertDialog (appcompat-v7): its builder hands each call on to
// android.app.AlertDialog.Builder.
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

        public Builder setCancelable(final boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        public Builder setView(final View view) {
            builder.setView(view);
            return this;
        }

        public Builder setPositiveButton(final int textId, final DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        public Builder setNegativeButton(final int textId, final DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(textId, listener);
            return this;
        }

        public Builder setOnCancelListener(final DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        public Builder setMessage(final CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /**
         * In this stub this returns a framework android.app.AlertDialog, unlike appcompat, whose
         * Builder.create() returns its own AlertDialog class.
         */
        public android.app.AlertDialog create() {
            return builder.create();
        }
    }
}
