/*
 * Walks a shared, static sequence of intro-page entries loaded for the session's valid program id.
 * Each entry is a KeyValue whose key is the page id and whose value is the page type. A caller
 * first fills the sequence with initTargetSeq or initPromoTargetSeq and sets currentPageIndex
 * (MultiProgram resets it to -1). It then steps with getNextIntroPageDicEntry or
 * getPrevIntroPageDicEntry and hands the entry to pushScreenReturnType to get the integer type
 * that picks a screen. Stepping past the last entry yields a generated TABBAR entry instead of a
 * page.
 */
package com.welvelia.activities.common;

import android.util.Log;

import com.welvelia.content.db.IntroPage;
import com.welvelia.model.Session;
import com.welvelia.edgellhtf.R;
import com.welvelia.utilities.KeyValue;

import java.util.Vector;

/**
 * This is used to provide a mechanism to navigate between different IntroPage
 */
public class IntroPageNavigationManager {
    private static final String TAG = IntroPageNavigationManager.class.getSimpleName();
    /**
     * Holds the KeyValue entries of whichever init method ran last; both replace it wholesale, so
     * regular and background pages are never held together. Most accessors expect it to be set
     * before they are called.
     */
    private static Vector targetSeq;
    /**
     * Index of the entry last returned; -1 means before the first entry, so the first
     * getNextIntroPageDicEntry call lands on index 0.
     */
    public static int currentPageIndex = -1;
    /**
     * Set by pushScreenReturnType from the pushed entry's key.
     */
    public static long introPageID;
    /**
     * Raised by getNextIntroPageDicEntry when it runs off the end and cleared again before that
     * call returns, so this class leaves it false between calls.
     */
    public static boolean IsIntroPagesOver = false;

    //Images
    public final static int BACKGROUND_IMG_1 = 1;
    public final static int BACKGROUND_IMG_2 = 2;
    public final static int BACKGROUND_IMG_3 = 3;
    public final static int BACKGROUND_IMG_4 = 4;

    public final static int BACKGROUND_IMG_5 = 5;

    public final static int BACKGROUND_IMG_6 = 6;

    public final static int BACKGROUND_IMG_7 = 7;

    /**
     * Steps back one entry but never below 0: from index 2 it returns entry 1, and from 0 or -1 it
     * returns entry 0.
     */
    public static KeyValue getPrevIntroPageDicEntry() {
        if (currentPageIndex > 0) {
            currentPageIndex--;
        } else {
            currentPageIndex = 0;
        }
        return (KeyValue) targetSeq.elementAt(currentPageIndex);
    }

    /**
     * Advances and returns the next entry. With 3 entries at index 1, it moves to 2 and returns
     * that entry. Called again at 2, the index stays at 2 and a new entry of type TABBAR is
     * returned, so every further call also gets a TABBAR entry. It logs and returns null when no
     * sequence is loaded.
     */
    public static KeyValue getNextIntroPageDicEntry() {
        KeyValue temp;
        if (targetSeq != null) {
            if (currentPageIndex < (targetSeq.size() - 1)) {
                currentPageIndex++;
            } else {
                IsIntroPagesOver = true;
            }
            if (!IsIntroPagesOver) {
                temp = (KeyValue) targetSeq.elementAt(currentPageIndex);
            } else {
                //intro pages are over: entry that leads to the tab bar
                temp = new KeyValue();
                // Fixed key on the generated entry; getIntroPageID reads it back as -9998.
                temp.key = Long.toString(-9998L);
                temp.value = IntroPageType.TABBAR; //IntroPage Type(TAB bar)
                // Cleared here so the next call is decided again from the index alone.
                IsIntroPagesOver = false;
                return temp;
            }
        } else {
            temp = null;
            Log.e(TAG, "Unable to get the target sequence ");
        }
        return temp;
    }

    /**
     * Returns the entry at currentPageIndex, or null when no sequence is loaded; the index must be
     * 0 or more for elementAt to succeed.
     */
    public static KeyValue getCurrentIntroPageDicEntry() {
        Log.i(TAG, "CurrentPageIndex:" + currentPageIndex);

        return (targetSeq == null ? null : (KeyValue) targetSeq.elementAt(currentPageIndex));
    }


