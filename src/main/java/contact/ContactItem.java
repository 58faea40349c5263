/*
 * Builds one key from a contact's name that serves both for sorting and for search. Each character
 * becomes exactly one upper-case character, and Chinese characters are mapped through their GB2312
 * code and a table of block starts. Because of this, initials stays index-aligned with the name.
 * getId and compareTo turn the key into section letters and list order.
 */
package contact;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * A contact in an index-sorted list. The contact's name is reduced to the pinyin initials of its
 * characters, which give the index letter and let a search match "zs" to 张三.
 */
public class ContactItem<T> implements Serializable, Comparable<ContactItem<T>> {
    /**
     * First GB2312 code of each initial's block; GB2312's level-1 characters are ordered by pinyin.
     */
    private static final int[] BLOCK_STARTS = {0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1,
            0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6,
            0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1};
    /**
     * BLOCK_LETTERS[i] is the initial for every code from BLOCK_STARTS[i] up to the next start, so
     * the two arrays must stay the same length.
     */
    private static final char[] BLOCK_LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ".toCharArray();
    private static final int LEVEL1_END = 0xD7F9;

    public T contact;
    /**
     * One upper-case character per character of the name: the pinyin initial of a common Chinese
     * character, any other character as it is.
     */
    final String initials;

    public ContactItem(T contact, String name) {
        this.contact = contact;
        this.initials = initialsOf(name == null ? "" : name);
    }

    /**
     * The index letter, A to Z, of the name's first character; '#' when it has none. Items with the
     * same letter form one section.
     */
    public char getId() {
        char letter = initials.isEmpty() ? '#' : initials.charAt(0);
        // Digits, punctuation and characters that were not mapped all land under '#'.
        return letter >= 'A' && letter <= 'Z' ? letter : '#';
    }

    /**
     * By index letter with '#' last, then by initials.
     */
    @Override
    public int compareTo(ContactItem<T> other) {
        char a = getId();
        char b = other.getId();
        if (a != b) {
            if (a == '#') return 1;
            if (b == '#') return -1;
            return a - b;
        }
        // Within one letter the initials decide, so "ZS" sorts before "ZW"; items with equal
        // initials compare as 0.
        return initials.compareTo(other.initials);
    }

    static String initialsOf(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            sb.append(initialOf(name.charAt(i)));
        }
        return sb.toString();
    }

    private static char initialOf(char c) {
        if (c < 0x80) {
            // ASCII needs no lookup, and letters are upper-cased so that a and A share a section.
            return Character.toUpperCase(c);
        }
        byte[] bytes;
        try {
            bytes = String.valueOf(c).getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            return c;
        }
        // A character that GB2312 cannot encode does not come out as two bytes, so it is kept as
        // it is.
        if (bytes.length != 2) {
            return c;
        }
        // The masks undo Java's signed bytes, which gives the two-byte code as one unsigned
        // number.
        int code = ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
        if (code < BLOCK_STARTS[0] || code > LEVEL1_END) {
            return c;
        }
        int i = BLOCK_STARTS.length - 1;
        // Walks down to the last block start that is not above the code. The loop always stops,
        // because codes below BLOCK_STARTS[0] returned above. A code equal to BLOCK_STARTS[2]
        // yields BLOCK_LETTERS[2], 'C'.
        while (code < BLOCK_STARTS[i]) {
            i--;
        }
        return BLOCK_LETTERS[i];
    }
}
