/*
 * Draws an interactive crossword grid and takes letters for it from touch, hardware keys and the
 * soft keyboard. setWords must run first, once layout params exist: it shifts word coordinates so
 * they start at zero and sizes the grid, and drawing, touch mapping and letter entry all index
 * cells through those shifted coordinates. A tap selects a word and a cursor cell. Typed letters
 * are written into every word crossing that cell, counted in progress against progressMax, and
 * reported to the listener. Opening one word or all words records right or wrong answers in the
 * word data and the shared test container, and finished stops input and shows the answers coloured
 * by correctness.
 */
package com.ixdavex.mobilingua.activities.cross;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.TestContainer;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Word;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CrossView extends View
{
    /**
     * Marks a cell with no letter yet. Progress counting and the backspace step-back both compare
     * against it, and CrossWord.isCompleted looks for the same space.
     */
    private final char EMPTY = ' ';
    /**
     * Drawing area inside the padding, rebuilt in onSizeChanged; every cell's pixel position is
     * offset from its left and top.
     */
    private RectF bounds = new RectF();
    private Paint fillPaint;
    private Paint textPaint;
    private Paint blockPaint;
    private Paint selectPaint;
    private Paint activePaint;

    /**
     * Pixel size of one cell. It comes first from resources (or 50 in the layout editor), then is
     * recomputed as the bounds size divided by the block count on each size change.
     */
    private float blockSizeX;
    private float blockSizeY;

    private int textSize;

    /**
     * Grid width and height in cells, set by setWords from the words' extents.
     */
    private int wBlocks;
    private int hBlocks;

    /**
     * Number of letter cells in the grid. It is recounted in every onDraw, so it is zero until the
     * first draw.
     */
    private int progressMax = 0;
    /**
     * Cells currently holding a letter, raised and lowered in setLetterXY as cells go between
     * blank and filled.
     */
    private int progress = 0;

    /**
     * Zoom factor applied in onMeasure; each zoom step multiplies or divides it by 1.2.
     */
    private double scale = 1;

    /**
     * Cursor as an index into the selected word and as the matching grid cell; the two move
     * together and must stay consistent.
     */
    private int selectPosition;
    private int selectX;
    private int selectY;
    private CrossWord selectedWord;

    /**
     * Set once all answers are shown. Typing and deleting are then ignored, and onDraw colours
     * each cell by correctness.
     */
    private boolean finished;

    private List<CrossWord> words = new ArrayList<>();

    private CrossListener crossListener;

    /**
     * True when every letter cell is filled, whether or not the letters are right.
     */
    public boolean isComplete()
    {
        return progress == progressMax;
    }

    public void setCrossListener(CrossListener crossListener)
    {
        this.crossListener = crossListener;
    }

    /**
     * Takes the list as the grid's own and shifts each word's coordinates in place so the top-left
     * used cell becomes (0,0). Example: horizontal CAT at (3,5) and vertical ARM at (4,4) give min
     * (3,4) and max (6,7), so the grid is 3x3 with CAT moved to (0,1) and ARM to (1,0). Layout
     * params must already exist, because they are resized to the grid.
     */
    public void setWords(List<CrossWord> words)
    {
        this.words = words;

        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;

        for (CrossWord word : words)
        {
            if (word.getX() < minX)
                minX = word.getX();

            if (word.getY() < minY)
                minY = word.getY();

            // A horizontal word spans its length in x and one row in y; a vertical word spans the
            // reverse.
            if (word.isHorizontal())
            {
                if (word.getY() + 1 > maxY)
                    maxY = word.getY() + 1;

                if (word.getX() + word.getText().length() > maxX)
                    maxX = word.getX() + word.getText().length();
            }
            else
            {
                if (word.getX() + 1 > maxX)
                    maxX = word.getX() + 1;

                if (word.getY() + word.getText().length() > maxY)
                    maxY = word.getY() + word.getText().length();
            }
        }

        for (CrossWord word : words)
        {
            word.setX(word.getX() - minX);
            word.setY(word.getY() - minY);
        }

        wBlocks = maxX - minX;
        hBlocks = maxY - minY;

        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = (int) (wBlocks * blockSizeX);
        params.height = (int) (hBlocks * blockSizeY);
        setLayoutParams(params);

        invalidate();
    }

    /**
     * Replaces the selected word's cells with its answer and, the first time the word is opened,
     * scores it against what had been typed before.
     */
    public void openSelectedWord()
    {
        if (selectedWord != null)
        {
            // Captured before clearing, because the clearing and rewriting below change the word's
            // text.
            String typed = selectedWord.getText();
            // deleteLetter blanks the current cell and steps back only from a cell that is already
            // blank, so repeated calls walk the cursor back to the word's first cell, blanking
            // cells on the way.
            while (selectPosition != 0)
            {
                deleteLetter();
            }

            String name = selectedWord.getWord().getCrossName();
            // Writing from position 0 fills the whole answer, and setLetter wraps the cursor back
            // to 0 after the last letter. Crossing words receive the same letters through
            // setLetterXY.
            for (int i = 0; i < name.length(); i++)
            {
                setLetter(name.charAt(i));
            }

            // Scoring happens once per word, so reopening the same word does not record it again.
            if (!selectedWord.isOpen())
            {
                selectedWord.setOpen(true);

                if (!typed.equals(name))
                    markWordIncorrect(selectedWord.getWord());
                else
                    markWordCorrect(selectedWord.getWord());
            }
        }
    }

    /**
     * Reveals every word, scores each word not yet opened, and reports full progress. A wrong
     * answer is marked incorrect only if markIncorrect is set or every cell of the word was typed.
     * With markIncorrect false, a partly typed wrong word is neither marked incorrect nor counted
     * correct.
     */
    public void openAllWords(boolean markIncorrect)
    {
        finished = true;

        for (CrossWord word : words)
            if (!word.isOpen())
            {
                word.setOpen(true);

                String typed = word.getText();
                String name = word.getWord().getCrossName();
                if (!typed.equals(name))
                {
                    if(markIncorrect || word.isCompleted())
                        markWordIncorrect(word.getWord());
                }
                else
                    markWordCorrect(word.getWord());
            }

        invalidate();

        if (crossListener != null)
            crossListener.onProgress(progressMax, progressMax);
    }

    /**
     * In revision mode only the incorrect-list entry is made. Otherwise the word's marked value is
     * lowered, its dates are set to now and it is saved.
     */
    private void markWordIncorrect(Word word)
    {
        if(!TestContainer.getInstance().isRevision())
        {
            word.getTestWordData().setTestDate(new Date());
            word.getTestWordData().decMarked();
            word.setLearnDate(new Date());
            DataHelper.getWordHelper().save(word, true);
        }
        TestContainer.getInstance().getIncorrectWordsList().add(word.getServerId());
    }

    /**
     * Mirror of markWordIncorrect: it raises the marked value and adds one to the shared correct
     * count.
     */
    private void markWordCorrect(Word word)
    {
        if(!TestContainer.getInstance().isRevision())
        {
            word.getTestWordData().setTestDate(new Date());
            word.getTestWordData().incMarked();
            word.setLearnDate(new Date());
            DataHelper.getWordHelper().save(word, true);
        }
        TestContainer.getInstance().setCorrect(TestContainer.getInstance().getCorrect() + 1);
    }

    /**
     * Returning true lets the soft keyboard attach to this view.
     */
    @Override
    public boolean onCheckIsTextEditor()
    {
        return true;
    }

    /**
     * Keyboard input reaches the grid through CrosswordInputConnection, which feeds each character
     * to setLetter.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        outAttrs.actionLabel = null;
        outAttrs.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_NONE;

        return new CrosswordInputConnection(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        super.onTouchEvent(event);

        // Only the finger lift selects, so a drag chooses the cell where it was released.
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            requestFocus();

            float finalX = event.getX();
            float finalY = event.getY();

            // Pixel to cell: with 50 px cells and no padding, a tap at x 130 falls in column 2.
            int x = (int) ((finalX - bounds.left) / blockSizeX);
            int y = (int) ((finalY - bounds.top) / blockSizeY);

            setWord(x, y);
        }
        return true;
    }

    public CrossView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        int fillColor;
        int selectColor;
        int activeColor;
        int strokeColor;

        // In the layout editor preview, fixed sizes and colours are used instead of resources.
        if (!isInEditMode())
        {
            blockSizeX = blockSizeY = (int) getResources().getDimension(R.dimen.cross_block_size);
            textSize = (int) getResources().getDimension(R.dimen.cross_text_size);

            fillColor = ContextCompat.getColor(context, R.color.cross_fill);
            strokeColor = ContextCompat.getColor(context, R.color.cross);
            selectColor = ContextCompat.getColor(context, R.color.cross_select);
            activeColor = ContextCompat.getColor(context, R.color.cross_active);
        }
        else
        {
            blockSizeX = blockSizeY = 50;

            fillColor = Color.BLUE;
            selectColor = Color.YELLOW;
            activeColor = Color.RED;
            strokeColor = Color.GRAY;

            textSize = 40;
        }

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);

        selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectPaint.setStyle(Paint.Style.FILL);
        selectPaint.setColor(selectColor);

        activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        activePaint.setStyle(Paint.Style.FILL);
        activePaint.setColor(activeColor);

        blockPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blockPaint.setStyle(Paint.Style.STROKE);
        blockPaint.setColor(strokeColor);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(strokeColor);
        textPaint.setTextSize(textSize);

        // Hardware keys and the DEL events sent by CrosswordInputConnection both arrive here; only
        // key-down is acted on.
        setOnKeyListener(new OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event)
            {
                boolean res = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    if (keyCode == KeyEvent.KEYCODE_DEL)
                        deleteLetter();
                    else
                    {
                        // Keys with no printable character give 0, which setLetter drops as not a
                        // letter or digit.
                        char letter = (char) (event.getUnicodeChar());
                        setLetter(letter);
                    }

                    // Only the keys the grid takes are consumed; back, volume and the like go on.
                    res = keyCode == KeyEvent.KEYCODE_DEL || Character.isLetterOrDigit(event.getUnicodeChar());
                }
                return res;
            }
        });
    }

    /**
     * Paints in three passes: word cells with their letters, then direction arrows at each word's
     * start, then a blank fill for unused cells and an outline on every cell. The first pass marks
     * the used cells, so the unused-cell pass must come after it.
     */
    @Override
    public void onDraw(Canvas canvas)
    {
        // Marks the cells covered by any word, indexed [x][y]. Indices stay in range because
        // setWords shifted all words into the grid.
        boolean[][] table = new boolean[wBlocks][hBlocks];
        for (CrossWord word : words)
        {
            String typed = word.getText();
            String name = word.getWord().getCrossName();

            for (int i = 0; i < typed.length(); i++)
            {
                int x = word.isHorizontal() ? word.getX() + i : word.getX();
                int y = word.isHorizontal() ? word.getY() : word.getY() + i;
                table[x][y] = true;

                // After finishing, each cell shows the answer letter, on the select colour when
                // the typed letter matched and on the active colour when it did not.
                if (finished)
                {
                    if (typed.charAt(i) == name.charAt(i))
                        drawBlock(canvas, x, y, selectPaint);
                    else
                        drawBlock(canvas, x, y, activePaint);
                    drawLetter(canvas, x, y, name.charAt(i));
                }
                else
                {
                    // While solving, the selected word is highlighted with its cursor cell in the
                    // active colour; other word cells get no fill here.
                    if (word == selectedWord)
                    {
                        if (selectPosition == i)
                            drawBlock(canvas, x, y, activePaint);
                        else
                            drawBlock(canvas, x, y, selectPaint);
                    }

                    drawLetter(canvas, x, y, typed.charAt(i));
                }
            }
        }

        for (CrossWord word : words)
            if (word.isHorizontal())
                drawRight(canvas, word.getX(), word.getY());
            else
                drawDown(canvas, word.getX(), word.getY());

        // Counts letter cells as total minus empty: a 3x3 grid with 5 used cells gives 9 - 4 = 5.
        progressMax = wBlocks * hBlocks;
        for (int wBlock = 0; wBlock < wBlocks; wBlock++)
            for (int hBlock = 0; hBlock < hBlocks; hBlock++)
            {
                if (!table[wBlock][hBlock])
                {
                    drawBlock(canvas, wBlock, hBlock, fillPaint);
                    progressMax--;
                }
                drawBlock(canvas, wBlock, hBlock, blockPaint);
            }
    }

    /**
     * requestLayout makes onMeasure apply the new scale, and the resulting size change recomputes
     * the cell size.
     */
    public void zoomIn()
    {
        scale *= 1.2;
        requestLayout();
    }

    public void zoomOut()
    {
        scale /= 1.2;
        requestLayout();
    }

    /**
     * Ignores the parent's measure specs and asks for the grid size at the current scale. The text
     * size is rescaled here too, so letters follow the zoom.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int blockSize = (int) getResources().getDimension(R.dimen.cross_block_size);

        // Example: 5 columns of 40 px at scale 1.2 give a width of 240 px.
        int w = (int) (wBlocks * blockSize * scale);
        int h = (int) (hBlocks * blockSize * scale);

        textSize = (int) (getResources().getDimension(R.dimen.cross_text_size) * scale);
        textPaint.setTextSize(textSize);

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        float xpad = (float) (getPaddingLeft() + getPaddingRight());
        float ypad = (float) (getPaddingTop() + getPaddingBottom());

        float ww = (float) w - xpad;
        float hh = (float) h - ypad;

        // Cell size is derived from the granted size rather than from resources, so the drawing
        // fits whatever the parent allowed.
        bounds = new RectF(0, 0, ww, hh);
        bounds.offsetTo(getPaddingLeft(), getPaddingTop());

        // Prevents division by zero before words are set; the block sizes then keep their earlier
        // values.
        if (wBlocks != 0)
            blockSizeX = bounds.width() / wBlocks;

        if (hBlocks != 0)
            blockSizeY = bounds.height() / hBlocks;
    }

    /**
     * Writes a letter at the cursor and advances it along the selected word, wrapping to the first
     * cell after the last. Non-letters, and any input after finishing, are ignored. Example: on a
     * 4-letter word at position 3, the letter is written, the position becomes 4 and then resets
     * to 0, and the cursor cell moves back 4 cells.
     */
    private void setLetter(char letter)
    {
        if (!finished)
            if (Character.isLetterOrDigit(letter))
            {
                setLetterXY(letter);

                if (selectedWord != null)
                {
                    selectPosition++;
                    if (selectedWord.isHorizontal())
                        selectX++;
                    else
                        selectY++;

                    if (selectPosition == selectedWord.getText().length())
                    {
                        selectPosition = 0;
                        if (selectedWord.isHorizontal())
                            selectX -= selectedWord.getText().length();
                        else
                            selectY -= selectedWord.getText().length();
                    }
                }
                invalidate();
            }
    }

    /**
     * Changes one character of a word's text, then upper-cases the whole text with the default
     * locale, so typed letters are stored upper-case.
     */
    private void setLetter(CrossWord word, char letter, int position)
    {
        StringBuilder sb = new StringBuilder(word.getText());
        if (sb.charAt(position) != letter)
        {
            sb.setCharAt(position, letter);
            word.setText(sb.toString().toUpperCase(Locale.getDefault()));
        }
    }

    private void deleteLetter()
    {
        // As with typing, a finished crossword ignores deleting.
        if (finished)
            return;

        // The letter before deleting decides the move: a filled cell is only blanked, while a
        // blank one also moves the cursor back one cell. Backspace thus clears, then steps back,
        // and never goes past the first cell.
        char old = 0;
        if (selectedWord != null)
            old = selectedWord.getText().charAt(selectPosition);

        setLetterXY(EMPTY);

        if (selectedWord != null)
        {
            if (old == EMPTY && selectPosition > 0)
            {
                selectPosition--;

                if (selectedWord.isHorizontal())
                    selectX--;
                else
                    selectY--;
            }

            invalidate();
        }
    }

    /**
     * Sets the cursor cell in every word passing through it, so crossing words share the letter.
     * Progress changes only when the cell goes from blank to filled or back, judged from the
     * selected word's copy.
     */
    private void setLetterXY(char letter)
    {
        if (selectedWord != null)
        {
            char ch = selectedWord.getText().charAt(selectPosition);
            if (ch != letter)
            {
                if (ch == EMPTY)
                    progress++;
                if (letter == EMPTY)
                    progress--;

                if (crossListener != null)
                    crossListener.onProgress(progress, progressMax);
            }
        }

        for (CrossWord word : words)
        {
            // A horizontal word holds the cell when it is on the same row and the column lies
            // within its length; the index within the word is the column offset.
            if (word.isHorizontal() && (word.getY() == selectY) && (selectX >= word.getX()) && (selectX < word.getX() + word.getText().length()))
                setLetter(word, letter, selectX - word.getX());

            if (!word.isHorizontal() && (word.getX() == selectX) && (selectY >= word.getY()) && (selectY < word.getY() + word.getText().length()))
                setLetter(word, letter, selectY - word.getY());
        }
    }

    /**
     * Finds the horizontal and vertical words passing through the tapped cell; if several match in
     * one direction, the last in list order is kept. The selection is cleared first, so a tap on
     * an empty cell leaves nothing selected.
     */
    private void setWord(int x, int y)
    {
        selectedWord = null;

        selectX = x;
        selectY = y;

        CrossWord h = null;
        CrossWord v = null;

        for (CrossWord word : words)
        {
            if (word.isHorizontal() && (word.getY() == y) && (x >= word.getX()) && (x < word.getX() + word.getText().length()))
            {
                h = word;
            }

            if (!word.isHorizontal() && (word.getX() == x) && (y >= word.getY()) && (y < word.getY() + word.getText().length()))
            {
                v = word;
            }
        }

        if(h != null && v != null)
        {
            // The cell belongs to two words: let the user choose the direction
            CrossWord hWord = h;
            CrossWord vWord = v;
            AlertDialog.Builder setDialog = new AlertDialog.Builder(getContext());
            setDialog.setItems(R.array.cross_directions, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Item 0 of the direction list picks the horizontal word.
                    selectedWord = (which == 0) ? hWord : vWord;

                    selectWord();
                }
            }).show();
        }
        else if(h != null)
            selectedWord = h;
        else if (v != null)
            selectedWord = v;

        // While the dialog is pending, selectedWord is still null here, so this call does nothing
        // and the dialog callback makes the selection later.
        selectWord();
    }

    /**
     * Places the cursor on the tapped cell within the chosen word and tells the listener which
     * word is active.
     */
    private void selectWord()
    {
        if(selectedWord != null)
        {
            if (selectedWord.isHorizontal())
                selectPosition = selectX - selectedWord.getX();
            else
                selectPosition = selectY - selectedWord.getY();

            if (crossListener != null)
                crossListener.onWordSelected(selectedWord.getWord());

            invalidate();
        }
    }

    /**
     * Pixel position of the selected word's first cell, or 0 when nothing is selected.
     */
    public int getSelectedWordX()
    {
        return selectedWord == null ? 0 : (int) (bounds.left + selectedWord.getX() * blockSizeX);
    }

    public int getSelectedWordY()
    {
        return selectedWord == null ? 0 : (int) (bounds.top + selectedWord.getY() * blockSizeY);
    }

    private void drawBlock(Canvas canvas, int x, int y, Paint paint)
    {
        canvas.drawRect(bounds.left + x * blockSizeX, bounds.top + y * blockSizeY,
                bounds.left + (x + 1) * blockSizeX, bounds.top + (y + 1) * blockSizeY, paint);
    }

    /**
     * Centres the glyph horizontally and places the baseline above the cell bottom by twice the
     * vertical slack. With 50 px cells and 40 px text, the baseline sits 10 px above the bottom.
     */
    private void drawLetter(Canvas canvas, int x, int y, char ch)
    {
        String text = String.valueOf(ch);
        float xx = (blockSizeX - textPaint.measureText(text)) / 2;
        float yy = (blockSizeY - textSize) / 2;

        canvas.drawText(text, bounds.left + x * blockSizeX + xx, bounds.top + (y + 1) * blockSizeY - 2 * yy, textPaint);
    }

    /**
     * Draws a thin triangle on the cell's left edge, pointing right and one ninth of a cell deep,
     * marking where a horizontal word starts.
     */
    private void drawRight(Canvas canvas, int x, int y)
    {
        float xx = bounds.left + x * blockSizeX;
        float yy = bounds.top + y * blockSizeY;

        Path path = new Path();
        path.moveTo(xx, yy);
        path.lineTo(xx + (blockSizeX / 9), yy + (blockSizeY / 2));
        path.lineTo(xx, yy + blockSizeY);
        path.lineTo(xx, yy);

        canvas.drawPath(path, textPaint);
    }

    /**
     * Draws the same marker on the top edge, pointing down, for the start of a vertical word.
     */
    private void drawDown(Canvas canvas, int x, int y)
    {
        float xx = bounds.left + x * blockSizeX;
        float yy = bounds.top + y * blockSizeY;

        Path path = new Path();
        path.moveTo(xx, yy);
        path.lineTo(xx + blockSizeX, yy);
        path.lineTo(xx + blockSizeX / 2, yy + (blockSizeY / 9));
        path.lineTo(xx, yy);

        canvas.drawPath(path, textPaint);
    }

    /**
     * Carries the view's state across recreation; both methods must write and read the fields in
     * one fixed order.
     */
    static class SavedState extends View.BaseSavedState
    {
        int selectPosition;
        int selectX;
        int selectY;

        int progress;
        int progressMax;

        boolean finished;

        double scale;

        List<CrossWord> words;
        /**
         * Index of the selected word in words, or -1 when none is selected.
         */
        int selectedWord;

        SavedState(Parcelable superState)
        {
            super(superState);
        }

        //required field that makes Parcelables from a Parcel
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>()
        {
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };

        private SavedState(Parcel in)
        {
            super(in);

            selectPosition = in.readInt();
            selectX = in.readInt();
            selectY = in.readInt();

            progress = in.readInt();
            progressMax = in.readInt();

            // Booleans are stored as 1 or 0.
            finished = in.readInt() == 1;

            scale = in.readDouble();

            words = new ArrayList<>();
            // Each word is rebuilt through CrossWord.CREATOR, which reloads its Word from the
            // database.
            in.readTypedList(words, CrossWord.CREATOR);

            selectedWord = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);

            dest.writeInt(selectPosition);
            dest.writeInt(selectX);
            dest.writeInt(selectY);

            dest.writeInt(progress);
            dest.writeInt(progressMax);

            dest.writeInt(finished ? 1 : 0);

            dest.writeDouble(scale);

            dest.writeTypedList(words);

            dest.writeInt(selectedWord);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        ss.selectPosition = selectPosition;
        ss.selectX = selectX;
        ss.selectY = selectY;

        ss.progress = progress;
        ss.progressMax = progressMax;

        ss.finished = finished;

        ss.scale = scale;

        ss.words = words;

        // Saved as a list index, because the word objects are rebuilt on restore.
        ss.selectedWord = words.indexOf(selectedWord);
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        if (!(state instanceof SavedState))
        {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        selectPosition = ss.selectPosition;
        selectX = ss.selectX;
        selectY = ss.selectY;

        progress = ss.progress;
        progressMax = ss.progressMax;

        finished = ss.finished;

        scale = ss.scale;

        // setWords rebuilds the grid size and layout; the saved coordinates are already
        // zero-based, so nothing shifts.
        setWords(ss.words);

        if (ss.selectedWord >= 0)
            selectedWord = words.get(ss.selectedWord);
    }

    public boolean isFinished()
    {
        return finished;
    }

    /**
     * Connects the soft keyboard to the grid: text goes letter by letter to setLetter, and a
     * one-character backspace becomes DEL key events for the key listener.
     */
    class CrosswordInputConnection extends BaseInputConnection
    {

        public CrosswordInputConnection(View targetView)
        {
            super(targetView, false);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition)
        {
            for (int i = 0; i < text.length(); i++)
            {
                setLetter(text.charAt(i));
            }

            return true;
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition)
        {
            for (int i = 0; i < text.length(); i++)
                setLetter(text.charAt(i));

            // Composing text is finished straight away, because its letters are already in the
            // grid.
            finishComposingText();

            return true;
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength)
        {
            if (beforeLength == 1 && afterLength == 0)
            {
                // Backspace
                sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }

            return super.deleteSurroundingText(beforeLength, afterLength);
        }

    }
}
