/*
 * Turns a list of contacts into ContactItems, each pairing a contact with its chinese() value, for
 * an indexed list.
 */
package indexed;

import java.util.ArrayList;
import java.util.List;

import chinese.ChineseName;
import contact.ContactItem;

/**
 * Wraps contacts into ContactItems indexed by their Chinese names.
 */
public class ContactItemConverter {

    /**
     * Keeps the order of list, which may be null. The result is an ArrayList, which callers rely
     * on when they pass it on as a Serializable extra.
     */
    public static <T extends ChineseName> List<ContactItem<T>> convert(List<T> list) {
        ArrayList<ContactItem<T>> items = new ArrayList<>();
        if (list != null) {
            for (T contact : list) {
                // Each item holds the contact and the string from its chinese() call; a null list
                // gives an empty list, never null.
                items.add(new ContactItem<>(contact, contact.chinese()));
            }
        }
        return items;
    }
}
