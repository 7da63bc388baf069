/*
 * Lays out a crossword on a fixed grid from the ids in the shared TestContainer words list,
 * greedily placing each word where it shares the most letters with the words already placed.
 * findWords resets the grid and shuffles the words. It then asks tryWord for the best spot of
 * every remaining word, commits the best one through updateTable, and stops when nothing fits.
 * getSumMax returns the total of shared letters in the last layout, which callers use to compare
 * repeated calls.
 */
package com.ixdavex.mobilingua.activities.cross;

import com.ixdavex.mobilingua.TestContainer;
import com.ixdavex.mobilingua.db.DataHelper;
import com.ixdavex.mobilingua.db.data.Word;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

// Помощник в заполнении кроссворда
public class CrossHelper {

    /**
     * Pads both ends of every word during placement, so no letter of another word can sit right
     * before or after it in the same line. Names that contain this character are skipped.
     */
    public final static char EMPTY = ' ';

    /**
     * Indexed [x][y]: 0 marks an untouched cell, EMPTY a padding cell, and any other char a placed
     * letter.
     */
    private char table[][];
    /**
     * Bit 1 marks a cell used by a horizontal word, and bit 2 a cell used by a vertical word.
     */
    private byte tableDirect[][];
    private int countX;
    private int countY;

    /**
     * Sum of the shared-letter counts of the words placed by the last findWords call.
     */
    private int sumMax;

    public CrossHelper(int countX, int countY) {
        this.countX = countX;
        this.countY = countY;
    }

    // Находим слова
    public List<CrossWord> findWords() {

        table = new char[countX][countY];
        tableDirect = new byte[countX][countY];
        sumMax = 0;

        List<UUID> wordsSource = new ArrayList<>(TestContainer.getInstance().getWordsList());

        // задаем случайный порядок слов
        Random random = new Random();
        // Shuffles so repeated calls give different layouts; any word, the last one too, can take
        // place i.
        for (int i = 0; i < wordsSource.size() - 1; i++) {
            int k = i + random.nextInt(wordsSource.size() - i);
            UUID temp = wordsSource.get(k);
            wordsSource.set(k, wordsSource.get(i));
            wordsSource.set(i, temp);
        }

        List<CrossWord> words = new ArrayList<>();
        List<CrossWord> crossWords = new ArrayList<>();

        // заполняем список слов для поиска
        for (UUID wordId : wordsSource) {

            Word w = DataHelper.getWordHelper().get(wordId);
            // Не добавляем слова, которые содержат в себе EMPTY
            if (! w.getCrossName().contains(String.valueOf(EMPTY))) {
                // For example, a cross name CAT becomes the text " CAT " of length 5, and tryWord
                // later replaces the position 0,0.
                CrossWord crossWord = new CrossWord(0, 0, EMPTY + w.getCrossName() + EMPTY, true, 0, w);
                words.add(crossWord);
            }
        }

        int sum = 0;
        // Each round places the remaining word with the highest score, the earliest in shuffled
        // order on ties. The loop ends once every word is placed, or when no word fits and sum
        // stays -1.
        while (words.size() > 0 && sum >= 0) {
            CrossWord bestWord = null;
            sum = -1;
            // пытаемся вставить каждое слово
            for (CrossWord crossWord : words) {
                int eq = tryWord(crossWord);
                if (eq > sum) {
                    sum = eq;
                    bestWord = crossWord;
                }
            }

            if (bestWord != null) {
                sumMax += sum;
                updateTable(bestWord);
                words.remove(bestWord);
                crossWords.add(bestWord);
            }

        }

        for (CrossWord crossWord : crossWords) {
            // The padding is then dropped: the text becomes blanks as long as the name, and the
            // start moves one cell past the leading pad. So CAT placed at x 3 ends up at x 4 with
            // three blanks.
            crossWord.setText(crossWord.getWord().getCrossName().replaceAll(".", String.valueOf(EMPTY)));
            if (crossWord.isHorizontal())
                crossWord.setX(crossWord.getX() + 1);
            else
                crossWord.setY(crossWord.getY() + 1);
        }

        return crossWords;
    }

    // Пытаемся вставить слово
    private int tryWord(CrossWord crossWord) {

        String word = crossWord.getText();
        int maxSum = -1;
        int maxSumX = -1;
        int maxSumY = -1;
        boolean maxIsHorizontal = true;

        // Visits columns outward from the middle; for countX 20 the order is 10, 11, 9, 12, 8 and
        // so on down to 0, with 20 skipped. Since only a strictly better score replaces the best,
        // ties go to the spot nearest the middle, and in the same cell horizontal wins over
        // vertical.
        for (int x = countX / 2, dx = 1; x <= countX && x >= 0; x += dx, dx = dx < 0 ? -(dx - 1) : -(dx + 1)) {
            // Skips starts outside the grid. A horizontal word needs its padded length up to the
            // right edge only, a vertical one up to the bottom edge only.
            if (x >= countX) {
                continue;
            }
            for (int y = countY / 2, dy = 1; y <= countY && y >= 0; y += dy, dy = dy < 0 ? -(dy - 1) : -(dy + 1)) {
                if (y >= countY) {
                    continue;
                }

                int eq;
                boolean correct;

                eq = 0;
                correct = x <= countX - word.length();
                for (int i = 0; correct && i < word.length(); i++) {
                    char tc = table[x + i][y];
                    // A cell rejects the word if it already belongs to a word of the same
                    // direction or holds a different character. Only matching letters add to the
                    // score; matching padding does not.
                    if ((tableDirect[x + i][y] & 1) != 0 || (tc != 0 && tc != word.charAt(i))) {
                        eq = -1;
                        correct = false;
                        break;
                    } else if (tc != EMPTY && tc == word.charAt(i)) {
                        eq++;
                    }
                }
                if (correct && eq > maxSum) {
                    maxSum = eq;
                    maxSumX = x;
                    maxSumY = y;
                    maxIsHorizontal = true;
                }

                eq = 0;
                correct = y <= countY - word.length();
                for (int i = 0; correct && i < word.length(); i++) {
                    char tc = table[x][y + i];
                    if ((tableDirect[x][y + i] & 2) != 0 || (tc != 0 && tc != word.charAt(i))) {
                        eq = -1;
                        correct = false;
                        break;
                    } else if (tc != EMPTY && tc == word.charAt(i)) {
                        eq++;
                    }
                }
                if (correct && eq > maxSum) {
                    maxSum = eq;
                    maxSumX = x;
                    maxSumY = y;
                    maxIsHorizontal = false;
                }
            }
        }

        // When no spot fits, the position -1,-1 is stored and -1 is returned, and findWords never
        // picks that word.
        crossWord.setX(maxSumX);
        crossWord.setY(maxSumY);
        crossWord.setHorizontal(maxIsHorizontal);

        return maxSum;
    }

    private void updateTable(CrossWord crossWord) {
        int x = crossWord.getX();
        int y = crossWord.getY();
        if (crossWord.isHorizontal()) {
            for (int i = 0; i < crossWord.getText().length(); i++) {
                table[x + i][y] = crossWord.getText().charAt(i);
                // The direction is assigned rather than combined, so a crossing cell keeps only
                // the mark of the word written last.
                tableDirect[x + i][y] = 0x1;
            }
        } else {
            for (int i = 0; i < crossWord.getText().length(); i++) {
                table[x][y + i] = crossWord.getText().charAt(i);
                tableDirect[x][y + i] = 0x2;
            }
        }
    }

    public int getSumMax() {
        return sumMax;
    }
}
