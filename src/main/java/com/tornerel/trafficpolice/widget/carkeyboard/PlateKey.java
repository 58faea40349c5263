/*
 * Holds one keyboard key as a mutable type string and value string; the four constants name key
 * types, though setType stores whatever string it is given.
 */
package com.tornerel.trafficpolice.widget.carkeyboard;

/**
 * 键盘按键
 */

public class PlateKey {

    public static final String TYPE_PROVINCE = "province";
    public static final String TYPE_CHAR = "char";
    public static final String TYPE_NUMBER= "number";
    public static final String TYPE_END= "end";

    private String type;
    private String value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
