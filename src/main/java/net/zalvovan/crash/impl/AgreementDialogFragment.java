/*
 * Shows a send or do-not-send consent dialog for a crash report and passes the user's answer to an
 * AgreementListener kept in a static field. The package-private constructor stores the owner as
 * that listener. onCreateDialog then builds the dialog and asks the listener whether to show the
 * detail button. Send, do-not-send and cancel each end with onChoice followed by onFinished and
 * then clear the listener, so a listener sees one outcome per dialog.
 */
package net.zalvovan.crash.impl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import net.zalvovan.crash.R;

public class AgreementDialogFragment extends DialogFragment {
    /**
     * Static, so every instance shares it, including one recreated through the public no-argument
     * constructor. Every use is null-guarded, so once the field is cleared all callbacks do
     * nothing.
     */
    private static AgreementListener listener;

    public interface AgreementListener {
        void setReportEnabled(boolean isEnabled);

        void setFullReport(boolean isFull);

        void onAgreed(boolean agreed);

        boolean isDetailVisible();

        void onDetailClicked();

        void onChoice(int choice);

        void onFinished();
    }

    public AgreementDialogFragment() {
    }

    /**
     * An owner that is not an AgreementListener gets a RuntimeException. A null owner fails the
     * instanceof test and then throws NullPointerException from toString.
     */
    AgreementDialogFragment(final BaseComponent owner) {
        if (!(owner instanceof AgreementListener)) {
                throw new RuntimeException(owner.toString()
                        + " must implement OnFragmentInteractionListener");
        }

        listener = ((AgreementListener)owner);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View customDialogView = inflater.inflate(R.layout.popupcustomview, null);
        final TextView detailBtn = (TextView)customDialogView.findViewById(R.id.popup_detailButton);

        Logger.debug("listener :" + listener);
        // Without a listener the detail button is shown
        final boolean visibleDetailButton = (listener != null) ? listener.isDetailVisible() : true;
        // GONE rather than INVISIBLE, so the hidden button takes no space in the custom layout.
        if (visibleDetailButton) {
            detailBtn.setVisibility(View.VISIBLE);
            detailBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onDetailClicked();
                    }
                }
            });
        } else {
            detailBtn.setVisibility(View.GONE);
        }

        final CheckBox checkBox = (CheckBox)customDialogView.findViewById(R.id.popup_checkbox);
        builder.setTitle(R.string.popup_title).
                setMessage(R.string.popup_message).
                setView(customDialogView).
                setPositiveButton(R.string.popup_send,
                        new DialogInterface.OnClickListener() {
                            // Send calls onAgreed(true) first. The checkbox can only switch full
                            // report and reporting on: an unchecked box calls neither setter
                            // rather than passing false. Choice 1 and onFinished follow.
                            public void onClick(final DialogInterface dialog, final int id) {
                                if (listener != null) {
                                    listener.onAgreed(true);
                                }

                                if (checkBox.isChecked()) {
                                    if (listener != null) {
                                        listener.setFullReport(true);
                                    }

                                    if (listener != null) {
                                        listener.setReportEnabled(true);
                                    }
                                }

                                // 1: send report
                                if (listener != null) {
                                    listener.onChoice(1);
                                }

                                if (listener != null) {
                                    listener.onFinished();
                                }

                                // Clearing here turns any later callback, from this dialog or
                                // another one, into a no-op until a new listener is set.
                                listener = null;
                            }
                        }).
                setNegativeButton(R.string.popup_do_not_send,
                        new DialogInterface.OnClickListener() {
                            // Do-not-send skips onAgreed and both report setters, and only reports
                            // choice 2 before finishing.
                            public void onClick(final DialogInterface dialog, final int id) {
                                // 2: do not send report
                                if (listener != null) {
                                    listener.onChoice(2);
                                }

                                if (listener != null) {
                                    listener.onFinished();
                                }

                                listener = null;
                            }
                        });
        return builder.create();
    }

    /**
     * A back press or outside touch is handled like the do-not-send button: choice 2, then
     * onFinished, then the listener is cleared.
     */
    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onDismiss(dialog);

        Logger.debug("popup onCancel");

        // 2: do not send report
        if (listener != null) {
            listener.onChoice(2);
        }

        if (listener != null) {
            listener.onFinished();
        }

        listener = null;
    }
}
