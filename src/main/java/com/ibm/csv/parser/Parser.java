package com.ibm.csv.parser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * A class that parses items and delegates certain tasks to unspecified
 * handlers.
 * 
 */
public class Parser {

    /**
     * The delegate responding when the parser finds the start of a line, end of
     * line, next or intrinsic value in a buffered file.
     */
    private Handler handler;

    /**
     * The stream tokenizer to parse the file into Java data structures.
     */
    private StreamTokenizer in = null;

    /**
     * The actual number of the field in the line being parsed.
     */
    private int number = 0;

    /**
     * Sets the delegate that receives the parsed values and line events.
     * 
     * @param h
     *            -the delegate
     */
    public void setHandler(Handler h) {
        handler = h;
    }

    /**
     * Reads a file and passes its tokens to the handler.
     * 
     * @param data
     *            -the file to parse
     * @exception IOException
     *                when the file cannot be read.
     */
    public void parse(File data) throws IllegalItemException,
            IOException {
        // Sent before the file is opened, so a missing file leaves startFile without a matching
        // endFile.
        handler.startFile();
        FileReader reader = new FileReader(data);
        try {
            in = new StreamTokenizer(reader);
            while (true) {
                int token = in.nextToken();
                if (token == StreamTokenizer.TT_EOF) {
                    // A last line with no newline after it is ended by the end of the file.
                    if (!in.sval.equals("")) {
                        processToken(1);
                    } else if (number > 0) {
                        processToken(StreamTokenizer.TT_EOL);
                    }
                    break;
                }
                processToken(token);
            }
        } finally {
            reader.close();
        }
        handler.endFile();
    }

    /**
     * @param t -
     *            the token to process step by step
     */
    public void processToken(int t) {
        // Field number 0 means a new line starts, with a value or a bare end of line.
        if (number == 0) {
            handler.startLine();
        }
        switch (t) {
        case StreamTokenizer.TT_WORD:
            break;
        case StreamTokenizer.TT_EOL:
            handler.endLine();
            // Field numbers restart at 0 on each line.
            number = 0;
            break;
        // Tokens 0 and 1 are values ended by a comma and by a newline or the end of the file.
        // TT_EOF never reaches this method.
        default:
            handler.value(number++, in.sval);
            // 1 marks a value that was terminated by the end of the line
            if (t == 1) {
                // The newline was consumed with the value, so no separate TT_EOL follows.
                handler.endLine();
                number = 0;
            }
        }
    }

}
