package com.example.lla.simpledeckviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.externalstorage.FolderDocumentsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/** What the app does, run from the launcher screen with Robolectric as the host. */
@RunWith(RobolectricTestRunner.class)
public class SimpleDeckViewerTest {
    private static final String NOICON = "android.resource://com.example.lla.simpledeckviewer/drawable/noicon";
    private File deckDir;
    private SimpleDeckViewer main;

    @Before
    public void setUp() throws Exception {
        // The host's part: its documents provider, serving the deck folder that the tests ship.
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        deckDir = new File(getClass().getResource("/deck").toURI());
        main = Robolectric.buildActivity(SimpleDeckViewer.class).setup().get();
    }

    @Test
    public void startsWithEmptyListAndAsksForAFolder() {
        assertTrue(main.getSupportActionBar().isShowing());
        RecyclerView list = main.findViewById(R.id.liste_cartes);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("Load", ((Button) main.findViewById(R.id.BtLoad)).getText().toString());
        assertEquals("Random", ((Button) main.findViewById(R.id.BtRnd)).getText().toString());

        main.findViewById(R.id.BtLoad).performClick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE,
                shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void loadsTheChosenCsvWithItsIcons() throws InterruptedException {
        ArrayList<String> offered = loadDeck("liste.csv");
        assertEquals(new HashSet<>(Arrays.asList("liste.csv", "autre.csv")), new HashSet<>(offered));

        RecyclerView list = main.findViewById(R.id.liste_cartes);
        assertEquals(3, list.getChildCount());
        String[] names = {"Ace", "Bee", "Cat"};
        int[] iconSizes = {4, 6, 0};
        for (int row = 0; row < 3; row++) {
            ViewGroup card = (ViewGroup) list.getChildAt(row);
            assertEquals(names[row], ((TextView) card.findViewById(R.id.index_titre)).getText().toString());
            ImageView icon = card.findViewById(R.id.index_icone);
            if (iconSizes[row] > 0)
                assertEquals(iconSizes[row], ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
            else
                assertEquals(R.drawable.but_vide, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        // autre.csv has no HEAD line, so it gives a deck without rows.
        loadDeck("autre.csv");
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void listCsvReturnsTheTappedName() {
        Intent intent = new Intent(main, ListCsvActivity.class)
                .putStringArrayListExtra("liste_csv", new ArrayList<>(Arrays.asList("a.csv", "b.csv")));
        ListCsvActivity chooser = Robolectric.buildActivity(ListCsvActivity.class, intent).setup().get();
        tap(chooser, "b.csv");
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals("b.csv", shadowOf(chooser).getResultIntent().getStringExtra("selection"));
    }

    @Test
    public void aTappedCardOpensItsPagesAndThePlaceholder() throws InterruptedException {
        loadDeck("liste.csv");
        RecyclerView list = main.findViewById(R.id.liste_cartes);
        list.getChildAt(1).performClick();
        Intent pages = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewPanelActivity.class.getName(), pages.getComponent().getClassName());
        assertEquals(page("bee1.png"), pages.getStringExtra("img0"));
        assertEquals(NOICON, pages.getStringExtra("img1"));
    }

    @Test
    public void randomCardOpensNothingWithoutADeckThenOneRow() throws InterruptedException {
        main.findViewById(R.id.BtRnd).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        loadDeck("liste.csv");
        main.findViewById(R.id.BtRnd).performClick();
        Intent pages = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewPanelActivity.class.getName(), pages.getComponent().getClassName());
        String img0 = pages.getStringExtra("img0");
        String img1 = pages.getStringExtra("img1");
        assertTrue(img0 + " " + img1, Arrays.asList(
                page("ace1.png") + " " + page("ace2.png"),
                page("bee1.png") + " " + NOICON,
                page("ace2.png") + " " + page("ace1.png")).contains(img0 + " " + img1));
    }

    @Test
    public void viewPanelShowsEachPageInOrder() throws InterruptedException {
        loadDeck("liste.csv");
        RecyclerView list = main.findViewById(R.id.liste_cartes);
        list.getChildAt(1).performClick();
        ViewPanelActivity panel = Robolectric.buildActivity(ViewPanelActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ViewGroup content = panel.findViewById(android.R.id.content);
        ViewGroup column = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(2, column.getChildCount());
        int[] widths = {5, 48};  // Bee shows bee1.png, then the noicon placeholder
        for (int p = 0; p < 2; p++) {
            BitmapDrawable shown = (BitmapDrawable) ((ImageView) column.getChildAt(p)).getDrawable();
            assertEquals(widths[p], shown.getBitmap().getWidth());
        }
    }

    private String page(String name) {
        Uri tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY,
                deckDir.getAbsolutePath());
        return DocumentsContract.buildDocumentUriUsingTree(tree,
                new File(new File(deckDir, "Img"), name).getAbsolutePath()).toString();
    }

    /** Loads the deck folder as a user does: BtLoad, the picker's answer, then ListCsvActivity. */
    private ArrayList<String> loadDeck(String csv) throws InterruptedException {
        main.findViewById(R.id.BtLoad).performClick();
        Intent picker = shadowOf(main).getNextStartedActivity();
        Intent answer = new Intent()
                .setData(DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY,
                        deckDir.getAbsolutePath()))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, answer);

        Intent chooserIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(ListCsvActivity.class.getName(), chooserIntent.getComponent().getClassName());
        ListCsvActivity chooser = Robolectric.buildActivity(ListCsvActivity.class, chooserIntent).setup().get();
        tap(chooser, csv);
        shadowOf(main).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(),
                shadowOf(chooser).getResultIntent());
        // The load runs on its own thread, then hands the list to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        for (int wait = 0; wait < 500 && shadowOf(Looper.getMainLooper()).isIdle(); wait++)
            Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        return chooserIntent.getStringArrayListExtra("liste_csv");
    }

    private static void tap(ListCsvActivity chooser, String name) {
        ListView names = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < names.getCount(); i++) {
            if (name.equals(names.getItemAtPosition(i)))
                names.performItemClick(null, i, i);
        }
    }
}
