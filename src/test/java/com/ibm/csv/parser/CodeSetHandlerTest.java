/*
 * Tests the code set converter end to end by starting CodeSetHandler in a child JVM whose working
 * directory is a temporary folder. Each test writes CSV files with write, calls run with stdin
 * text and arguments, then checks status, output and the .eif file read back. The status and
 * output fields hold only the most recent run, so run must come before any check of them.
 * assertEnded groups the checks for a failed run: exit code 255, an expected message, and no
 * output file left behind.
 */
package com.ibm.csv.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the converter as a user does, in its own JVM, on CSV files in a temp folder.
 */
public class CodeSetHandlerTest {

    /**
     * A title line with no data lines after it is a format error, as the title.csv case shows.
     */
    private static final String TITLE = "\"CODE_FORM\",\"ENTRY\",\"DESCRIPTION\"";

    /**
     * Expected 8B1 record for the MFG code set. KEYLN 35 and FLD2LEN 63 match the cuts in
     * valueRulesShapeTheRecords, where a 40-character entry keeps 35 and a 70-character field
     * keeps 63.
     */
    private static final String HEADER_8B1 = "8B1  TBLID(HPAMFG)  TBLDSC(MFG)  PUBAUTH(ALL)  FLAGS(00)  KEYID(ENTRY)"
            + "  KEYLN(000035)  RECLN(000098)  NUMFLDS(000002)  TBLTYPE(V)  FLD1ID(ENTRY)  FLD1OFF(000000)"
            + "  FLD1LEN(035)  FLD1TYPE(CH)  FLD2ID(FIELD)  FLD2OFF(000035)  FLD2LEN(063)  FLD2TYPE(CH)  TAG(MFG)";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private int status;

    /**
     * Child stdout and stderr merged into one stream, decoded as UTF-8.
     */
    private String output;

