/*
 * Registration dialog where the user picks a native language and a learning language from two
 * spinners filled with language codes. Every selection immediately writes both spinners' current
 * values to PreferenceHelper and sets the settings-changed flag in PreferenceStore. The Register
 * button only forwards to the host activity, which onAttach requires to implement
 * NoticeDialogListener. Both spinners start on the languages already stored in preferences, and
 * rows show each code's display name instead of the raw code.
 */
package com.ixdavex.mobilingua.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.utils.LanguageHelper;
import com.ixdavex.mobilingua.utils.PreferenceHelper;
import com.ixdavex.mobilingua.utils.PreferenceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class RegisterDialogFragment extends DialogFragment {

    /**
     * Kept as fields so the shared selection listener can read both spinners whichever one fired.
     */
    Spinner spinnerNativeLanguage;
    Spinner spinnerLearningLanguage;

    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);
    }

    /**
     * The host activity, set in onAttach; the Register button calls it.
     */
    NoticeDialogListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_register, null);

        builder.setView(view)
                .setPositiveButton(R.string.dialog_register_register, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Qualified with the outer instance so it names the field, since this
                        // method also declares a local variable called listener.
                        RegisterDialogFragment.this.listener.onDialogPositiveClick(RegisterDialogFragment.this);
                    }
                }).setNegativeButton(R.string.alert_dialog_close, null);

        // One listener serves both spinners and saves the pair together. Changing either spinner
        // rewrites both preferences and marks settings changed.
        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PreferenceHelper.setLanguageNative(spinnerNativeLanguage.getSelectedItem().toString());
                PreferenceHelper.setLanguageLearn(spinnerLearningLanguage.getSelectedItem().toString());
                PreferenceStore.setUserSettingsChanged(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };

        // The codes are copied into a List so indexOf can find the saved languages' positions
        // below.
        List<String> languages = new ArrayList<>();
        Collections.addAll(languages, LanguageHelper.getLanguages());

        spinnerNativeLanguage = (Spinner) view.findViewById(R.id.spinnerNativeLanguage);
        spinnerLearningLanguage = (Spinner) view.findViewById(R.id.spinnerLearningLanguage);

        // Each spinner gets its own adapter instance over the same list.
        LanguageListAdapter adapter = new LanguageListAdapter(languages);

        spinnerNativeLanguage.setAdapter(adapter);
        spinnerLearningLanguage.setAdapter(new LanguageListAdapter(languages));

        // Listeners are attached before the initial setSelection calls, so restoring the saved
        // languages can itself fire onItemSelected and mark settings changed.
        spinnerNativeLanguage.setOnItemSelectedListener(listener);
        spinnerLearningLanguage.setOnItemSelectedListener(listener);

        String nativeLanguage = PreferenceHelper.getLanguageNative();
        // The position comes from an exact match of the stored code against the language list.
        int nativePos = languages.indexOf(nativeLanguage);
        spinnerNativeLanguage.setSelection(nativePos);

        String learnLanguage = PreferenceHelper.getLanguageLearn();
        int learnPos = languages.indexOf(learnLanguage);
        spinnerLearningLanguage.setSelection(learnPos);

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    /**
     * Holds language codes but displays them as names. Each code becomes a Locale, and
     * getDisplayLanguage names it in the device's default locale.
     */
    private class LanguageListAdapter extends ArrayAdapter<String> {
        public LanguageListAdapter(List<String> data) {
            super(getActivity(), R.layout.item_spinner, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A recycled row is reused, and only a null convertView causes a fresh inflation.
            if (view == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                view = inflater.inflate(R.layout.item_spinner, parent, false);
            }

            String language = getItem(position);
            Locale locale = new Locale(language);

            TextView itemTextView = (TextView) view.findViewById(R.id.itemTextView);
            itemTextView.setText(locale.getDisplayLanguage());

            return view;
        }

        /**
         * The drop-down list uses the same row layout and the same code-to-name text as the closed
         * spinner.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getView(position, convertView, parent);
        }
    }
}
