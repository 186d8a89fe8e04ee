package com.ibm.csv.parser;

/**
 * The interface that an object must implement to receive the callbacks of a
 * parser.
 */
public interface Handler {

    void startFile();

    /**
     * Sent once after the last token, and only when no exception ended parsing.
     */
    void endFile();

    void startLine();

    void endLine();

    /**
     * @param number -
     *            the number of the current field
     * @param value -
     *            the actual value of the current field
     */
    void value(int number, String value);
}