    /**
     * Joins the lines with newlines and adds a final newline, so write with no lines gives a file
     * of one newline, which the converter treats as a format error.
     */
    private void write(String name, String... lines) throws IOException {
        Files.write(new File(dir.getRoot(), name).toPath(),
                (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private List<String> read(String name) throws IOException {
        return Files.readAllLines(new File(dir.getRoot(), name).toPath(), StandardCharsets.UTF_8);
    }

    private boolean exists(String name) {
        return new File(dir.getRoot(), name).exists();
    }

    /**
     * Uses the test's own Java home and class path, so the child loads the same compiled classes.
     * The working directory is the temp folder, so relative file names resolve there.
     */
    private void run(String stdin, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), CodeSetHandler.class.getName()));
        command.addAll(Arrays.asList(args));
        // With stderr merged into stdout there is one pipe to drain, so the child cannot block on
        // an unread second stream.
        Process process = new ProcessBuilder(command).directory(dir.getRoot())
                .redirectErrorStream(true).start();
        // Closing stdin after the write lets the child reach end of input when it reads an
        // overwrite answer.
        try (OutputStream in = process.getOutputStream()) {
            in.write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Output is drained before waitFor, since waiting first could stall once the pipe buffer
        // fills.
        try (InputStream out = process.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = out.read(buffer)) != -1;) {
                bytes.write(buffer, 0, n);
            }
        }
        status = process.waitFor();
        output = bytes.toString("UTF-8");
    }

    /**
     * For the nodir case, eif is the folder name, so the check shows that no missing directory was
     * created.
     */
    private void assertEnded(String message, String eif) {
        assertEquals(output, 255, status);
        assertTrue(output, output.contains(message));
        assertFalse(exists(eif));
    }

    @Test
    public void convertsCodeSetFileToEifTable() throws Exception {
        // Two data lines give six output lines: a fixed first line, the 8B1 header, one 8B2 per
        // data line, an 8A1 comment naming the output and input, and a closing 000.
        write("codes.csv", TITLE, "\"MFG_NAME\",\"863080\",\"Acme\"", "\"MFG_CODE\",\"F\",\"Liquid\"");
        run("", "codes.csv");
        assertEquals(output, 0, status);
        assertTrue(output, output.contains("CSV code set to EIF table converter release 0.1"));
        assertTrue(output, output.contains("Processing codes.csv"));
        assertTrue(output, output.contains("Done."));
        List<String> eif = read("codes.eif");
        assertEquals(6, eif.size());
        assertEquals("0C1IBMHIPAA030725134213ENU010405000000", eif.get(0));
        assertEquals(HEADER_8B1, eif.get(1));
        assertEquals("8B2  TBLID(HPAMFG)  VAR1(863080)  VAR2(Acme)", eif.get(2));
        assertEquals("8B2  TBLID(HPAMFG)  VAR1(F)  VAR2(Liquid)", eif.get(3));
        assertTrue(eif.get(4), eif.get(4).startsWith("8A1  CMTTYPE(EDIPSTDV)  CMTKEY(HPAMFG)  CMTTEXT(codes.eif, "));
        assertTrue(eif.get(4), eif.get(4).contains("  <codes.csv, "));
        assertEquals("000", eif.get(5));
    }

    @Test
    public void mergesFilesOfOneCodeSetAndRefusesAnother() throws Exception {
        write("a.csv", TITLE, "\"MFG_NAME\",\"1\",\"one\"");
        write("b.csv", TITLE, "\"MFG_NAME\",\"2\",\"two\"");
        write("c.csv", TITLE, "\"STATE_CD\",\"3\",\"three\"");
        // Files of one code set merge into a single output named after the first input; the second
        // input appears only in the comment record.
        run("", "a.csv", "b.csv");
        assertEquals(output, 0, status);
        List<String> eif = read("a.eif");
        assertEquals("8B2  TBLID(HPAMFG)  VAR1(1)  VAR2(one)", eif.get(2));
        assertEquals("8B2  TBLID(HPAMFG)  VAR1(2)  VAR2(two)", eif.get(3));
        assertTrue(eif.get(4), eif.get(4).contains("  <b.csv, "));
        assertFalse(exists("b.eif"));

        // a.csv and c.csv hold different code sets, so the run ends and mixed.eif is not kept.
        run("", "-file=mixed", "a.csv", "c.csv");
        assertEnded("another code set", "mixed.eif");
    }

    @Test
    public void optionsGoIntoTheRecords() throws Exception {
        write("codes.csv", TITLE, "\"MFG_NAME\",\"1\",\"one\"");
        // With one data line, the 8A1 record is at index 3; -file replaces the default name
        // codes.eif, and -cmttext ends that record.
        run("", "-tbldsc=Manufacturers", "-cmttext=from the plant", "-file=named", "codes.csv");
        assertEquals(output, 0, status);
        assertFalse(exists("codes.eif"));
        List<String> eif = read("named.eif");
        assertTrue(eif.get(1), eif.get(1).startsWith("8B1  TBLID(HPAMFG)  TBLDSC(Manufacturers)  PUBAUTH(ALL)"));
        assertTrue(eif.get(3), eif.get(3).startsWith("8A1  CMTTYPE(EDIPSTDV)  CMTKEY(HPAMFG)  CMTTEXT(named.eif, "));
        assertTrue(eif.get(3), eif.get(3).endsWith("  from the plant)"));
    }

    @Test
    public void misplacedOrUnknownOptionShowsUsage() throws Exception {
        write("codes.csv", TITLE, "\"MFG_NAME\",\"1\",\"one\"");
        run("", "codes.csv", "-debug=on");
        assertEnded("Options must come before the input files", "codes.eif");
        assertTrue(output, output.contains("Usage:"));

        run("", "-verbose", "codes.csv");
        assertEnded("Invalid input >> -verbose", "codes.eif");
        assertTrue(output, output.contains("Usage:"));
    }

    @Test
    public void overwriteQuestionAnsweredNoThenYes() throws Exception {
        write("codes.csv", TITLE, "\"MFG_NAME\",\"1\",\"one\"");
        write("codes.eif", "old");
        // An existing output triggers a question read from stdin: no exits 255 and keeps the old
        // content, yes replaces it.
        run("no\n", "codes.csv");
        assertEquals(output, 255, status);
        assertTrue(output, output.contains("The output file exists. Replace it (yes/no)?"));
        assertEquals(Arrays.asList("old"), read("codes.eif"));

        run("yes\n", "codes.csv");
        assertEquals(output, 0, status);
        assertEquals("8B2  TBLID(HPAMFG)  VAR1(1)  VAR2(one)", read("codes.eif").get(2));
    }

    @Test
    public void missingInputFileEndsRun() throws Exception {
        run("", "nothere.csv");
        assertEnded("File not found", "nothere.eif");

        write("codes.csv", TITLE, "\"MFG_NAME\",\"1\",\"one\"");
        // An output path in a missing folder is also reported as File not found.
        run("", "-file=nodir/codes", "codes.csv");
        assertEnded("File not found", "nodir");

        write("empty.csv");
        run("", "empty.csv");
        assertEnded("File format error", "empty.eif");
        write("title.csv", TITLE);
        run("", "title.csv");
        assertEnded("File format error", "title.eif");
    }

    @Test
    public void fourthValueEndsRunAndDeletesPartialOutput() throws Exception {
        // The fourth value comes after one record was already written, so the partial codes.eif
        // must be removed.
        write("codes.csv", TITLE, "\"MFG_NAME\",\"1\",\"one\"", "\"MFG_NAME\",\"2\",\"two\",\"extra\"");
        run("", "codes.csv");
        assertEnded("A line has more than three values << extra", "codes.eif");

        write("codes.csv", TITLE, "\"MFG_NAME\",\"1\",\"one\"");
        // Writes to /dev/full fail with no space left, which exercises the write error path; yes
        // answers the overwrite question that the existing link raises.
        Files.createSymbolicLink(new File(dir.getRoot(), "full.eif").toPath(), new File("/dev/full").toPath());
        run("yes\n", "-file=full", "codes.csv");
        assertEnded("Cannot write the output file.", "full.eif");
    }

    @Test
    public void valueRulesShapeTheRecords() throws Exception {
        // 40 and 70 characters, over the 35 and 63 limits.
        String entry40 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789WXYZ";
        String field70 = "abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz01234567";
        // A?B becomes A??B and ) becomes ?), both values are cut to their limits, and the repeated
        // entry and the OTHER line are dropped. The run warns but still exits 0.
        write("codes.csv", TITLE, "\"MFG_NAME\",\"A?B\",\"Acme (East)\"",
                "\"MFG_NAME\",\"" + entry40 + "\",\"" + field70 + "\"",
                "\"MFG_NAME\",\"A?B\",\"duplicate\"", "\"OTHER_X\",\"9\",\"other set\"");
        run("", "codes.csv");
        assertEquals(output, 0, status);
        assertTrue(output, output.contains("Some lines were cut, dropped or found invalid."));
        assertEquals(Arrays.asList("8B2  TBLID(HPAMFG)  VAR1(A??B)  VAR2(Acme (East?))",
                "8B2  TBLID(HPAMFG)  VAR1(" + entry40.substring(0, 35) + ")  VAR2(" + field70.substring(0, 63) + ")"),
                read("codes.eif").subList(2, 4));
        assertTrue(read("codes.eif").get(4).startsWith("8A1"));
    }

    @Test
    public void valueWithNoClosingQuoteEndsRunWithParseError() throws Exception {
        write("codes.csv", "\"CODE_SET\",\"ENTRY\"", "\"MFG_NAME\",\"1\",\"x\"", "\"MFG_NAME\",\"2\",\"y");
        run("", "codes.csv");
        assertEnded("Parse error: com.ibm.csv.parser.IllegalItemException codes.csv", "codes.eif");
    }

    @Test
    public void keyWithNoUnderscoreIsTheCodeSet() throws Exception {
        // STATE has no underscore, so the whole key names the code set, giving TBLID HPASTATE,
        // whereas MFG_NAME gives MFG.
        write("states.csv", "\"CODE\",\"ENTRY\",\"DESCRIPTION\"", "\"STATE\",\"CA\",\"California\"",
                "\"STATE\",\"NY\",\"New York\"");
        run("", "states.csv");
        assertEquals(output, 0, status);
        List<String> eif = read("states.eif");
        assertTrue(eif.get(1), eif.get(1).startsWith("8B1  TBLID(HPASTATE)  TBLDSC(STATE)"));
        assertTrue(eif.get(1), eif.get(1).endsWith("  TAG(STATE)"));
        assertEquals(Arrays.asList("8B2  TBLID(HPASTATE)  VAR1(CA)  VAR2(California)",
                "8B2  TBLID(HPASTATE)  VAR1(NY)  VAR2(New York)"), eif.subList(2, 4));
    }
}
