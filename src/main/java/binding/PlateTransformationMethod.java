/*
 * ReplacementTransformationMethod swaps each character found in getOriginal for the one at the
 * same index in getReplacement. The two alphabet arrays are handed out in either order depending
 * on upperCase.
 */
package binding;

import android.text.method.ReplacementTransformationMethod;

/**
 * Shows the typed letters of a plate or ID number in upper case (or, with upperCase false, in
 * lower case). Only the display changes: getText() still returns what was typed.
 */
public class PlateTransformationMethod extends ReplacementTransformationMethod {
    /**
     * Both arrays must keep the same length and matching order, since index i of one maps to index
     * i of the other.
     */
    private static final char[] LOWER = "abcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final char[] UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private final boolean upperCase;

    public PlateTransformationMethod(boolean upperCase) {
        this.upperCase = upperCase;
    }

    @Override
    protected char[] getOriginal() {
        // With upperCase true, "京a12b" is shown as "京A12B"; digits and other characters are left
        // alone because they are in neither array.
        return upperCase ? LOWER : UPPER;
    }

    @Override
    protected char[] getReplacement() {
        return upperCase ? UPPER : LOWER;
    }
}
