package net.calvivik.appswitch.t9;

import android.text.TextUtils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.util.ExceptionLogger;

/**
 * Filters the given apps by entering the matching pinyin characters.
 */
public final class PinyinMatcher {

    /**
     * Set once loadPinyinData has found or built the dictionary. Later loads then skip the
     * database count.
     */
    public static boolean dictionaryLoaded = false;

    /**
     * Compares the given text with the pinyin to find matches.
     *
     * @param justStarts Compare only the first letter of each pinyin syllable.
     */
    public static boolean matchPinyin(final String term, AppItem appItem, boolean justStarts) {
        // Check each of the pinyin items
        boolean success = false;
        // matchedChars collects the characters of the matched entries. It becomes t9Query only on a
        // full match.
        final StringBuilder matchedChars = new StringBuilder();
        String termCopy = term;
        if (!TextUtils.isEmpty(term) && !TextUtils.isEmpty(appItem.installed.getPinyin())) {
            final String pinyin = appItem.installed.getPinyin();
            // Expects the layout buildPinyinKeys returns: space-separated groups, each made of
            // comma-separated "syllable:character" entries.
            final String[] pinyinInputsList = pinyin.split(" ");
            int matched = 0;
            pinyinLoop:
            for (String pinyinInputListItem : pinyinInputsList) {
                // Each group is one combination of readings: it is matched from the whole term again
                termCopy = term;
                matched = 0;
                matchedChars.setLength(0);
                String[] pinyinInputs = pinyinInputListItem.split(",");
                for (String pinyinInput : pinyinInputs) {
                    // Every entry must contain ':', since parts[1] is read on a match.
                    String[] parts = pinyinInput.split(":");
                    String syllable = parts[0];
                    if (justStarts) {
                        // In justStarts mode only the syllable's first letter is compared, so
                        // "zhong" counts as "z".
                        syllable = "" + parts[0].charAt(0);
                    }
                    // Matches in either direction. Term "zh" matches syllable "zhong" and finishes
                    // there. Term "zhongguo" matches "zhong" and continues with "guo".
                    if (termCopy.startsWith(syllable) || syllable.startsWith(termCopy)) {
                        matched++;
                        // Show the matching t9 characters
                        matchedChars.append(parts[1]);
                        // The matched syllable is consumed only if the term is strictly longer.
                        // Otherwise the whole term is used up and the match succeeds.
                        if (termCopy.startsWith(syllable) && termCopy.length() > syllable.length()) {
                            // Start matching with the next term chunk
                            termCopy = termCopy.substring(syllable.length());
                        } else {
                            success = true;
                            break pinyinLoop;
                        }
                    } else if (matched > 0) {
                        // The match was broken after a previous chunk matched: the next combination
                        continue pinyinLoop;
                    }
                }
            }
        }
        // On failure appItem.t9Query is left untouched.
        if (success && matchedChars.length() > 0) {
            appItem.t9Query = matchedChars.toString();
            return true;
        }
        return false;
    }

    /**
     * @param mRealm Realm instance
     * @param term   Query string
     * @return The space separated pinyin keys for the non-plain characters of the query, or an
     * empty string if there are none.
     */
    public static String buildPinyinKeys(Realm mRealm, String term) {
        String result = null;

        // Each buffer collects "syllable:character" entries for one combination of syllables.
        final List<StringBuilder> keylist = new ArrayList<>();
        // Starts with one empty buffer so the first looked-up character has something to append
        // to.
        keylist.add(new StringBuilder());

        boolean foundPinyin = false;
        for (final char c : term.toCharArray()) {
            // ASCII letters, digits and these symbols are skipped, so only other characters cost a
            // database query.
            if ((c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || c == ' '
                    || c == '\''
                    || c == '&'
                    || c == '+'
                    || c == '-'
                    || c == '/'
                    || c == '_'
                    || c == '@'
                    || c == '.') {
                // Plain characters need no lookup
            } else {
                final String sChar = String.valueOf(c);
                RealmResults<PinyinInverted> filtered = mRealm.where(PinyinInverted.class).equalTo("p", sChar).findAll();
                // Every row for the character is applied in turn, and each row appends to all
                // current buffers.
                for (PinyinInverted inverted : filtered) {
                    // Takes the product of syllables and buffers: 2 buffers and 3 syllables give 6
                    // buffers. The count multiplies with every such character.
                    if (inverted.getT().contains(",")) {
                        // Several syllables: one buffer per syllable and existing buffer
                        String[] options = inverted.getT().split(",");
                        ArrayList<StringBuilder> newBuffer = new ArrayList<>();
                        for (int i = 0; i < options.length; i++) {
                            for (StringBuilder old : keylist) {
                                final StringBuilder add = new StringBuilder(old.toString());
                                newBuffer.add(add);
                                add.append(options[i]).append(":").append(c).append(" ");
                            }
                        }
                        keylist.clear();
                        keylist.addAll(newBuffer);

                    } else {
                        for (final StringBuilder buffer : keylist) {
                            buffer.append(inverted.getT()).append(":").append(c).append(" ");
                        }
                    }
                    foundPinyin = true;
                }
            }
        }

        // result stays null when no character needed a lookup, so an empty string is returned.
        if (foundPinyin) {
            result = "";
            for (final StringBuilder buffer : keylist) {
                if (result.length() > 0) {
                    result += " ";
                }
                // Inside a buffer the entries become comma-separated, and buffers are joined by
                // single spaces, e.g. "s1:X,s2:Y s3:X,s2:Y".
                result += buffer.toString().trim().replace(" ", ",");
            }
        }
        return result == null ? "" : result.trim();
    }

    /**
     * Loads the Pinyin data from a JSON file in the assets
     *
     * @param mRealm Realm instance
     */
    public static void loadPinyinData(final Realm mRealm) {
        InputStream is = null;
        try {
            // Skips the import if this process already loaded it or the Pinyin table has rows.
            if (dictionaryLoaded || mRealm.where(Pinyin.class).findAll().size() != 0) {
            } else {
                is = AppSwapApplication.getContext().getAssets().open("pinyin/data.json");
                // The JSON import and the inverted index are built in one transaction, so they are
                // committed together.
                mRealm.beginTransaction();
                mRealm.createAllFromJson(Pinyin.class, is);
                // Loop through pinyins
                for (Pinyin pinyin : mRealm.where(Pinyin.class).findAll()) {
                    // Instantiate an inverted object for each pinyin letter,
                    // mapping it to the pinyin's syllables
                    for (char c : pinyin.getP().toCharArray()) {
                        // One PinyinInverted row per character of p, keyed by that character and
                        // holding the whole t string.
                        PinyinInverted inverted = mRealm.createObject(PinyinInverted.class, String.valueOf(c));
                        inverted.setT(pinyin.getT());
                    }
                }
                mRealm.commitTransaction();
            }
            // Set on both paths, so later calls skip the database check.
            dictionaryLoaded = true;
        } catch (IOException e) {
            mRealm.cancelTransaction();
        } finally {
            // The asset stream is closed whether or not the import failed. A close failure is only
            // logged.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    ExceptionLogger.log(e);
                }
            }
        }
    }

}
