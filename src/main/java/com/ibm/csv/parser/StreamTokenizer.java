package com.ibm.csv.parser;

import java.io.IOException;
import java.io.Reader;

/**
 * The object that tokenizes the quoted values inside each comma-delimited CSV
 * file.
 * 
 */
public class StreamTokenizer {

    /**
     * Token types, named like those of <code>java.io.StreamTokenizer</code>.
     */
    public static final int TT_EOF = -1;

    /**
     * Equal to 10, so it cannot be confused with the value tokens 0 and 1.
     */
    public static final int TT_EOL = '\n';

    public static final int TT_WORD = -3;

    public String sval;

    private int state = 0;

    private Reader reader;

    private int ch = -2;

    /**
     * Constructor for the <code>StreamTokenizer</code> class.
     * 
     * @param data -
     *            the data to parse
     */
    public StreamTokenizer(Reader data) {
        reader = data;
        ch = 32;
    }

    /**
     * Reads the next token; its value, if any, is left in <code>sval</code>.
     * 
     * @exception IllegalItemException -
     *                for any syntax error
     */
    public int nextToken() throws IllegalItemException, IOException {
        sval = "";
        int ttype = 0;
        boolean tokenComplete = false;
        int lastQuote = -1;
        state = 0;

        while (true) {

            // Once the token is complete, this pass trims sval and returns. An empty sval is
            // returned as is.
            if (tokenComplete == true) {
                if (!sval.equals("")) {

                    if (sval.lastIndexOf("\"") == -1) {
                        // There is no closing quote in the value
                        throw new IllegalItemException(state, sval);
                    } else {
                        // A lastQuote of 0 or more marks the closing quote, followed only by blanks
                        // or by the end of the stream, and the value ends there. Otherwise the last
                        // character, the closing quote, is dropped, so ab" becomes ab.
                        if (lastQuote >= 0) {
                            sval = sval.substring(0, lastQuote);
                        } else {
                            sval = sval.substring(0, sval.length() - 1);
                        }
                    }
                }
                return ttype;
            }

            ch = reader.read();

            if (ch == -1) { // handle the end of the stream
                ttype = TT_EOF;
                lastQuote = sval.lastIndexOf('\"');
                tokenComplete = true;
                continue;
            }

            switch (state) {

            // Between values, any character other than a quote, a newline or a blank is skipped,
            // so unquoted text is lost without error.
            case 0:
                if (ch == '\"') {
                    state = 1;
                } else if (ch == '\n') {// end of line
                    ttype = TT_EOL;
                    tokenComplete = true;
                } else if (ch == ' ' || ch == '\r' || ch == '\t') {
                    state = 0;
                } else if (ch == TT_EOF) {
                    ttype = TT_EOF;
                    tokenComplete = true;
                }
                break;

            case 1: {
                switch (ch) {
                case '\r':
                    break;
                case ',': {
                    // A comma before any quote, as in "a,b" or ",b", is kept.
                    if (sval.lastIndexOf("\"") == -1) {
                        sval = sval + ((char) ch);
                        break;
                    }
                    // A comma right after the closing quote ends the value.
                    if (sval.lastIndexOf("\"") == sval.length() - 1) {
                        tokenComplete = true;
                        break;
                    }

                    // the comma ends the value only if just blanks follow the last quote
                    boolean special = false;
                    lastQuote = sval.lastIndexOf("\"");
                    for (int m = lastQuote; m < sval.length() - 1; m++) {
                        if (!((sval.charAt(m + 1) == ' ') || (sval.charAt(m + 1) == '\t'))) {
                            special = true;
                            lastQuote = -1;
                            break;
                        } else {
                            special = false;
                        }
                    }
                    if (special == true) {
                        sval = sval + ((char) ch);
                    } else {
                        tokenComplete = true;
                        ttype = 0;
                    }
                    break;
                }

                case 0:
                    tokenComplete = true;
                    break;
                case '\n':
                    tokenComplete = true;
                    ttype = 1;
                    // Text after the last quote is cut but the quote is kept for the final trim,
                    // so ab" x becomes ab". A value with no quote is left for the final check,
                    // which rejects it.
                    if (sval.lastIndexOf('\"') != -1 &&
                            sval.length() > (sval.lastIndexOf('\"') + 1)) {
                        sval = sval.substring(0, sval.lastIndexOf('\"')) + "\"";
                    }
                    break;
                default:
                    sval = sval + ((char) ch);
                    break; // continue reading char's
                }
                break;
            }

            default: {
                throw new IllegalItemException(state, sval);// malformed token
            }

            }
        }

    }
}
