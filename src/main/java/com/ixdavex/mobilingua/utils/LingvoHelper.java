/*
 * Looks up word translations through the Lingvo content provider, using the source and target
 * languages from PreferenceStore. isAvailable checks that the provider can be reached.
 * findTranslation queries it and returns the article and sound URIs of the first row whose heading
 * equals the text exactly.
 */
package com.ixdavex.mobilingua.utils;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.abbyy.mobile.lingvo.api.TranslationContract;

public class LingvoHelper {

    private final Context context;

    public LingvoHelper(Context context)
    {
        this.context = context;
    }

    public boolean isAvailable()
    {
        // A non-null client means a provider answers this authority; it is released at once
        // because only its presence matters.
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(TranslationContract.AUTHORITY_URI);
        Boolean result = (client != null);
        if (client != null)
            client.release();
        return result;
    }

    public Translation findTranslation(String translationText)
    {
        // Column order matters: the loop reads heading, article and sound by index 0, 1 and 2.
        String[] projection = new String[] {
                "heading", "article_uri",
                "sound_uri"
        };

        try
        {
            // The method returns null when the cursor is null, no heading matches, or the query
            // throws; the cursor is closed on both the match and the no-match paths.
            Cursor cursor = context.getContentResolver().query(createTranslationUri(translationText), projection, null, null, null);
            if (cursor != null)
                while (cursor.moveToNext())
                {
                    String heading = cursor.getString(0);
                    // The comparison is exact and case-sensitive, so "House" does not match
                    // "house".
                    if (heading.equals(translationText)) {
                        Translation translation = new Translation(cursor.getString(1), cursor.getString(2));
                        cursor.close();
                        return translation;
                    }
                }
            if (cursor != null)
                cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    private Uri createTranslationUri(String text)
    {
        return new TranslationContract.Translations.UriBuilder(text)
                .setSourceLanguage(PreferenceStore.getLanguageFrom())
                .setTargetLanguage(PreferenceStore.getLanguageTo())
                .build();
    }

    public class Translation
    {
        private String articleUri;
        private String soundUri;

        public String getArticleUri() {
            return articleUri;
        }

        public String getSoundUri() {
            return soundUri;
        }

        public Translation(String articleUri, String soundUri)
        {
            this.articleUri = articleUri;
            this.soundUri = soundUri;
        }
    }
}
