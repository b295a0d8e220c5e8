/*
 * Fills an existing AlertDialog with a custom message view and title bar and returns the same
 * dialog. There is one pair of layouts for confirmations and one for cancellations. Each builder
 * inflates the message layout, sets its text and installs it as content, then does the same for
 * the title. The id overloads look up the string resources through the dialog's context and
 * delegate.
 */
package de.brinobex.common;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brinobex.R;

public final class DialogHelper
{
    public static AlertDialog getConfirmationDialog(AlertDialog dialog, String title, String message)
    {
        LayoutInflater inflater = dialog.getLayoutInflater();
        LinearLayout rootView = new LinearLayout(dialog.getContext());
        // With a non-null root, inflate attaches the layout to that LinearLayout and returns the
        // wrapper, so findViewById searches inside it.
        View content = inflater.inflate(R.layout.confirmation_message, rootView);
        ((TextView)content.findViewById(R.id.message)).setText(message);
        dialog.setView(content);

        inflater = dialog.getLayoutInflater();
        // A new wrapper is needed because a view can have only one parent.
        rootView = new LinearLayout(dialog.getContext());
        View titleBar = inflater.inflate(R.layout.confirmation_title, rootView);
        ((TextView)titleBar.findViewById(R.id.title)).setText(title);
        dialog.setCustomTitle(titleBar);
        return dialog;
    }

    public static AlertDialog getConfirmationDialog(AlertDialog dialog, int titleId, int messageId)
    {
        // getString throws Resources.NotFoundException for an unknown resource id.
        return getConfirmationDialog(dialog, dialog.getContext().getString(titleId), dialog.getContext().getString(messageId));
    }

    /**
     * Same steps as the confirmation variant, with the cancel layouts.
     */
    public static AlertDialog getCancelDialog(AlertDialog dialog, String title, String message)
    {
        LayoutInflater inflater = dialog.getLayoutInflater();
        LinearLayout rootView = new LinearLayout(dialog.getContext());
        View content = inflater.inflate(R.layout.cancel_message, rootView);
        ((TextView)content.findViewById(R.id.message)).setText(message);
        dialog.setView(content);

        inflater = dialog.getLayoutInflater();
        rootView = new LinearLayout(dialog.getContext());
        View titleBar = inflater.inflate(R.layout.cancel_title, rootView);
        ((TextView)titleBar.findViewById(R.id.title)).setText(title);
        dialog.setCustomTitle(titleBar);
        return dialog;
    }

    public static AlertDialog getCancelDialog(AlertDialog dialog, int titleId, int messageId)
    {
        return getCancelDialog(dialog, dialog.getContext().getString(titleId), dialog.getContext().getString(messageId));
    }
}