    /**
     * Stores the entry's key as introPageID and returns its value parsed as an int page type,
     * which callers switch on to choose the screen.
     */
    public static int pushScreenReturnType(KeyValue temp) {
        introPageID = (temp != null ? Long.parseLong(temp.key) : 0L);
        int screenType = Integer.parseInt(temp.value.toString());
        BaseScreen screen = new BaseScreen(introPageID, screenType);
        return screenType;
    }

    /**
     * Builds an IntroPage from the entry's key parsed as a long; a null entry gives null.
     */
    public static IntroPage getIntroPageFromDicEntry(KeyValue entry) {
        IntroPage page = null;
        if (entry != null) {
            long templongID = Long.parseLong(entry.key.toString());
            page = new IntroPage(templongID);
        }
        return page;
    }

    /**
     * Entry key parsed as a long, or 0 for a null entry.
     */
    public static long getIntroPageID(KeyValue entry) {
        return (entry != null ? Long.parseLong(entry.key) : 0);
    }

    /**
     * Loads the regular pages of the session's valid program id and returns their count. It leaves
     * currentPageIndex unchanged, so callers reset it before stepping.
     */
    public static int initTargetSeq() {
        IntroPage pageTable = new IntroPage();
        targetSeq = pageTable.listRegularPages(Session.getInstance().getValidProgramId());
        return targetSeq.size();
    }

    /**
     * Same as initTargetSeq, but loads the background pages instead.
     */
    public static int initPromoTargetSeq() {
        IntroPage pageTable = new IntroPage();
        targetSeq = pageTable.listBackgroundPages(Session.getInstance().getValidProgramId());
        return targetSeq.size();
    }

    /**
     * True at or past the last entry. With an empty sequence, size minus 1 is -1, so any index
     * counts as the end.
     */
    public static boolean atEndOfSequence() {
        return (currentPageIndex >= (targetSeq.size() - 1) ? true : false);
    }

    /**
     * Maps a background code to a drawable resource id; codes with no case, including 6, return
     * the white background.
     */
    public static int getBackgoundImagePath(int screenCode) {
        int temp = R.drawable.whitebackground;
        switch (screenCode) {
            case BACKGROUND_IMG_1:
                temp = R.drawable.redbacground;
                break;
            case BACKGROUND_IMG_2:
                temp = R.drawable.bluebackground;
                break;
            case BACKGROUND_IMG_3:
                temp = R.drawable.greenbackground;
                break;
            case BACKGROUND_IMG_4:
                temp = R.drawable.orangebackground;
                break;
            case BACKGROUND_IMG_5:
                temp = R.drawable.blackbackground;
                break;
            case BACKGROUND_IMG_7:
                temp = R.drawable.organizationcustombackground;
                break;
            default:
                break;
        }
        return temp;
    }

    public static Vector getTargetSeq() {
        return targetSeq;
    }

    /**
     * Title of the entry two places before the current one, which needs currentPageIndex to be at
     * least 2. A non-null entry always yields a page, so the empty default applies only to a null
     * stored entry.
     */
    public static String getSecondPrevIntroPageTitle() {
        KeyValue temp = (KeyValue) targetSeq.elementAt(currentPageIndex - 2);
        IntroPage page = IntroPageNavigationManager.getIntroPageFromDicEntry(temp);
        String title = "";
        if (page != null) {
            title = page.targetTitle;
        }
        return title;
    }

    /**
     * Title of the entry just before the current one; needs currentPageIndex to be at least 1.
     */
    public static String getPrevIntroPageTitle() {
        KeyValue temp = (KeyValue) targetSeq.elementAt(currentPageIndex - 1);
        IntroPage page = IntroPageNavigationManager.getIntroPageFromDicEntry(temp);
        String title = "";
        if (page != null) {
            title = page.targetTitle;
        }
        return title;
    }

    /**
     * Delegates to getBackgoundImagePath with the same code.
     */
    public static int getBackgroundImg(int screenCode) {
        return getBackgoundImagePath(screenCode);
    }
}
