package com.ibm.csv.parser;

/**
 * A syntax error found while tokenizing.
 */
public class IllegalItemException extends RuntimeException {

    /**
     * Holds the tokenizer state at the error, not a character offset.
     */
    private int position;

    private String text;

    public IllegalItemException(int position, String text) {
        this.position = position;
        this.text = text;
    }

}
