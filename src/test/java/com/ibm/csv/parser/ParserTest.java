/*
 * Tests Parser and StreamTokenizer directly. One test records every Handler callback for a small
 * file and checks their order and value numbering; the other feeds the tokenizer a quote left open
 * at the end of a line.
 */
package com.ibm.csv.parser;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParserTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void sendsEachLineStartBeforeItsValuesAndEnd() throws Exception {
        File data = dir.newFile("data.csv");
        // Covers commas inside quotes, spaces around separators, an empty line, an empty quoted
        // value and trailing spaces.
        Files.write(data.toPath(), ("\"A_1\",\"x , y\",\"z\"\n\"A_2\" , \"b\"\n\n\"A_3\",\",c\",\"\" ,\"d\"  ")
                .getBytes(StandardCharsets.UTF_8));
        // Counting Linux file descriptors before and after the parse shows the parser closes the
        // file it opened.
        int openFiles = new File("/proc/self/fd").list().length;
        final List<String> calls = new ArrayList<String>();
        Parser parser = new Parser();
        parser.setHandler(new Handler() {
            public void startFile() { calls.add("startFile"); }
            public void endFile() { calls.add("endFile"); }
            public void startLine() { calls.add("startLine"); }
            public void endLine() { calls.add("endLine"); }
            public void value(int number, String value) { calls.add(number + " " + value); }
        });
        parser.parse(data);
        assertEquals(openFiles, new File("/proc/self/fd").list().length);
        // Values are numbered from 0 within each line, and the empty line still gives startLine
        // and endLine.
        assertEquals(Arrays.asList("startFile", "startLine", "0 A_1", "1 x , y", "2 z", "endLine",
                "startLine", "0 A_2", "1 b", "endLine", "startLine", "endLine",
                "startLine", "0 A_3", "1 ,c", "2 ", "3 d", "endLine", "endFile"), calls);
    }

    @Test(expected = IllegalItemException.class)
    public void valueWithNoClosingQuoteBeforeNewlineIsRejected() throws Exception {
        StreamTokenizer tokenizer = new StreamTokenizer(new StringReader("\"MFG_NAME\",\"2\",\"y\n"));
        while (tokenizer.nextToken() != StreamTokenizer.TT_EOF) {
        }
    }
}
