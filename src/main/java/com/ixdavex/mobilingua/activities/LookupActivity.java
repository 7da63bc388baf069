/*
 * Shows a dictionary lookup screen for one word taken from the intent extras, together with a
 * language pair. It shows the word's rank in a frequency list, renders local dictionary
 * definitions at once, and appends remote results when a background task completes. Tapping a
 * translation line bolds it and opens a contextual action mode. Its action sends the entry to
 * EditActivity for a matching user dictionary, and first offers to create one if none exists,
 * keeping the entry in lookupTrToAdd across that round trip. Static helpers split text into words,
 * reduce words to stems and launch this activity, either normally or for a result in dialog mode.
 */
package com.ixdavex.mobilingua.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.abbyy.mobile.lingvo.api.TranslationContract;
import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Dictionary;
import com.ixdavex.mobilingua.lookup.DictionaryHelper;
import com.ixdavex.mobilingua.lookup.ILocalLookupDictionary;
import com.ixdavex.mobilingua.lookup.LookupGetTask;
import com.ixdavex.mobilingua.lookup.data.LookupDef;
import com.ixdavex.mobilingua.lookup.data.LookupExample;
import com.ixdavex.mobilingua.lookup.data.LookupSourceDef;
import com.ixdavex.mobilingua.lookup.data.LookupTr;
import com.ixdavex.mobilingua.utils.Helper;
import com.ixdavex.mobilingua.utils.LingvoHelper;
import com.ixdavex.mobilingua.utils.PreferenceHelper;
import com.ixdavex.mobilingua.utils.Tip;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LookupActivity extends AppCompatActivity {

    public static final String LOG_TAG = "LookupActivity";
    /**
     * These three keys are read from the incoming intent and are also written into the result
     * intent when a link is clicked in dialog mode, so a caller can read the chosen word back with
     * the same keys.
     */
    public static final String LEMMA_KEY = "Lemma";
    public static final String LANG_FROM_KEY = "LangFrom";
    public static final String LANG_TO_KEY = "LangTo";
    /**
     * Request code for the dictionary creation round trip; onActivityResult only retries adding
     * the word when this code comes back with RESULT_OK.
     */
    public static final int REQUEST_CREATE_DICTIONARY = 1000;

    // If this key exists in the intent extras - it will be opened in dialog window
    public static final String DialogMode = "DialogMode";

    /**
     * Set by displayData once any source with definitions has been rendered. It persists between
     * the local and remote calls, so the not-found message appears only when neither pass produced
     * anything.
     */
    private boolean found;
    private TextView textViewLookupRank;
    private TextView textViewLemma;
    private TextView textViewBaseLemma;
    private View activityLookupNotFound;
    private TextView activityLookupNotFoundText;
    private ImageView imageLookupState;

    private String lemma;
    private String baseLemma;
    private String langFrom;
    private String langTo;
    private LingvoHelper.Translation translation;
    /**
     * The translation line currently shown in bold while the action mode is open; it is cleared by
     * clearSelection and onDestroyActionMode.
     */
    private TextView selectedTextView;
    private ActionMode actionMode;
    /**
     * Remembers the tapped entry while DictionaryEditActivity is open, because the dialog's
     * callback ends before the result arrives.
     */
    private LookupTr lookupTrToAdd;
    private ProgressBar lookupProgress;

    @SuppressLint("InlinedApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is chosen before super.onCreate so it is in effect when the layout is
        // inflated.
        setTheme();
        super.onCreate(savedInstanceState);

        // Without the data helper, later calls such as addNewWord would have no dictionary list,
        // so the screen closes immediately.
        if (DataHelper.getInstance() == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_lookup);
        setupActionBar();

        lemma = getIntent().getStringExtra(LEMMA_KEY);
        langFrom = getIntent().getStringExtra(LANG_FROM_KEY);
        langTo = getIntent().getStringExtra(LANG_TO_KEY);

        // The translation may be null; setupViews hides the sound and article buttons in that
        // case, and their click handlers depend on that.
        LingvoHelper lingvoHelper = new LingvoHelper(getApplicationContext());
        translation = lingvoHelper.findTranslation(lemma);

        setupViews();

        // Any exception from ranking or loading is only printed, so the screen can stay open with
        // a partial display, for example a rank but no definitions.
        try {
            loadRank();
            loadData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("InlinedApi")
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setTheme() {
        // In dialog mode nothing is set here, so the activity keeps the theme it is declared with,
        // which lets the caller present it as a dialog.
        if (!getIntent().hasExtra(DialogMode)) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Outside dialog mode the regular app theme is used
                super.setTheme(R.style.AppTheme);
            }
        }
    }

    private void setupViews() {
        textViewLookupRank = (TextView) findViewById(R.id.activityLookupRank);
        activityLookupNotFound = findViewById(R.id.activityLookupNotFound);
        activityLookupNotFoundText = (TextView) findViewById(R.id.activityLookupNotFoundText);
        imageLookupState = (ImageView) findViewById(R.id.activityLookupStateImage);
        textViewLemma = (TextView) findViewById(R.id.activityLookupLemma);
        textViewBaseLemma = (TextView) findViewById(R.id.activityLookupBaseView);

        // A link movement method is required for the ClickableSpan that loadRank may put here to
        // react to taps.
        textViewBaseLemma.setMovementMethod(LinkMovementMethod.getInstance());

        // Hiding these buttons is what keeps sound_onClick and lingvo_onClick from reading a null
        // or empty URI.
        if (translation == null || translation.getSoundUri() == null || translation.getSoundUri().isEmpty()) {
            findViewById(R.id.soundButton).setVisibility(View.GONE);
        }
        if (translation == null || translation.getArticleUri() == null || translation.getArticleUri().isEmpty()) {
            findViewById(R.id.lingvoButton).setVisibility(View.GONE);
        }

        lookupProgress = (ProgressBar) findViewById(R.id.lookupProgress);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        // Show the Up button in the action bar.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_lookup, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from dictionary creation with a pending entry retries the add.
        // The retry searches the dictionary list again, so it can now pick the new dictionary.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CREATE_DICTIONARY && lookupTrToAdd != null) {
            addNewWord(lookupTrToAdd);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private int findRank() {
        if (langFrom.equals(DictionaryHelper.getDict().getDirection().getFrom())) {
            try {
                BufferedReader bf = DictionaryHelper.getFreqDictReader(this);
                int frequency = 0;
                String line;
                while ((line = bf.readLine()) != null) {
                    frequency++;
                    String[] syns = line.split(" ");
                    for(String syn : syns) {
                        if (syn.equals(lemma)) {
                            baseLemma = syns[0];
                            bf.close();
                            return frequency;
                        }
                    }
                }
                bf.close();

            } catch (IOException e) {
                // A read error is logged and the method falls through to return 0, which hides the
                // rank block.
                Log.e(LOG_TAG, e.toString());
            }
        }
        return 0;
    }

    private void loadRank() {

        int rank = findRank();
        if (rank != 0) {
            // When the matched line's first token differs from the looked-up form, it is shown as
            // a link that looks up the base word. Otherwise the base view is hidden.
            if (!baseLemma.equals(lemma)) {

                ClickableSpan span = createLink(baseLemma);
                SpannableString text = new SpannableString(baseLemma);
                text.setSpan(span, 0, baseLemma.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                textViewBaseLemma.setText(text);
            }
            else {
                textViewBaseLemma.setVisibility(View.GONE);
            }

            textViewLookupRank.setText(String.valueOf(rank));

            // Ranks above the user's threshold get the attention icon. With a threshold of 3000,
            // rank 4500 shows attention and rank 1200 shows ok.
            if (rank > PreferenceHelper.getVocabularyThreshold()) {
                imageLookupState.setImageResource(R.drawable.ic_state_attention);
            } else {
                imageLookupState.setImageResource(R.drawable.ic_state_ok);
            }
        }
        else {
            findViewById(R.id.activityLookupRankView).setVisibility(View.GONE);
        }
    }

    /**
     * Local definitions are rendered synchronously from the bundled dictionary, but only when its
     * direction matches both requested languages exactly. Remote results, if the device is online,
     * are rendered by the task callback and added below whatever is already in the layout.
     */
    private void loadData() throws Exception {

        textViewLemma.setText(lemma);
        List<LookupSourceDef> lookupSourceDefs = new ArrayList<>();

        ILocalLookupDictionary lookupDictionary = DictionaryHelper.getDict();
        if (lookupDictionary.getDirection().getFrom().equals(langFrom) &&
                lookupDictionary.getDirection().getTo().equals(langTo)) {

            LookupSourceDef lookupSourceDef = lookupDictionary.getLookupSourceDef(lemma);
            lookupSourceDefs.add(lookupSourceDef);
        }

        if (Helper.isInternetConnected(this, true)) {

            lookupProgress.setVisibility(View.VISIBLE);
            new LookupGetTask(this, lemma, langFrom, langTo) {
                @Override
                protected void onPostExecute(final String errorText) {
                    // The remote pass uses fromRemote=true, which is the only call that may show
                    // the not-found message.
                    super.onPostExecute(errorText);
                    displayData(getResult(), true);
                    lookupProgress.setVisibility(View.GONE);
                }
            }.execute();
        }
        displayData(lookupSourceDefs, false);
        Tip.show(this, R.string.tip_lookup_activity);

    }

    /**
     * Appends views to the layout and never clears it, so the local and remote calls accumulate.
     * Each source with definitions produces a green part-of-speech header line, numbered
     * translation lines, and a line naming the source.
     */
    private void displayData(List<LookupSourceDef> lookupSourceDefs, boolean fromRemote) {

        activityLookupNotFound.setVisibility(View.GONE);
        SpannableStringBuilder desc = new SpannableStringBuilder();

        for (LookupSourceDef lookupSourceDef: lookupSourceDefs) {

            // Sources with no definitions are skipped entirely, so they neither add a source line
            // nor set found.
            if (lookupSourceDef.getLookupDefs().size() == 0) {
                continue;
            }

            for (LookupDef lookupDef: lookupSourceDef.getLookupDefs()) {

                String text = lookupDef.getPosType().getDescription(this);
                desc.append(text);
                // The span covers only the text just appended. It is measured from the builder's
                // end because desc may already start with the "\n" separator.
                desc.setSpan(new ForegroundColorSpan(0xFF336633), desc.length() - text.length(), desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Header lines get a null tag, so translation_onClick ignores taps on them.
                addTextView(null,desc);

                int count=1;
                for (LookupTr lookupTr : lookupDef.getLookupTrs()) {
                    SpannableStringBuilder trDesc = new SpannableStringBuilder();
                    // Numbering restarts at 1 for each part-of-speech block, giving "\t1) ", "\t2)
                    // " and so on.
                    trDesc.append("\t" + String.valueOf(count++) + ") ");
                    appendWordIdTranslation(lookupTr, trDesc);
                    // The LookupTr is stored as the view tag; translation_onClick reads it back to
                    // know which entry was tapped.
                    addTextView(lookupTr, trDesc);
                }
                // The next header or source line begins with a newline, which separates the blocks
                // visually.
                desc = new SpannableStringBuilder();
                desc.append("\n");
            }

            // The source name is a string resource parsed as HTML, so it may contain links;
            // addSourceTextView enables tapping them.
            desc.append(Html.fromHtml(getString(lookupSourceDef.getLookupSource().getNameResId())));
            addSourceTextView(desc);

            desc = new SpannableStringBuilder();
            desc.append("\n");

            found = true;
        }

        // In the local pass found may still be false while the remote pass is running, so no
        // message is shown yet.
        if (!found && fromRemote) {
            activityLookupNotFoundText.setText(
                    getString(R.string.activity_lookup_not_found,
                            new Locale(langFrom).getDisplayLanguage(),
                            new Locale(langTo).getDisplayLanguage()));
            activityLookupNotFound.setVisibility(View.VISIBLE);
        }

    }

    private void addTextView(LookupTr lookupTr, CharSequence text) {

        LinearLayout layout = (LinearLayout) findViewById(R.id.activityLookupLayout);

        LayoutInflater lInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Passing the parent with attachToRoot false applies the parent's layout parameters; the
        // view is then added explicitly below.
        View view = lInflater.inflate(R.layout.line_lookup, layout, false);

        TextView textView = (TextView) view.findViewById(R.id.activityLookupDesc);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(text);
        textView.setTag(lookupTr);

        layout.addView(view);
    }

    private void addSourceTextView(CharSequence text) {

        LinearLayout layout = (LinearLayout) findViewById(R.id.activityLookupLayout);

        LayoutInflater lInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = lInflater.inflate(R.layout.line_lookup_source, layout, false);

        TextView textView = (TextView) view.findViewById(R.id.sourceTextView);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(text);
        // Link spans from the HTML are shown without underlines.
        Helper.stripUnderlines(textView);

        layout.addView(view);
    }

    /**
     * Candidates are user dictionaries, meaning those with no system dictionary id, whose language
     * pair matches the lookup in either direction. The first active candidate is used at once.
     * Otherwise the outcome depends on how many candidates there are: none offers to create a
     * dictionary, one is used directly, and several are offered in a list.
     */
    private void addNewWord(final LookupTr lookupTr) {
        final List<Dictionary> dictionaries = new ArrayList<>();
        List<Dictionary> allDictionaries = DataHelper.getDictHelper().getList();

        for (Dictionary dictionary: allDictionaries) {
            if (dictionary.getSystemDictionaryId() == null &&
                dictionary.getNativeLanguage()!=null && dictionary.getTranslateLanguage()!=null &&
                 ((dictionary.getNativeLanguage().equals(langFrom) && dictionary.getTranslateLanguage().equals(langTo)) ||
                 (dictionary.getNativeLanguage().equals(langTo) && dictionary.getTranslateLanguage().equals(langFrom)))) {

                if (dictionary.isActive()) {
                    addNewWord(lookupTr, dictionary);
                    return;
                }
                dictionaries.add(dictionary);
            }
        }

        if (dictionaries.size() == 0) {
            Locale localeFrom = new Locale(langFrom);
            Locale localeTo = new Locale(langTo);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.activity_lookup_no_dictionary)
                    .setIcon(R.drawable.ic_warning_128)
                    .setMessage(String.format(getString(R.string.activity_lookup_create_dictionary),
                            localeFrom.getDisplayLanguage(), localeTo.getDisplayLanguage()))
                    .setNegativeButton(R.string.alert_dialog_no, null)
                    .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            Intent intent = new Intent(LookupActivity.this, DictionaryEditActivity.class);
                            intent.putExtra(DictionaryEditActivity.KEY_NATIVE_LANGUAGE, langFrom);
                            intent.putExtra(DictionaryEditActivity.KEY_TRANSLATE_LANGUAGE, langTo);

                            // Stored only when the user accepts, so onActivityResult can finish
                            // adding this entry after the new dictionary is saved.
                            lookupTrToAdd = lookupTr;

                            startActivityForResult(intent, REQUEST_CREATE_DICTIONARY);
                        }
                    }).show();
        }
        else if (dictionaries.size() == 1) {
            addNewWord(lookupTr, dictionaries.get(0));
        }
        else {
            String[] dicts = new String[dictionaries.size()];
            for (int i = 0; i < dicts.length; i++) {
                dicts[i] = dictionaries.get(i).getName();
            }
            new AlertDialog.Builder(this)
                    .setTitle(R.string.activity_lookup_choose)
                    .setSingleChoiceItems(dicts, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            addNewWord(lookupTr, dictionaries.get(which));
                        }
                    }).show();
        }
    }

    private void addNewWord(LookupTr lookupTr, Dictionary dictionary) {
        String name = null;
        String translation = null;
        String translateExample = null;
        String example = null;

        // The word's orientation follows the dictionary. If its native language is the lookup's
        // source language and the two languages differ, the lemma becomes the name and the meaning
        // the translation. Otherwise the two are swapped, as for a dictionary whose native
        // language is the lookup's target language.
        if (langFrom.equals(dictionary.getNativeLanguage()) && !langFrom.equals(langTo)) {
            name = lookupTr.getLookupDef().getLemma();
            translation = lookupTr.getMean();

            // Only the first example of the entry is passed on, and only if the entry has any.
            if (lookupTr.getExamples().size() > 0) {
                translateExample = lookupTr.getExamples().get(0).getExample();
                example = lookupTr.getExamples().get(0).getExampleTr();
            }
        }
        else {
            name = lookupTr.getMean();
            translation = lookupTr.getLookupDef().getLemma();

            if (lookupTr.getExamples().size() > 0) {
                example = lookupTr.getExamples().get(0).getExample();
                translateExample = lookupTr.getExamples().get(0).getExampleTr();
            }
        }

        Intent intent = new Intent(this, EditActivity.class);
        // The dictionary is identified to the editor by its server id.
        intent.putExtra(EditActivity.KEY_DICTIONARY_ID, dictionary.getServerId());
        intent.putExtra(EditActivity.KEY_WORD_NATIVE_NAME, name);
        intent.putExtra(EditActivity.KEY_WORD_NATIVE_TRANSLATION, translation);
        intent.putExtra(EditActivity.KEY_WORD_EXAMPLE, translateExample);
        intent.putExtra(EditActivity.KEY_WORD_EXAMPLE_TRANSLATION, example);
        intent.putExtra(EditActivity.KEY_WORD_TRANSCRIPTION, lookupTr.getLookupDef().getTranscription());
        startActivity(intent);
    }

    /**
     * Builds one translation line. The meaning comes first, then each example on a new, doubly
     * indented grey line, then a bold " Syn: " label followed by comma-separated synonyms that
     * each link to a new lookup.
     */
    private void appendWordIdTranslation(final LookupTr lookupTr, SpannableStringBuilder desc) {
        desc.append(lookupTr.getMean());

        for (LookupExample example : lookupTr.getExamples()) {
            String text = "\n\t\t" + example.getExample();
            desc.append(text);
            // Each span start is computed as the current length minus the appended text's length,
            // so only the fragment just added is coloured.
            desc.setSpan(new ForegroundColorSpan(0xFF888888), desc.length() - text.length(), desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if(lookupTr.getSyns().size() > 0){
            String text = "\n\t\t Syn: ";
            desc.append(text);
            desc.setSpan(new StyleSpan(Typeface.BOLD) , desc.length() - text.length(), desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            for (String syn: lookupTr.getSyns()) {
                desc.append(syn);
                ClickableSpan span = createLink(syn);
                desc.setSpan(span, desc.length()-syn.length(), desc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                desc.append(", ");
            }
            // Removes the trailing ", " left after the last synonym. This is safe because the loop
            // ran at least once when the list is non-empty.
            desc.delete(desc.length()-2, desc.length());
        }
    }

    /**
     * The link's behaviour depends on how this screen was opened. In dialog mode it returns the
     * word to the caller through setResult and closes. Otherwise it starts a fresh lookup from
     * this activity, in normal mode, since dialogMode is false on that branch.
     */
    private ClickableSpan createLink(final String syn) {
        return new ClickableSpan() {
            @Override
            public void onClick(View textView) {

                boolean dialogMode = getIntent().hasExtra(DialogMode);
                if (dialogMode) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra(LEMMA_KEY, syn);
                    returnIntent.putExtra(LANG_FROM_KEY, langFrom);
                    returnIntent.putExtra(LANG_TO_KEY, langTo);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } else {
                    lookupWord(syn, langFrom, langTo, dialogMode, LookupActivity.this);
                }
            }
        };
    }

    /**
     * Reduces the text to candidate lemmas. Several candidates are offered in a chooser, one opens
     * directly, and none shows a toast. Exceptions from the dictionary are only logged, so the
     * user then sees nothing.
     */
    public static void lookupWord(final String text, final String langFrom, final String langTo, final boolean dialogMode, final Activity context) {
        try {
            final CharSequence[] lemmas = findLemmas(text, langFrom, context);

            if (lemmas.length> 0) {
                if (lemmas.length> 1) {
                   new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.activity_lookup_entry))
                            .setItems(lemmas, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(lemmas[which], langFrom, langTo, dialogMode, context);
                        }
                    }).show();
                }
                else {
                    startActivity(lemmas[0], langFrom, langTo, dialogMode, context);
                }
            }
            else {
                Toast.makeText(context, context.getString(R.string.activity_lookup_not_found, langFrom, langTo), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    /**
     * Splits on every non-word character, drops empty pieces and duplicates, and keeps the words
     * in first-seen order. The duplicate check is case-sensitive. For "Hello, hello world" the
     * split gives "Hello", "", "hello" and "world", so three words are offered in a chooser. Text
     * with no word characters does nothing.
     */
    public static void lookupText(String text, final String langFrom, final String langTo, final boolean dialogMode, final Activity context) {
        String [] splitTokens = text.split("[\\W]");
        final List<String> tokens = new ArrayList<String>();
        for (String word : splitTokens) {
            if (!word.trim().isEmpty() && !tokens.contains(word.trim())) {
                tokens.add(word);
            }
        }

        if (tokens.size()>0) {
            if (tokens.size() > 1) {

                splitTokens = new String[tokens.size()];
                final String[] tokensCharSequence = tokens.toArray(splitTokens);

                new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.activity_lookup_word))
                        .setItems(tokensCharSequence, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                lookupWord(tokens.get(which), langFrom, langTo, dialogMode, context);
                            }
                        }).show();
            } else {
                lookupWord(tokens.get(0), langFrom, langTo, dialogMode, context);
            }
        }
    }

    /**
     * In dialog mode the marker extra is added and the activity is started for a result with
     * request code 0. This lets the caller receive the lemma that createLink returns.
     */
    private static void startActivity(CharSequence lemma, String langFrom, String langTo, boolean dialogMode, Activity context) {
        Intent intent = new Intent(context, LookupActivity.class);
        intent.putExtra(LEMMA_KEY, lemma);
        intent.putExtra(LANG_FROM_KEY, langFrom);
        intent.putExtra(LANG_TO_KEY, langTo);

        if (dialogMode) {
            intent.putExtra(DialogMode, DialogMode);
            context.startActivityForResult(intent, 0);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Returns stems only when the source language matches the local dictionary. If the stems
     * include the exact input, only the input is kept. For example, "running" with stems ["run",
     * "running"] yields ["running"], while stems ["run"] yield ["run"]. An empty stem list gives
     * an empty array. For other languages the text is returned as the only lemma.
     */
    public static CharSequence[] findLemmas(String text, String langFrom, Context context) throws Exception {
        List<CharSequence> lemmas = new ArrayList<CharSequence>();

        if (DictionaryHelper.getDict().getDirection().getFrom().equals(langFrom)) {
            List<String> stems = DictionaryHelper.getDict().getStems(text);
            for (String stem: stems) {
                lemmas.add(stem);
            }

            if (lemmas.contains(text)) {
                lemmas.clear();
                lemmas.add(text);
            }
        }
        else {
            lemmas.add(text);
        }
        CharSequence[] result = new CharSequence[lemmas.size()];
        return lemmas.toArray(result);
    }

    public void sound_onClick(View view) {
        // Reached only when the sound button is visible, meaning translation and its sound URI are
        // present. The implicit play intent is converted to an explicit one before starting the
        // service.
        Intent intent = new Intent("com.abbyy.mobile.lingvo.intent.action.PLAY_SOUND", Uri.parse(translation.getSoundUri()));
        startService(Helper.createExplicitFromImplicitIntent(this, intent));
    }

    public void lingvo_onClick(View view) {
        TranslationContract.Intents.openArticle(this, translation.getArticleUri());
    }

    public void translation_onClick(View view) {
        // Clearing first ensures that only one line is bold and only one action mode exists at a
        // time.
        clearSelection();

        TextView textview = (TextView) view;
        // Header and source lines carry no LookupTr tag, so tapping them only clears the
        // selection.
        if (textview.getTag() != null && textview.getTag() instanceof LookupTr) {

            LookupTr lookupTr = (LookupTr) textview.getTag();
            textview.setTypeface(Typeface.DEFAULT_BOLD);
            selectedTextView = textview;

            actionMode = startActionMode(new ActionModeCallback(lookupTr));
        }
    }

    private void clearSelection() {
        if (selectedTextView != null) {
            selectedTextView.setTypeface(null);
            selectedTextView = null;
        }

        // Finishing the mode triggers onDestroyActionMode, which nulls actionMode and the
        // selection.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Binds the action mode to the entry of the tapped line, so the add action works on that entry
     * even though the activity's fields are reset when the mode ends.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        LookupTr lookupTr;

        public ActionModeCallback(LookupTr lookupTr) {
            this.lookupTr = lookupTr;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_lookup_action_mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = false;
            switch (item.getItemId()) {
                case R.id.action_new_word:
                    // The mode is closed after starting the add flow, which restores the line's
                    // normal typeface through onDestroyActionMode.
                    addNewWord(lookupTr);
                    result = true;
                    mode.finish();     // Action picked, so close the CAB
                    break;
                default:
                    break;
            }
            return result;
        }


        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs for every way the mode ends, including the back button and clearSelection, so
            // the bold line and the stored references are always reset here.
            actionMode = null;
            if (selectedTextView != null) {
                selectedTextView.setTypeface(null);
            }
            selectedTextView = null;
        }
    }
}
