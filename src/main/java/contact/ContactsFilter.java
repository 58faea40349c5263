/*
 * Scans the items once. For each, it first tries a case-insensitive substring match on the name,
 * then the same substring in the item's pinyin initials.
 */
package contact;

import java.util.ArrayList;
import java.util.Locale;

import chinese.ChineseName;

/**
 * Finds the contacts whose name contains the keyword, either as written or as pinyin initials
 * ("zs" finds 张三).
 */
public class ContactsFilter {

    /**
     * Hits keep the order of items. A blank keyword or a null list finds nothing.
     */
    public static <T extends ChineseName> ArrayList<ContactItemWrapper<T>> filter(ArrayList<ContactItem<T>> items, String keyword) {
        ArrayList<ContactItemWrapper<T>> result = new ArrayList<>();
        if (items == null || keyword == null || keyword.trim().isEmpty()) {
            return result;
        }
        String key = keyword.trim().toUpperCase(Locale.ROOT);
        for (ContactItem<T> item : items) {
            if (item == null || item.contact == null || item.contact.chinese() == null) {
                continue;
            }
            String name = item.contact.chinese();
            int start = name.toUpperCase(Locale.ROOT).indexOf(key);
            // Initials are used only when they line up one to one with this name, so their index
            // also marks the matching characters. For 张三 and key "ZS", the hit runs from start 0
            // to end 2 and covers both characters.
            if (start < 0 && item.initials.length() == name.length()) {
                start = item.initials.indexOf(key);
            }
            if (start >= 0) {
                result.add(new ContactItemWrapper<>(item, start, start + key.length()));
            }
        }
        return result;
    }
}
