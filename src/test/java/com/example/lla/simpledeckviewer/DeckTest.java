package com.example.lla.simpledeckviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

public class DeckTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Deck deckOf(String... names) {
        Deck deck = new Deck();
        for (int lig = 0; lig < names.length; lig++) {
            deck.AddEmptyLineTable();
            deck.PutTable(Deck.COL_NUM, lig, "" + (lig + 1));
            deck.PutTable(Deck.COL_NAME, lig, names[lig]);
        }
        return deck;
    }

    @Test
    public void saveThenLoadGivesBackTheRows() throws IOException {
        File file = tmp.newFile("deck.csv");
        Deck saved = deckOf("Ace", "a;b", "two\nlines");
        saved.PutTable(Deck.COL_ICON, 0, "ace.png");
        saved.Save("LISTE", file.getPath());
        Files.write(file.toPath(), "\na line without separator\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);

        Deck loaded = new Deck();
        try (InputStream in = new FileInputStream(file)) {
            loaded.Load("LISTE", in);
        }
        assertEquals(5, loaded.nbcol);
        assertEquals(Arrays.asList("Ace", "a,b", "two\n¤lines"), loaded.Liste());
        assertEquals("ace.png", loaded.GetTable(Deck.COL_ICON, 0));
        assertEquals(" ", loaded.GetTable(Deck.COL_PAGE1, 0));
        assertEquals("page2", loaded.GetEntete(Deck.COL_PAGE2));
    }

    @Test
    public void appendAddsABlockAndLoadTakesTheHeaderBeforeItsFirstRow() throws IOException {
        File file = tmp.newFile("deck.csv");
        deckOf("Other").Save("OTHER", file.getPath());
        File header = tmp.newFile("seven.csv");
        Files.write(header.toPath(), "HEAD;num;nom;name;img;ref;desc;subidx\n\n".getBytes(StandardCharsets.UTF_8));
        Deck seven = new Deck();
        seven.LoadJ2SE("LISTE", header.getPath());
        assertEquals(7, seven.nbcol);
        seven.AddLine("1", "Ace", "ace", "ace.png", "r", "d", "s");
        seven.Append("LISTE", file.getPath());

        Deck liste = new Deck();
        liste.LoadJ2SE("LISTE", file.getPath());
        assertEquals(7, liste.nbcol);
        assertEquals("subidx", liste.GetEntete(6));
        assertEquals(Arrays.asList("Ace"), liste.Liste());
        assertEquals("s", liste.GetTable(6, 0));

        Deck other = new Deck();
        other.LoadJ2SE("OTHER", file.getPath());
        assertEquals(5, other.nbcol);
        assertEquals(Arrays.asList("Other"), other.Liste());
    }

    @Test
    public void editingKeepsRowsAligned() {
        Deck deck = deckOf("Ace", "Bee", "Cat");
        deck.DelIdx(1);
        assertEquals(2, deck.nblig);
        assertEquals(Arrays.asList("Ace", "Cat"), deck.Liste());
        assertEquals("3", deck.GetTable(Deck.COL_NUM, 1));

        Deck copy = new Deck();
        copy.Copy(deck);
        deck.PutTable(Deck.COL_NAME, 0, "Changed");
        assertEquals(Arrays.asList("Ace", "Cat"), copy.Liste());

        copy.RAZ();
        assertEquals(0, copy.nblig);
        assertTrue(copy.Liste().isEmpty());
        assertEquals("name", copy.GetEntete(Deck.COL_NAME));

        // Copying a deck without rows leaves no old cell behind.
        deck.Copy(copy);
        deck.AddEmptyLineTable();
        assertEquals(Arrays.asList(""), deck.Liste());
    }

    @Test
    public void debugPrintsHeaderAndRows() {
        String out = CsvDbHandlerTest.printed(new Runnable() {
            public void run() {
                deckOf("Ace").Debug();
            }
        });
        assertTrue(out, out.contains("DEBUG ENTETE num;name;icon;page1;page2;"));
        assertTrue(out, out.contains("DEBUG 1;Ace;;;;"));
        assertTrue(out, out.contains("DEBUG nbcol = 5 nblig = 1"));
    }
}
