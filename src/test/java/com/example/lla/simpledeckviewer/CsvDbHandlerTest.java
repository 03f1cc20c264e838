package com.example.lla.simpledeckviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CsvDbHandlerTest {
    private static final String CSV = "# a comment\n"
            + "HEAD;old;header\n"
            + "HEAD;num;name;icon;page1;page2\n"
            + "LISTE;1;Ace;ace.png;ace1.png;\n"
            + "\n"
            + "a line without separator\n"
            + "OTHER;9;Skip;x.png;x1.png;x2.png\n"
            + "HEAD;late;header\n"
            + "LISTE;2;Two§lines;none.png;ace1.png;ace2.png\n";

    private CsvDbHandler db;

    @Before
    public void setUp() {
        db = new CsvDbHandler(RuntimeEnvironment.getApplication(), null, null, 1);
    }

    private void loadAll() {
        db.loadCsv("LISTE", new ByteArrayInputStream(CSV.getBytes(StandardCharsets.UTF_8)));
        db.loadImg(new ArrayList<>(Arrays.asList("ace1.png", "content://img/1", "ace2.png", "content://img/2")));
        db.loadIcones(new ArrayList<>(Arrays.asList("ace.png", "0")));
        db.loadDeck();
    }

    @Test
    public void buildsAndReadsTheFourTables() {
        loadAll();
        assertEquals(Arrays.asList("Ace", "Two\n¤lines"), db.listeDeck());
        assertEquals(Arrays.asList("0", null), db.listeIcones());
        assertEquals(Arrays.asList("Ace", "Two\n¤lines"), db.listeCsv());
        assertEquals(Arrays.asList("0"), db.listeUriIcones());
        assertEquals("content://img/1", db.findUriPage(1, 0));
        assertEquals("content://img/2", db.findUriPage(2, 1));
        // No image for Ace's blank second page, no icon file for Two, no row 3: all null.
        assertNull(db.findUriPage(1, 1));
        assertNull(db.findUriPage(3, 0));
    }

    @Test
    public void loadCsvUsesTheLastHeaderBeforeDataAndOnlyItsRows() {
        loadAll();
        assertEquals(5, db.nbcol);
        assertEquals(2, db.nblig);
        assertEquals(2, db.nbpages);
        String csv = printed(new Runnable() {
            public void run() {
                db.showCsv();
            }
        });
        // The empty last field of Ace is stored as " ".
        assertTrue(csv, csv.contains("|1|Ace|ace.png|ace1.png| |"));
        assertTrue(csv, csv.contains("|2|Two\n¤lines|none.png|ace1.png|ace2.png|"));
        assertTrue(csv, !csv.contains("Skip"));
    }

    @Test
    public void emptyTablesListAsNull() {
        // Without a HEAD line no row is read.
        db.loadCsv("LISTE", new ByteArrayInputStream("LISTE;1;Ace;ace.png\n".getBytes(StandardCharsets.UTF_8)));
        db.loadDeck();
        assertNull(db.listeDeck());
        assertNull(db.listeIcones());
        assertNull(db.listeCsv());
        assertNull(db.listeUriIcones());
    }

    @Test
    public void showPrintsEachTable() {
        loadAll();
        String out = printed(new Runnable() {
            public void run() {
                db.showDeck();
                db.showIcones();
                db.showImages();
            }
        });
        assertTrue(out, out.contains("|1|Ace|0|content://img/1|null|"));
        assertTrue(out, out.contains("|1|ace.png|0|"));
        assertTrue(out, out.contains("|2|ace2.png|content://img/2|"));
    }

    static String printed(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }
}
