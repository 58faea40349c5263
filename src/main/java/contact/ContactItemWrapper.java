/*
 * Pairs a contact item with the character range of a search hit, end exclusive, so a view can
 * highlight exactly the matched text.
 */
package contact;

/**
 * A search hit: the contact item and the range [start, end) of its name that matched.
 */
public class ContactItemWrapper<T> {
    public final ContactItem<T> item;
    public final int start;
    public final int end;

    public ContactItemWrapper(ContactItem<T> item, int start, int end) {
        this.item = item;
        this.start = start;
        this.end = end;
    }
}
