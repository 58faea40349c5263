/*
 * Wraps one boolean telling whether the user may handle an accident; it defaults to false, and
 * toString prints it in braces.
 */
package com.tornerel.trafficpolice.bean;

public class AccidentHandlerPermission {
    boolean hasPermiss;

    public boolean isHasPermiss() {
        return hasPermiss;
    }

    public void setHasPermiss(boolean hasPermiss) {
        this.hasPermiss = hasPermiss;
    }

    @Override
    public String toString() {
        return "AccidentHandlerPermission{" +
                "hasPermiss=" + hasPermiss +
                '}';
    }
}
