package com.ibm.csv.parser;

/**
 * A syntax error found while tokenizing.
 */
public class IllegalItemException extends RuntimeException {

    /**
     * The tokenizer state at the error.
     */
    private int state;

    private String text;

    public IllegalItemException(int state, String text) {
        this.state = state;
        this.text = text;
    }

}
