/*
 * Keeps per-string usage counts for emoji so the most used ones can be listed first. load reads
 * earlier counts from SharedPreferences under a key prefix. It then seeds any unseen items from
 * the layout's first group, and recordUsage bumps counts in memory. save writes every count back,
 * and getTopWords ranks them. load must run before save, because prefs and prefix are only set
 * there. The counts map is static, so every caller shares it.
 */
package com.lanveria.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.DTAD.Gold.Glitter.Keyboard.R;
import com.lanveria.EmoView;
import com.lanveria.menu.EmoLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EmoRecents {
    /**
     * Lazily created by getInstance with no locking, so the first call is expected to happen on
     * one thread.
     */
    public static EmoRecents instance;
    private SharedPreferences prefs;
    private static HashMap<String, Integer> counts = new HashMap<>();
    private String prefix;
    public EmoLayout.EmoGroup group;
    private EmoRecents() { }

    public static EmoRecents getInstance() {
        if (instance == null) {
            instance = new EmoRecents();
        }
        return instance;
    }

    /**
     * Clears the counts, then restores the saved ones. Seeding only fills keys the saved data
     * lacks, so a stored count is never overwritten by a seed value.
     */
    public void load(Context context, EmoLayout layout) {
    	prefs = context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        group = layout.groups[0];
        counts.clear();
        prefix = context.getString(R.string._key_StringUsedTimes_);
        counts.putAll(loadSavedCounts());
        int grpLen = group.items.length;
        String name = group.name;
        // Seed missing entries from the first group, earlier items weighted higher
        for (int i = 0; i < grpLen; i++) {
            String str = EmoView.decodeEmoji(name, group.items[i]);
            if (str.length() > 0 && EmoView.hasGlyph(str) && !counts.containsKey(str)) {
                // Item 0 gets 32 and item 5 gets 27, so the group's own order decides ties among
                // unused emoji. An item past index 32 gets a negative seed.
                counts.put(str, 32 - i);
            }
        }
    }

    /**
     * Only keys that start with the prefix and have something after it are kept. The remainder
     * becomes the emoji key, so a key equal to the bare prefix is skipped.
     */
    private HashMap<String, Integer> loadSavedCounts() {
        HashMap<String, Integer> dictionary = new HashMap<>();
        Set<String> keys = prefs.getAll().keySet();
        int preLen = prefix.length();
        for (String key : keys) {
            if (key.startsWith(prefix) && key.substring(preLen).length() > 0) {
                dictionary.put(key.substring(preLen), prefs.getInt(key, 0));
            }
        }
        return dictionary;
    }

    public void save() {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            editor.putInt(prefix + entry.getKey(), entry.getValue());
        }
        // apply writes asynchronously, so save returns before the data reaches storage.
        editor.apply();
    }

    /**
     * Sorts a copy of the entries by count, highest first. It always returns exactly 32 slots,
     * padding with empty strings when fewer strings are known. For example, with 20 counts, slots
     * 20 to 31 are "".
     */
    public String[] getTopWords() {
        List<Map.Entry<String, Integer>> countsList = new ArrayList<>(counts.entrySet());
        Collections.sort(countsList, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                return o2.getValue() - o1.getValue();
            }
        });
        String[] topWords = new String[32];
        for (int i = 0; i < topWords.length; i++) {
            if (i < countsList.size()) {
                topWords[i] = countsList.get(i).getKey();
            } else {
                topWords[i] = "";
            }
        }
        return topWords;
    }

    /**
     * Changes only the in-memory map, so a count is lost unless save runs afterwards.
     */
    public void recordUsage(String key) {
        int count = 0;
        if (counts.containsKey(key))
            count = counts.get(key);
        count++;
        counts.put(key, count);
    }
}
