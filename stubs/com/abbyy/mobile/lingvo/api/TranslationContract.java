/*
 * Stand-in for the contract of the Lingvo dictionary app: the content provider the app asks for
 * translations and the intent that opens an article there. It is another app's interface; with
 * no such app installed no provider answers, and the app's own fallbacks run.
 */
package com.abbyy.mobile.lingvo.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class TranslationContract {

    public static final Uri AUTHORITY_URI = Uri.parse("content://com.abbyy.mobile.lingvo.translation");

    private TranslationContract() {
    }

    public static final class Translations {

        private static final String PATH = "translations";

        private Translations() {
        }

        /**
         * Builds the URI that asks the provider for the translations of a text between two
         * languages.
         */
        public static final class UriBuilder {

            private final String text;
            private String sourceLanguage;
            private String targetLanguage;

            public UriBuilder(String text) {
                this.text = text;
            }

            public UriBuilder setSourceLanguage(String language) {
                sourceLanguage = language;
                return this;
            }

            public UriBuilder setTargetLanguage(String language) {
                targetLanguage = language;
                return this;
            }

            public Uri build() {
                Uri.Builder builder = AUTHORITY_URI.buildUpon().appendPath(PATH).appendQueryParameter("text", text);
                if (sourceLanguage != null) {
                    builder.appendQueryParameter("source", sourceLanguage);
                }
                if (targetLanguage != null) {
                    builder.appendQueryParameter("target", targetLanguage);
                }
                return builder.build();
            }
        }
    }

    public static final class Intents {

        private Intents() {
        }

        /**
         * Opens the article (a URI the provider handed out) in the dictionary app.
         */
        public static void openArticle(Context context, String articleUri) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(articleUri));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
