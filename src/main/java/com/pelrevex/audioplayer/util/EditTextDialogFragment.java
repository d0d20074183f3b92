package com.pelrevex.audioplayer.util;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.pelrevex.audioplayer.R;

/**
 * A {@link DialogFragment} containing a label and an edit text for editing some metadata of a
 * sound. The widgets are located with {@link Dialog#findViewById(int)}, so the dialog layout file
 * must contain them.
 */
public class EditTextDialogFragment extends DialogFragment {

    /** A callback to receive notifications about the dialogFragment events. */
    public interface EditDialogCallbacks {
        /** Fills the dialog's content views */
        void bindViews(View content);

        /**
         * Called only from the OK button, with the shown dialog. Cancel calls nothing.
         */
        void onConfirm(Dialog dialog);
    }

    public interface CallbacksProvider{
        /** The target fragment supplies the callbacks for the dialog it displays
         */
        EditTextDialogFragment.EditDialogCallbacks getCallbacks();
    }

    public static void showDialog(int titleResId, Fragment callerFragment) {
        Bundle bundle = new Bundle();
        // This key must match the one read in onCreateDialog. A mismatch makes getInt return 0.
        bundle.putInt("rStrDialogTitle", titleResId);
        EditTextDialogFragment dialogFragment = new EditTextDialogFragment();
        dialogFragment.setArguments(bundle);

        // The caller fragment provides the callbacks
        int requestCode = 1;
        dialogFragment.setTargetFragment(callerFragment, requestCode);

        dialogFragment.show(callerFragment.getActivity().getSupportFragmentManager(), "dialogFragmentTag");
    }

    /**
     * Renames the given tracks one after another, showing a new dialog for each track.
     */
    public static class RenameTrackDialog extends BaseEditDialog {

        /** Applies the user input by renaming the current track's title
         * to the value input by the user. */
        @Override
        public void onConfirm(Dialog dialog) {
            String editedValue = ((EditText) dialog.findViewById(R.id.dialog_edit_text)).getText().toString();
            // An unchanged title triggers no update call.
            if (!editedValue.contentEquals(originalValue)) {
                ContentValues contentValues = new ContentValues(1);
                contentValues.put(MediaStore.Audio.Media.TITLE, editedValue);
                // Update sound details
                resolver.update(currentUri, contentValues, null, null);
            }

            // Call up a new dialogFragment for the next file
            index ++;
            // index is advanced before the next dialog opens, so its bindViews reads the next
            // track. Cancelling shows no further dialogs, so the remaining tracks keep their
            // titles.
            if (index<count) EditTextDialogFragment.showDialog(titleRes, fragment);
        }

        public RenameTrackDialog(Fragment callerFragment
                , long[] trackIds) {
            super(callerFragment, trackIds);
            // bindViews uses columnName to prefill the edit text with the track's current value.
            columnName = MediaStore.Audio.Media.TITLE;
            titleRes = R.string.action_rename_track;
            labelRes = R.string.track_name_label;
            // Constructing this object opens the first dialog immediately.
            EditTextDialogFragment.showDialog(titleRes, callerFragment);
        }
    }

    /**
     * Sets the artist of all the given tracks with a single dialog.
     */
    public static class SetArtistDialog extends BaseEditDialog {

        /** Applies the user input by updating the artist of the selected tracks. */
        @Override
        public void onConfirm(Dialog dialog) {
            String editedValue = ((EditText) dialog.findViewById(R.id.dialog_edit_text)).getText().toString();
            // The same ContentValues is reused. Each put overwrites the single columnName key, so
            // every update writes only that column.
            ContentValues contentValues = new ContentValues(1);

            // Set the new attribute for each of the selected tracks
            for (int i = 0; i<count; i++) {
                // Get audio file Uri
                Uri currentUri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, trackIds[i]);
                // Skip unchanged values
                String oldValue = Utils.queryColumn(resolver, currentUri, columnName);
                if (!editedValue.contentEquals(oldValue)) {
                    contentValues.put(columnName, editedValue);
                    // Update audio file details
                    resolver.update(currentUri, contentValues, null, null);
                }
            }
        }

        /** Opens a new dialogFragment to edit the artist name of the given tracks. */
        public SetArtistDialog(Fragment callerFragment, long[] trackIds) {
            super(callerFragment, trackIds);
            columnName = MediaStore.Audio.Media.ARTIST;
            titleRes = R.string.action_set_artist;
            labelRes = R.string.artist_name_label;
            // index stays 0, so the dialog is prefilled with the first track's artist, while
            // onConfirm writes to every track.
            EditTextDialogFragment.showDialog(titleRes, callerFragment);
        }
    }

    /**
     * Holds the state of one editing sequence. bindViews sets currentUri and originalValue, which
     * onConfirm reads afterwards.
     */
    public abstract static class BaseEditDialog implements EditDialogCallbacks {

        final long[] trackIds;
        int index;
        int titleRes, labelRes;
        int count;
        String columnName;
        String originalValue;
        Fragment fragment;
        Uri currentUri;
        ContentResolver resolver;

        @Override
        public void bindViews(View content) {
            TextView textView = content.findViewById(R.id.dialog_text_view);
            EditText editText = content.findViewById(R.id.dialog_edit_text);
            textView.setText(labelRes);

            // Show the current track's original value
            currentUri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, trackIds[index]);

            // Kept so RenameTrackDialog.onConfirm can skip an unchanged value.
            originalValue = Utils.queryColumn(resolver, currentUri, columnName);
            editText.setText(originalValue);
        }

        BaseEditDialog(Fragment fragment
                , long[] trackIds) {
            this.fragment = fragment;
            resolver = fragment.getContext().getContentResolver();
            this.trackIds = trackIds;
            // trackIds must be non-empty, because bindViews reads trackIds[index] starting at 0.
            this.count = trackIds.length;
            index = 0;
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        int titleResId=arguments.getInt("rStrDialogTitle");

        View contentView = getActivity().getLayoutInflater().inflate
                (R.layout.edit_text_dialog, null);

        // The cast throws ClassCastException unless this object implements CallbacksProvider.
        EditTextDialogFragment.CallbacksProvider callbacksProvider  = (EditTextDialogFragment.CallbacksProvider) getTargetFragment();
        // bindViews runs before the dialog is built, so the label and the prefilled value are in
        // place when the dialog first shows.
        EditDialogCallbacks callbacks = callbacksProvider.getCallbacks();

        // Set additional views for this dialogFragment
        callbacks.bindViews(contentView);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(contentView)
                .setTitle(titleResId)
                .setPositiveButton(android.R.string.ok
                        , new DialogInterface.OnClickListener() {
                            // The edit text lives in contentView, which becomes part of this
                            // dialog, so findViewById in onConfirm can locate it.
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Edit tags or rename tracks
                                callbacks.onConfirm((Dialog) dialog);
                            }
                        })
                .setNegativeButton(android.R.string.cancel
                        , new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // User has cancelled the edit
                            }
                        });

        return builder.create();
    }
}
