/*
 * Builds and shows the app's platform AlertDialogs and returns each one already shown. showDilog
 * and showTitleAlert wire their buttons through buttons(), which always sets a positive button,
 * adds a negative one only for non-null text, and makes the dialog non-cancelable. showAlert
 * instead attaches its click handlers after show(), since the dialog's buttons can be reached only
 * then. The input dialogs put an EditText in the dialog and pass the typed text to the listener.
 * Every path ends in show(), which creates the dialog and then shows it.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The app's alert dialogs: a message with one or two buttons, and an input dialog.
 */
public final class BLAlert {
    /**
     * Private constructor: only the static methods are used, and no instance is ever made.
     */
    private BLAlert() {
    }

    /**
     * Callback for the showDilog and showTitleAlert dialogs; BLDialogOnClickListener supplies
     * empty defaults so a caller overrides only the button it cares about.
     */
    public interface DialogOnClickListener {
        void onPositiveClick();

        void onNegativeClick();
    }

    /**
     * Callback for the input dialogs: onClink must be implemented and serves the positive button;
     * onClinkCacel does nothing unless overridden, and it also gets the text typed.
     */
    public abstract static class BLEditDialogOnClickListener {
        public abstract void onClink(String text);

        public void onClinkCacel(String text) {
        }
    }

    /**
     * A message with a positive and, when its text is given, a negative button; a null title
     * shows none.
     */
    public static AlertDialog showDilog(Context context, String title, String msg, String positive, String negative,
                                        DialogOnClickListener listener) {
        // Title and message go straight to the builder.
        return show(buttons(new AlertDialog.Builder(context).setTitle(title).setMessage(msg), positive, negative, listener));
    }

    /**
     * Shared button wiring for the message dialogs; it returns the same builder so the call can be
     * chained into show().
     */
    private static AlertDialog.Builder buttons(AlertDialog.Builder builder, String positive, String negative,
                                               final DialogOnClickListener listener) {
        builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A null listener is allowed; the tap then only closes the dialog.
                if (listener != null) {
                    listener.onPositiveClick();
                }
            }
        });
        // A null negative text leaves the dialog with one button; the resource overload turns id 0
        // into null to reach this case.
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onNegativeClick();
                    }
                }
            });
        }
        // Not cancelable: back and outside touches do nothing, so the user can close the dialog
        // only with a button.
        return builder.setCancelable(false);
    }

    /**
     * The same with string resources; a resource id of 0 leaves that part out (no title, no
     * negative button).
     */
    public static AlertDialog showDilog(Context context, int title, int msg, int positive, int negative,
                                        DialogOnClickListener listener) {
        // Each id goes through text(); for example, negative = 0 becomes null, so no negative
        // button is added.
        return showDilog(context, text(context, title), text(context, msg), text(context, positive),
                text(context, negative), listener);
    }

    private static String text(Context context, int resId) {
        // Maps id 0 to null so the part is left out instead of looking up resource 0.
        return resId == 0 ? null : context.getString(resId);
    }

    /**
     * Like showDilog, with a message whose links (clickable spans) can be tapped.
     */
    public static AlertDialog showTitleAlert(Context context, String title, CharSequence content, String positive,
                                             String negative, DialogOnClickListener listener) {
        // The message is a hand-built TextView rather than setMessage, so that a movement method
        // can be set on it.
        TextView text = new TextView(context);
        // 20 dp in pixels, for example 40 px at density 2.0; no padding is added at the bottom.
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, 0);
        text.setText(content);
        // LinkMovementMethod passes taps on to clickable spans in the content; without it the
        // links would not respond.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title == null || title.isEmpty() ? null : title).setView(text);
        return show(buttons(builder, positive, negative, listener));
    }

    public static AlertDialog showAlert(Context context, String msg, String button, int buttonColor,
                                        BLStyleDialog.OnBLDialogBtnListener listener) {
        AlertDialog dialog = showAlert(context, null, msg, button, listener, null, null);
        // This works only because showAlert has already shown the dialog. The colour is a colour
        // int, not a resource id.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(buttonColor);
        return dialog;
    }

    public static AlertDialog showAlert(Context context, String title, String msg, String button,
                                        BLStyleDialog.OnBLDialogBtnListener listener) {
        return showAlert(context, title, msg, button, listener, null, null);
    }

    public static AlertDialog showAlert(Context context, String title, String msg, String positive,
                                        final BLStyleDialog.OnBLDialogBtnListener positiveListener, String negative,
                                        final BLStyleDialog.OnBLDialogBtnListener negativeListener) {
        // The buttons get null listeners here; the real handling is attached by bind() once the
        // dialog is shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
                .setPositiveButton(positive, null);
        if (negative != null) {
            builder.setNegativeButton(negative, null);
        }
        final AlertDialog dialog = show(builder);
        bind(dialog, AlertDialog.BUTTON_POSITIVE, positiveListener);
        bind(dialog, AlertDialog.BUTTON_NEGATIVE, negativeListener);
        return dialog;
    }

    private static void bind(final AlertDialog dialog, int which, final BLStyleDialog.OnBLDialogBtnListener listener) {
        final Button button = dialog.getButton(which);
        if (button != null) {
            // Replaces the button's own click handling, so the dialog is dismissed here first. The
            // listener then gets the Button that was tapped.
            button.setOnClickListener(v -> {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(button);
                }
            });
        }
    }

    /**
     * An input dialog; the positive button hands on the text typed, the negative one too.
     */
    public static AlertDialog showEditDilog(Context context, String title, String msg, String text, String hint,
                                            String positive, String negative, BLEditDialogOnClickListener listener) {
        return edit(context, title, msg, text, hint, positive, negative, listener, InputType.TYPE_CLASS_TEXT);
    }

    public static AlertDialog showPwdEditDilog(Context context, String title, String msg, String text, String hint,
                                               String positive, String negative, BLEditDialogOnClickListener listener) {
        // The password variation hides the characters as they are typed.
        return edit(context, title, msg, text, hint, positive, negative, listener,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    private static AlertDialog edit(Context context, String title, String msg, String text, String hint,
                                    String positive, String negative, final BLEditDialogOnClickListener listener,
                                    int inputType) {
        // The text is read when a button is tapped, so the listener gets what is in the field at
        // that moment. listener must be non-null, because both lambdas call it directly.
        final EditText input = new EditText(context);
        input.setInputType(inputType);
        input.setText(text);
        input.setHint(hint);
        return show(new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setView(input)
                .setPositiveButton(positive, (dialog, which) -> listener.onClink(input.getText().toString()))
                .setNegativeButton(negative, (dialog, which) -> listener.onClinkCacel(input.getText().toString())));
    }

    private static AlertDialog show(AlertDialog.Builder builder) {
        // Returns the shown dialog so callers can dismiss it or reach its buttons.
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
}
