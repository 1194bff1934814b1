/*
 * Holds emoji groups, each with a name and an array of named coded items.
 */
package com.lanveria.menu;

public class EmoLayout {
    public EmoGroup[] groups;
    public class EmoGroup {
        public String name;
        public EmoCode[] items;
        /**
         * The name is compared to "Frequently Used", ignoring case.
         */
        public boolean isFrequentlyUsed() {
            return "Frequently Used".equalsIgnoreCase(name);
        }
    }
    public class EmoCode {
        public String name;
        public String value;
    }
}
