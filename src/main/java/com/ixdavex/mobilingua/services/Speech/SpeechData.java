/*
 * Holds one item to be spoken: its text, language, SpeechType tag and pause value, all set only in
 * the constructor.
 */
package com.ixdavex.mobilingua.services.Speech;

public class SpeechData
{
    private String text;
    private String language;
    /**
     * Despite its name, this holds a SpeechType tag, not a numeric id.
     */
    private SpeechType speechId;
    private int pause;

    public SpeechData(String text, String language, SpeechType speechId, int pause)
    {
        this.text = text;
        this.language = language;
        this.speechId = speechId;
        this.pause = pause;
    }

    public String getLanguage()
    {
        return language;
    }

    public int getPause()
    {
        return pause;
    }
    
    public SpeechType getSpeechId()
	{
		return speechId;
	}

    public String getText()
    {
        return text;
    }
}
