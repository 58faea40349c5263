package labels;

/**
 * An object with a human readable label.
 */
public interface Labeled {
	/**
	 * Text for display to a person, not an identifier.
	 */
	public String getLabel();
}
