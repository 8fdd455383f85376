/*
 * Holds two strings, set by the constructor and read back through getFirst and getSecond.
 */
package ru.calbeto.maximaclient.app.model;

public final class TextPair {
    String first;

    String second;

    public TextPair(final int dummy, final String firstValue, final String secondValue) {
        this.first = firstValue;
        this.second = secondValue;
    }


    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }
}
