package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertController;

public class AppAlertDialog extends DialogBase implements DialogInterface {

    /**
     * Title, content and key handling are delegated to this controller; its members are used as
     * they stand.
     */
    final AlertController controller;

    /**
     * Construct an AlertDialog that uses an explicit theme.
     * @param context the parent context
     * @param themeResId the resource ID of the theme against which to inflate
     *                   this dialog, or <code>0</code> to use the parent
     *                   <code>context</code>'s default alert dialog theme
     */
    protected AppAlertDialog(Context context, int themeResId) {
        super(context, resolveThemeId(context, themeResId));

        // getContext() returns the themed context from the super constructor, so the controller
        // inflates with the resolved theme.
        controller = new AlertController(getContext(), this, getWindow());
    }

    static int resolveThemeId(Context context, int themeId) {
        // A resource ID with a nonzero top byte is taken as a real theme; 0 or any value with a
        // zero top byte falls back to the context's alertDialogTheme attribute.
        if (((themeId >>> 24) & 0x000000ff) >= 0x00000001) {
            // We assume that themeResId is a valid theme id.
            return themeId;
        } else {
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(DialogResources.attr.alertDialogTheme, outValue, true);
            // If the attribute is not set, resourceId stays 0.
            return outValue.resourceId;
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // The base dialog title and the controller both have to get the title, or the custom
        // layout would not show it.
        controller.a(title);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // This must run after super.onCreate so the controller can install its content on the
        // window.
        controller.a();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The controller gets key events first; they only reach the default handling if it does
        // not consume them.
        if (controller.a(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (controller.b(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Builder for an {@link AppAlertDialog}.
     */
    public static class Builder {

        private final AlertController.a params;
        private final int themeResId;

        /**
         * Creates a builder for an alert dialog that uses the default alert
         * dialog theme of the parent <code>context</code>'s theme.
         *
         * @param context the parent context
         */
        public Builder(Context context) {
            // The theme is resolved here and again in the other constructor; both times a resolved
            // ID passes through unchanged.
            this(context, resolveThemeId(context, 0));
        }

        /**
         * Creates a builder for an alert dialog that uses an explicit theme
         * resource.
         * <p>
         * The specified theme resource (<code>themeResId</code>) is applied
         * on top of the parent <code>context</code>'s theme.
         *
         * @param context the parent context
         * @param themeResId the resource ID of the theme against which to inflate
         *                   this dialog, or <code>0</code> to use the parent
         *                   <code>context</code>'s default alert dialog theme
         */
        public Builder(Context context, int themeResId) {
            // The context is wrapped once here, and create() uses that wrapped context.
            params = new AlertController.a(new ContextThemeWrapper(
                    context, resolveThemeId(context, themeResId)));
            // The raw ID is kept so create() resolves it the same way again.
            this.themeResId = themeResId;
        }

        /**
         * Returns a {@link Context} with the appropriate theme for dialogs
         * created by this Builder.
         *
         * @return A Context for built Dialogs.
         */
        public Context getBuilderContext() {
            // This is the themed wrapper made in the constructor, not the context the caller
            // passed in.
            return params.a;
        }

        /**
         * Set the title.
         *
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setTitle2(CharSequence title) {
            // The name differs from the platform's setTitle, but it stores the same title field.
            params.f = title;
            return this;
        }

        /**
         * Set a custom view for the Dialog.
         *
         * @param view The view to use.
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setCustomView(View view) {
            params.g = view;
            return this;
        }

        /**
         * Set the {@link Drawable} to be used in the title.
         *
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setIcon(Drawable icon) {
            params.d = icon;
            return this;
        }

        /**
         * Set the key listener of the dialog.
         *
         * @param listener The {@link DialogInterface.OnKeyListener} to use.
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setOnKeyListener(DialogInterface.OnKeyListener listener) {
            params.u = listener;
            return this;
        }

        /**
         * Set the {@link ListAdapter} to be used in this dialog. Clicking on an item in the list will
         * call the {@link DialogInterface.OnClickListener} supplied
         *
         * @param adapter The {@link ListAdapter} to be used for the list.
         * @param listener The {@link DialogInterface.OnClickListener} which will be called when an item
         *            in the list is clicked.
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setAdapter(final ListAdapter adapter, final DialogInterface.OnClickListener listener) {
            // The adapter and listener are stored as a pair, so passing null clears both.
            params.w = adapter;
            params.x = listener;
            return this;
        }

        /**
         * Creates an {@link AppAlertDialog} with the arguments supplied to
         * this builder. Calling this method does not display the dialog.
         */
        public AppAlertDialog create() {
            // Context has already been wrapped with the appropriate theme.
            final AppAlertDialog dialog = new AppAlertDialog(params.a, themeResId);
            // The collected parameters are copied onto the dialog's controller before the
            // listeners below are attached.
            params.a(dialog.controller);
            dialog.setCancelable(params.r);
            // A cancelable dialog is also made cancelable by touching outside it; a non-cancelable
            // one keeps the default.
            if (params.r) {
                dialog.setCanceledOnTouchOutside(true);
            }
            dialog.setOnCancelListener(params.s);
            dialog.setOnDismissListener(params.t);
            // The key listener is only set when one was given, so a previously set listener is
            // never overwritten with null.
            if (params.u != null) {
                dialog.setOnKeyListener(params.u);
            }
            return dialog;
        }

    }
}
