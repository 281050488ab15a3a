/*
 * Runs OmmParser and MakeCodeFile through main, feeding the files and table rows they read and
 * checking the console text or CSV lines they produce. Each test creates the folders it needs
 * first, and removeFolders deletes them afterwards, so every test starts without leftovers. The
 * database tests clear all three tables and insert their own rows through sql, so the expected
 * files depend only on those rows.
 */
package com.norrotia.code;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

/**
 * OmmParser and MakeCodeFile through their main, in the working directory where their "c:/" and
 * "C:/" paths are folders; MakeCodeFile on the PostgreSQL database of SqlMapConfig.xml.
 */
public class CodeToolsTest {

    /**
     * Expected first line of every code group file: comma-separated name:type(length) fields. A
     * file with no data rows holds only this line.
     */
    private static final String CODE_HEADER = "code:string(20),codenm:string(100)";
    private static final String PRDCT_HEADER = "prdctCd:string(20),prdctKrlNm:string(100)";
    private static final String DETAIL_HEADER = "detailPrdctCd:string(20),detailPrdctKrlNm:string(100),prdctCd:string(20),attrValue:string(100)";

    @After
    public void removeFolders() throws Exception {
        // Both spellings are walked because the tools write to both. Where the file system treats
        // them as one folder, the second exists check finds it already gone.
        for (String folder : new String[] {"c:", "C:"}) {
            // Files.walk throws on a start path that does not exist, so a test that never created
            // the folder must be skipped here.
            if (new File(folder).exists()) {
                try (Stream<Path> files = Files.walk(Paths.get(folder))) {
                    // In reverse order a child path sorts before its parent, since "c:/omm" is a
                    // prefix of "c:/omm/x". Every folder is therefore emptied before File.delete
                    // reaches it, which would otherwise leave a non-empty folder in place.
                    files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
        }
    }

    @Test
    public void ommParserPrintsTheHeaderLine() throws Exception {
        Files.createDirectories(Paths.get("c:/omm"));
        // One declaration file: the name line, then one field per line inside braces, each with
        // its type, name and length attributes.
        Files.write(Paths.get("c:/omm/TB_CB_CBM_ROD_M_DTO.omm"), Arrays.asList("TB_CB_CBM_ROD_M_DTO", "{",
                "\tBigDecimal amt <length=15 decimal=2 >", "\tLong seq <length=10 >", "\tDate regDt <length=8 >",
                "\tString custNm <length=100 >", "}"));
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The autoflush stream sends everything main prints into out; the finally block restores
        // the console even when main throws.
        System.setOut(new PrintStream(out, true));
        try {
            OmmParser.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        // Expected mapping: BigDecimal with length 15 and decimal 2 gives Decimal(15.2), Long
        // gives Decimal(10), Date gives String(8) and String gives String(100). trim drops
        // surrounding whitespace such as a trailing line break.
        assertEquals("amt:Decimal(15.2),seq:Decimal(10),regDt:String(8),custNm:String(100)", out.toString().trim());
    }

    private void sql(String statements) throws Exception {
        try (Connection con = MakeCodeFile.db.getDataSource().getConnection()) {
            // The rows are committed at once, so they are visible to any other connection the tool
            // opens.
            con.setAutoCommit(true);
            // All statements go in one execute call, which the PostgreSQL driver allows when they
            // are separated by semicolons. With an empty argument only the three deletes run.
            con.createStatement().execute("DELETE FROM tb_code; DELETE FROM tb_prdct; DELETE FROM tb_detail_prdct;" + statements);
        }
    }

    private List<String> lines(String file) throws Exception {
        return Files.readAllLines(Paths.get(file));
    }

    @Test
    public void makeCodeFileWritesOneFilePerCodeGroupAndTheProductFiles() throws Exception {
        // The G1 rows are not inserted next to each other, yet G1.csv is expected to hold 01 and
        // 02 together, so the grouping must not follow insertion order.
        sql("INSERT INTO tb_code VALUES ('G1', '01', 'One'), ('G2', 'A', 'Alpha'), ('G1', '02', 'Two');"
                + "INSERT INTO tb_prdct VALUES ('P1', 'Deposit'), ('P2', 'Loan');"
                + "INSERT INTO tb_detail_prdct VALUES ('D1', 'Fixed', 'P1', '12');");
        // Per the assertions, group files land under "C:/codeList" and product files under
        // "c:/codeList", so both are created before main runs.
        Files.createDirectories(Paths.get("C:/codeList"));
        Files.createDirectories(Paths.get("c:/codeList"));
        MakeCodeFile.main(new String[0]);

        assertEquals(Arrays.asList(CODE_HEADER, "01,One", "02,Two"), lines("C:/codeList/G1.csv"));
        assertEquals(Arrays.asList(CODE_HEADER, "A,Alpha"), lines("C:/codeList/G2.csv"));
        assertEquals(Arrays.asList(PRDCT_HEADER, "P1,Deposit", "P2,Loan"), lines("c:/codeList/prdctCd.csv"));
        assertEquals(Arrays.asList(DETAIL_HEADER, "D1,Fixed,P1,12"), lines("c:/codeList/detailPrdctCd.csv"));
    }

    @Test
    public void makeCodeFileWithoutCodesStillWritesTheProductFiles() throws Exception {
        sql("");
        Files.createDirectories(Paths.get("C:/codeList"));
        Files.createDirectories(Paths.get("c:/codeList"));
        MakeCodeFile.main(new String[0]);

        // With tb_code empty the test expects no group file at all, while both product files still
        // get their header line.
        assertEquals(0, new File("C:/codeList").list().length);
        assertEquals(Arrays.asList(PRDCT_HEADER), lines("c:/codeList/prdctCd.csv"));
        assertEquals(Arrays.asList(DETAIL_HEADER), lines("c:/codeList/detailPrdctCd.csv"));
    }
}
