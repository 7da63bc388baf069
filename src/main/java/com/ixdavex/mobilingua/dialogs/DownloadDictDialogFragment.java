/*
 * Shows one dictionary's details in an alert dialog and offers a download button. The dictionary
 * is looked up by the UUID string in the arguments bundle. The view shows its name, description,
 * language pair, level tags and word count. The positive button marks the dictionary purchased,
 * saves it and calls a listener. onAttach resolves that listener as the fragment with id
 * dictsFragment in the host activity. onCreateDialog builds the content, and onResume reloads the
 * dictionary to disable the button once it is already purchased.
 */
package com.ixdavex.mobilingua.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Dictionary;
import com.ixdavex.mobilingua.db.data.LanguageLevel;

import java.util.UUID;

public class DownloadDictDialogFragment extends DialogFragment {

    /**
     * The argument value must be a UUID string, or UUID.fromString throws when the dialog is
     * built.
     */
    public static String KEY_DICTIONARY_ID = "DictionaryId";

    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);
    }

    /**
     * Assigned in onAttach, before onCreateDialog runs, and called from the positive button.
     */
    NoticeDialogListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_download_dict, null);

        Bundle args = getArguments();
        UUID dictionaryId = UUID.fromString(args.getString(KEY_DICTIONARY_ID));
        // Declared final so the positive-button click handler can update and save this same
        // instance.
        final Dictionary dict = DataHelper.getDictHelper().get(dictionaryId);

        TextView dictNameTextView = (TextView) view.findViewById(R.id.dictNameTextView);
        dictNameTextView.setText(dict.getName());

        TextView descTextView = (TextView) view.findViewById(R.id.dictDescriptionTextView);
        descTextView.setText(dict.getDescription());

        TextView languageTextView = (TextView) view.findViewById(R.id.dictLanguagesTextView);
        languageTextView.setText(String.format("%s - %s", dict.getNativeDisplayLanguage(), dict.getTranslateDisplayLanguage()));

        // The language levels form a bit mask, and each level's value is tested with AND. For
        // example, a mask holding only the Beginner and Advanced bits hides the Intermediate and
        // Proficient rows.
        if ((dict.getLanguageLevels() & LanguageLevel.Beginner.getValue()) == 0) {
            view.findViewById(R.id.beginnerTextView).setVisibility(View.GONE);
        }

        if ((dict.getLanguageLevels() & LanguageLevel.Intermediate.getValue()) == 0) {
            view.findViewById(R.id.intermediateTextView).setVisibility(View.GONE);
        }

        if ((dict.getLanguageLevels() & LanguageLevel.Advanced.getValue()) == 0) {
            view.findViewById(R.id.advancedTextView).setVisibility(View.GONE);
        }

        if ((dict.getLanguageLevels() & LanguageLevel.Proficient.getValue()) == 0) {
            view.findViewById(R.id.proficientTextView).setVisibility(View.GONE);
        }

        long wordsCount;
        // A dictionary without a system dictionary id gets a live count from the word helper.
        // Others use the count stored on the dictionary.
        if (dict.getSystemDictionaryId() == null) {
            wordsCount = DataHelper.getWordHelper().getActualWordsCount(dict);
        }
        else {
            wordsCount = dict.getWordsCount();
        }

        TextView wordsCountTextView = (TextView) view.findViewById(R.id.dictWordsCountTextView);
        wordsCountTextView.setText(getString(R.string.dicts_fragment_words_count, wordsCount));

        builder.setView(view);
        builder.setPositiveButton(R.string.menu_dict_action_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The purchased flag is set before saving, so the stored record already reads as
                // purchased when the listener runs. In DictsFragment the listener starts a data
                // sync.
                dict.setPurchased(true);
                DataHelper.getDictHelper().save(dict, true);
                listener.onDialogPositiveClick(DownloadDictDialogFragment.this);
            }
        });
        // A null listener means Close only dismisses the dialog.
        builder.setNegativeButton(R.string.alert_dialog_close, null);

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The dictionary is fetched again rather than reused from onCreateDialog, so the button
        // reflects the stored purchase state each time the dialog resumes.
        Bundle args = getArguments();
        UUID dictionaryId = UUID.fromString(args.getString(KEY_DICTIONARY_ID));
        final Dictionary dict = DataHelper.getDictHelper().get(dictionaryId);

        // DialogFragment shows its dialog in onStart, so by onResume getButton can return the
        // positive button.
        AlertDialog dialog = (AlertDialog)getDialog();
        Button positive = dialog.getButton(Dialog.BUTTON_POSITIVE);
        positive.setEnabled(!dict.isPurchased());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The listener is the dictsFragment fragment, not the activity. A fragment that does
            // not implement the interface fails the cast, and the exception is rethrown with a
            // message.
            Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.dictsFragment);
            listener = (NoticeDialogListener) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }
}
