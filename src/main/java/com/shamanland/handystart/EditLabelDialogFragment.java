/*
 * Shows a dialog with one text field for editing a label, and reports the outcome to the host
 * activity if it implements EditLabelListener. newInstance packs the title, the starting text and
 * an item into the arguments, and onCreateDialog reads them back. On confirm, the item is passed
 * back together with the fragment's tag, which lets one activity tell several dialogs apart.
 * Confirming by the keyboard's Go action or the OK button sends the text; Cancel sends only the
 * tag. The paused flag, kept by onPause and onResume, makes the two buttons do nothing while the
 * fragment is paused.
 */
package com.shamanland.handystart;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class EditLabelDialogFragment extends DialogFragment {
    private boolean paused;
    private EditText editText;

    /**
     * The item must be Parcelable so that it can be stored in the arguments bundle and handed back
     * unchanged to the listener.
     */
    public static EditLabelDialogFragment newInstance(String positiveButtonText, String prevValue, Parcelable item) {
        Bundle args = new Bundle();
        args.putString("e3f7eee1feafc9de", positiveButtonText);
        args.putString("ff6c0a6954058c72", prevValue);
        args.putParcelable("1a1c4d487a49e7a5", item);

        EditLabelDialogFragment fragment = new EditLabelDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        if (context == null) {
            // Without a context the custom view cannot be inflated, so the default dialog is
            // returned.
            return super.onCreateDialog(savedInstanceState);
        }

        Bundle args = getArguments();
        if (args == null) {
            // Missing arguments give a null title, null starting text and null item instead of a
            // crash.
            args = Bundle.EMPTY;
        }

        Parcelable item = args.getParcelable("1a1c4d487a49e7a5");

        View view = LayoutInflater.from(context).inflate(R.layout.enter_text, null, false);
        editText = view.findViewById(R.id.edit_text);
        editText.setText(args.getString("ff6c0a6954058c72"));
        editText.setOnEditorActionListener((v, actionId, event) -> {
            // Returning true consumes the Go action; other actions fall through to default
            // handling.
            if (actionId == EditorInfo.IME_ACTION_GO) {
                FragmentActivity activity = getActivity();
                if (activity instanceof EditLabelListener) {
                    Editable text = editText.getText();
                    ((EditLabelListener) activity).onLabelConfirmed(getTag(), text != null ? text.toString() : null, item);
                }

                dismiss();
                return true;
            }

            return false;
        });

        if (editText != null) {
            // Deferred by 100 ms, then focuses the field, puts the cursor after the preset text
            // and asks for the soft keyboard.
            editText.postDelayed(() -> {
                editText.requestFocus();
                editText.setSelection(editText.getText().length());

                Object service = context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (service instanceof InputMethodManager) {
                    InputMethodManager imm = (InputMethodManager) service;
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 100);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setTitle(args.getString("e3f7eee1feafc9de", null));
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            // A click that arrives while paused is ignored, and the dialog stays open.
            if (paused) {
                return;
            }

            FragmentActivity activity = getActivity();
            if (activity instanceof EditLabelListener) {
                Editable text = editText.getText();
                ((EditLabelListener) activity).onLabelConfirmed(getTag(), text != null ? text.toString() : null, item);
            }

            dismiss();
        });
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            if (paused) {
                return;
            }

            FragmentActivity activity = getActivity();
            if (activity instanceof EditLabelListener) {
                ((EditLabelListener) activity).onLabelCancelled(getTag());
            }

            dismiss();
        });
        return builder.create();
    }

    /**
     * Implemented by the host activity; a callback is skipped if the activity does not implement
     * it.
     */
    public interface EditLabelListener {
        void onLabelConfirmed(String tag, String label, Parcelable item);

        void onLabelCancelled(String tag);
    }
}
