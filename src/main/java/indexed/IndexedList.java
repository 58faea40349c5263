package indexed;

/**
 * A list-like object whose elements can be looked up by index.
 */
public interface IndexedList<T> {
	public int size();

	/**
	 * Position of val in this list, an index that get accepts.
	 */
	public int indexOf(T val);

	public T get(int index);
}
