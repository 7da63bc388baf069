/*
 * Holds one crossword entry: its start cell, its direction, the letters typed so far, the Word it
 * answers and whether it has been revealed. CrossView shifts its coordinates and rewrites its text
 * as the user types. It is parcelled for saved state with the Word stored as the index of its
 * server id in the test container's word list, then reloaded from the database on read, so that
 * list must be unchanged when the state is restored.
 */
package com.ixdavex.mobilingua.activities.cross;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixdavex.mobilingua.TestContainer;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Word;

public class CrossWord implements Parcelable
{
    private int x;
    private int y;
    /**
     * Typed letters, one per cell, with a space for each blank cell; the length is the word's
     * length in the grid.
     */
    private String text;
    private boolean horizontal;
    private int num;
    private Word word;
    /**
     * Set once the answer has been revealed and scored.
     */
    private boolean open;

    public CrossWord(int x, int y, String text, boolean horizontal, int num, Word word)
    {
        this.x = x;
        this.y = y;
        this.text = text;
        this.horizontal = horizontal;
        this.num = num;
        this.word = word;
    }

    public int getX()
    {
        return x;
    }

    public void setX(int x)
    {
        this.x = x;
    }

    public int getY()
    {
        return y;
    }

    public void setY(int y)
    {
        this.y = y;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public boolean isHorizontal()
    {
        return horizontal;
    }

    public void setHorizontal(boolean horizontal)
    {
        this.horizontal = horizontal;
    }

    public int getNum()
    {
        return num;
    }

    public void setNum(int num)
    {
        this.num = num;
    }

    public Word getWord()
    {
        return word;
    }

    public void setWord(Word word)
    {
        this.word = word;
    }

    public boolean isOpen()
    {
        return open;
    }

    public void setOpen(boolean open)
    {
        this.open = open;
    }

    /**
     * True when no cell is blank.
     */
    public boolean isCompleted()
    {
        return !getText().contains(String.valueOf(' '));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes the fields in the same order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(text);
        dest.writeInt(x);
        dest.writeInt(y);
        dest.writeInt(num);
        dest.writeInt(TestContainer.getInstance().getWordsList().indexOf(word.getServerId()));
        dest.writeByte((byte) (horizontal ? 1 : 0));
        dest.writeByte((byte) (open ? 1 : 0));
    }

    public static final Parcelable.Creator<CrossWord> CREATOR = new Parcelable.Creator<CrossWord>()
    {
        public CrossWord createFromParcel(Parcel in)
        {
            return new CrossWord(in);
        }

        public CrossWord[] newArray(int size)
        {
            return new CrossWord[size];
        }
    };

    private CrossWord(Parcel in)
    {
        text = in.readString();
        x = in.readInt();
        y = in.readInt();
        num = in.readInt();
        word = DataHelper.getWordHelper().get(TestContainer.getInstance().getWordsList().get(in.readInt()));
        horizontal = in.readByte() == 1;
        open = in.readByte() == 1;
    }

}
