/*
 * Tags that SpeechData carries to mark what kind of phrase is spoken.
 */
package com.ixdavex.mobilingua.services.Speech;

public enum SpeechType
{
	Number,
    Native,
    TranslateYes,
    TranslateNo,
    TranslateNotSure,
	Results,
	Revise,
    Translate,
	None,
	Other,
}
