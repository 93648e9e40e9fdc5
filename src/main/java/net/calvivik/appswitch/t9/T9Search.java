/*
 * Turns a digit string typed on a phone keypad into every letter sequence those keys can spell,
 * and keeps the apps whose T9 name or pinyin matches any of them. filterApps keeps only the usable
 * digits and expands them with the recursive generateAllCombinations. It then tests each app
 * against each sequence, appends each newly matched app to the caller's target list once, and
 * sorts that list at the end. A matched app's t9Query holds the sequence that matched, or the
 * characters PinyinMatcher set. Apps not yet matched have t9Query and searchQuery cleared as they
 * are visited.
 */
package net.calvivik.appswitch.t9;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.util.ExceptionLogger;

/**
 * Filters the given apps by entering the matching T9 characters.
 */
public final class T9Search {

    /**
     * Each entry is indexed by its key digit and starts with the digit itself, so a sequence can
     * keep a literal digit; key 0 has no letters.
     */
    public static final String[] t9Letters = new String[]{"", "10+*#", "2abc", "3def",
            "4ghi", "5jkl", "6mno", "7pqrs", "8tuv", "9xywz"};

    /**
     * Same layout with Cyrillic letters added; the newline is removed before expansion, so key 2
     * offers 2, four Cyrillic letters and a, b, c.
     */
    public static final String[] t9LettersCyrillic = new String[]{"", "10+*#" , "2абвг\nabc", "3дежз\ndef",
            "4ийкл\nghi", "5мноп\njkl", "6рсту\nmno", "7фхцч\npqrs", "8шщъы\ntuv", "9ьэюя\nxywz"};


    /**
     * Changes the visible apps by entering the matching T9 characters.
     *
     * @param context      The context resources
     * @param searchString The original String from the edittext field
     * @param listItems    The original(base) list of items (apps and header items)
     * @param targetList   The result of matching items
     */
    public void filterApps(final Context context, final String searchString,
                           final List<AppItem> listItems,
                           final List<AppItem> targetList) {

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final String t9Lang = settings.getString("t9_lang", "alpha");
        final String localeLang = Locale.getDefault().getDisplayName(Locale.getDefault());
        // A Cyrillic locale is detected when the first character of the locale's own display name
        // falls in U+0400 to U+04FF. The Cyrillic table is used only then, and only when the
        // t9_lang setting is not alpha.
        final boolean charIsCyrillic = localeLang.charAt(0) >= 1024 && localeLang.charAt(0) <= 1279;
        final String[] _t9Letters = charIsCyrillic && !"alpha".equals(t9Lang) ? t9LettersCyrillic : t9Letters;
        final StringBuilder digits = new StringBuilder();
        for (final char c : searchString.toCharArray()) {
            // Only characters from '0' up to one below '0' plus the table length are kept, which
            // is '0' to '9' for both tables; for example "2a3" becomes "23".
            if (c - 48 >= 0 && c - 48 < _t9Letters.length) {
                digits.append(c);
            }
        }
        final String filterText = digits.toString();


        // Which apps are visible
        final Set<AppItem> foundItems = new HashSet<>();

        // Scan all possible combinations of filterText with t9
        final List<String> foundPossibilities = new ArrayList<>();
        // With no digits there are no sequences, so the loops below do nothing, no app is reset
        // and only the sort runs.
        if (!filterText.isEmpty()) {
            generateAllCombinations(filterText, 0, "", foundPossibilities, _t9Letters);
        }


        for (final String possible : foundPossibilities) {
            final boolean matchOneCharacter = possible.length() < 2;

            appLoop:
            for (AppItem appItem : listItems) {
                if (appItem.installed == null) {
                    ExceptionLogger.log(new NullPointerException("no app installed for " + appItem + " blank is " + AppItem.ShortcutManager.placeholderApp));
                    continue appLoop;
                }
                // An app already matched by an earlier sequence keeps its query fields; the others
                // are reset before being tested again.
                if (!foundItems.contains(appItem)) {
                    appItem.t9Query = null;
                    appItem.searchQuery = null;
                }
                if (appItem == AppItem.ShortcutManager.placeholderApp) {
                    continue appLoop;
                }

                boolean matchedPinyin = false;
                boolean found = false;
                // A single-character sequence must match the start of the T9 name or the first
                // letters of a pinyin reading.
                if (matchOneCharacter) {
                    // Compare the beginning of the names
                    matchedPinyin = PinyinMatcher.matchPinyin(possible, appItem, true);
                    if (matchedPinyin || appItem.t9Name.startsWith(possible)) {
                        found = true;
                    }
                }

                if (!found) {
                    // Longer sequences, and the single '#', may match anywhere in the T9 name.
                    if ("#".equals(possible) || possible.length() >= 2) {
                        // starts with '#' or two characters
                        matchedPinyin = PinyinMatcher.matchPinyin(possible, appItem, true);
                        if (matchedPinyin || appItem.t9Name.contains(possible)) {
                            found = true;
                        }
                    }
                }

                if (found) {
                    if (!foundItems.contains(appItem)) {
                        targetList.add(appItem);
                        foundItems.add(appItem);
                    }
                    // A pinyin match has already set t9Query to the matched characters, so it is
                    // only overwritten here for plain name matches; a later matching sequence
                    // replaces an earlier one's query.
                    if (!matchedPinyin) {
                        // Set the matching Characters
                        appItem.t9Query = possible;
                    }
                }
            }
        }
        // Sorting uses AppItem's natural ordering and also covers any items the list already held.
        Collections.sort(targetList);
    }

    /**
     * Generates all letter combinations of the given digits.
     */
    private void generateAllCombinations(String filterText,
                                         int index,
                                         String current,
                                         List<String> possibilities, String[] _t9Letters) {
        // Recursion depth equals the number of digits, and each level multiplies the count by the
        // letters on that key, so "23" gives 4 times 4 = 16 sequences, from "22" to "cf".
        if (index >= filterText.length()) {
            possibilities.add(current);
        } else {
            final int number = filterText.charAt(index) - '0';
            // Key 0 maps to an empty string, so a 0 anywhere ends that branch without adding a
            // sequence, and the whole input yields none.
            final String letters = _t9Letters[number].replace("\n", "");
            for (int j = 0; j < letters.length(); j++) {
                generateAllCombinations(filterText, index + 1, current + letters.charAt(j), possibilities, _t9Letters);
            }
        }
    }
}
