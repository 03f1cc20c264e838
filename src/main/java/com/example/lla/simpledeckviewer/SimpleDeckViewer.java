/*
 * Lets the user pick a deck folder and then a CSV file inside it, loads the CSV rows, page image
 * URIs and icon bitmaps into the shared CsvDbHandler on a background thread, and shows the deck as
 * a list. The folder is chosen first (DECK_DIR_REQUEST sets dirtop), then the CSV is chosen
 * (LIST_CSV_REQUEST sets ficcsv), and only then is fillDatabase run, since it reads both fields.
 * Tapping a row or the random button collects that row's page URIs into extras "img0", "img1" and
 * so on, and opens ViewPanelActivity. The loader thread and both handlers hold dbLock while they
 * use the helper.
 */
package com.example.lla.simpledeckviewer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

public class SimpleDeckViewer extends AppCompatActivity {

    private static final boolean DEBUG =false;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; each must be
     * distinct so that the results can be told apart.
     */
    private static final int DECK_CSV_REQUEST=41;
    private static final int DECK_DIR_REQUEST=42;
    private static final int LIST_CSV_REQUEST=43;
    RecyclerView rv;
    RecyclerView.LayoutManager llm;
    IndexAdapter adapter;
    /**
     * One helper shared by the loader threads and the click handlers; its nbpages and nblig fields
     * bound the page and row loops below.
     */
    CsvDbHandler dbHandler=new CsvDbHandler(this,null,null,1);
    // Held by a load and by the taps that read the database, so that a tap waits for the load.
    final Object dbLock=new Object();
    /**
     * Tree URI of the chosen folder, set by the folder result and read when the CSV is chosen and
     * in fillDatabase.
     */
    Uri dirtop;
    /**
     * URI of the chosen CSV, set before the loader thread starts so that csvThread can open it.
     */
    Uri ficcsv;
    /**
     * Placeholder document, created on the first random pick whose page has no image, then reused.
     */
    DocumentFile noicondf;
    /**
     * Decoded icons; the index stored with each icon name by loadIcones is a position in this
     * list, and a new list is created on each load.
     */
    ArrayList<Bitmap> bitmapIcones=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        setContentView(R.layout.activity_simple_deck_viewer);

        rv=findViewById(R.id.liste_cartes);
        adapter=new IndexAdapter();
        // Adapter positions start at 0 while findUriPage is given position+1, so tapping the first
        // row asks for row 1.
        adapter.setOnItemClickListener(new IndexAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    DocumentFile noicondf=DocumentFile.
                            fromSingleUri(getApplicationContext(),
                            getUriToResource(getApplicationContext(),
                                    R.drawable.noicon));
                    Intent intent=new Intent(getApplicationContext(), ViewPanelActivity.class);
                    String pageUri;
                    synchronized (dbLock) {
                        // Each page index p becomes extra "img"+p, so with nbpages 3 the viewer
                        // gets img0, img1 and img2, each either a picture URI or the placeholder
                        // URI.
                        for (int p=0; p<dbHandler.nbpages; p++) {
                            pageUri=dbHandler.findUriPage(position+1,p);
                            if (pageUri==null)
                                pageUri=noicondf.getUri().toString();
                            intent.putExtra("img"+p,pageUri);
                        }
                    }
                    startActivity(intent);
                }
            });
        rv.setAdapter(adapter);
        llm=new LinearLayoutManager(this);
        rv.setLayoutManager(llm);

        View bt_load = findViewById(R.id.BtLoad);
        bt_load.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Opens the system folder picker; the chosen tree comes back in onActivityResult
                // under DECK_DIR_REQUEST.
                Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent,DECK_DIR_REQUEST);
            }
        });
        View bt_rnd = findViewById(R.id.BtRnd);
        bt_rnd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                int position;
                Random r=new Random();
                synchronized (dbLock) {
                    // The guard keeps nextInt from getting a bound of 0, which throws; with nblig
                    // 5 the position is 0 to 4, so rows 1 to 5 are asked for.
                    if (dbHandler.nblig>0) {
                        position=r.nextInt(dbHandler.nblig);

                        Intent intent=new Intent(getApplicationContext(), ViewPanelActivity.class);
                        String pageUri;
                        for (int p=0; p<dbHandler.nbpages; p++) {
                            pageUri=dbHandler.findUriPage(position+1,p);
                            if (pageUri==null) {
                                // placeholder image for pages without a picture
                                if (noicondf==null)
                                    noicondf=DocumentFile.fromSingleUri(getApplicationContext(),
                                            getUriToResource(getApplicationContext(), R.drawable.noicon));
                                pageUri=noicondf.getUri().toString();
                            }
                            intent.putExtra("img"+p,pageUri);
                        }
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Cancelled results are ignored, so the folder-then-CSV chain stops at whichever step the user
     * backs out of.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (resultCode== Activity.RESULT_OK) {
            if (requestCode==DECK_DIR_REQUEST) {
                if (resultData != null) {
                    Uri currentUri = resultData.getData();
                    // Only the read and write grant bits are kept, because
                    // takePersistableUriPermission accepts only those; persisting the grant lets
                    // the tree URI still be used later.
                    int takeFlags = resultData.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(currentUri, takeFlags);

                    DocumentFile choix_top= DocumentFile.fromTreeUri(this,currentUri);
                    dirtop=choix_top.getUri();
                    Intent icsv=new Intent(getApplicationContext(), ListCsvActivity.class);
                    ArrayList<String> liste_csv=new ArrayList<>();
                    // Only names are passed, and the match is case-sensitive, so "deck.CSV" is not
                    // listed; the chosen name is resolved again with findFile against dirtop.
                    for (DocumentFile s : choix_top.listFiles()) {
                        if (s.getName().endsWith(".csv"))
                            liste_csv.add(s.getName());
                    }
                    icsv.putStringArrayListExtra("liste_csv",liste_csv);
                    startActivityForResult(icsv,LIST_CSV_REQUEST);
                }
            }
            if (requestCode==LIST_CSV_REQUEST) {
                if (resultData != null) {
                    // The selection is a file name, and findFile returns the matching document
                    // inside the chosen folder.
                    String selection=resultData.getExtras().getString("selection");
                    DocumentFile choix_top= DocumentFile.fromTreeUri(getApplicationContext(),dirtop);
                    DocumentFile csv=choix_top.findFile(selection);
                    ficcsv=csv.getUri();
                    // The load runs off the main thread. fillDatabase returns only after both
                    // loader threads have joined, so loadDeck reads fully loaded tables.
                    new Thread(new Runnable(){
                        public void run() {
                            synchronized (dbLock) {
                                fillDatabase();
                                dbHandler.loadDeck();
                                dbHandler.listeIcones();
                                // Both lists are read while dbLock is still held, and the adapter
                                // is updated on the UI thread because views may only be changed
                                // there.
                                final ArrayList<String> noms=dbHandler.listeDeck();
                                final ArrayList<String> icones=dbHandler.listeIcones();
                                runOnUiThread(new Runnable(){
                                    public void run() {
                                        // listeDeck gives null for a deck without rows.
                                        adapter.newList(noms!=null ? noms : new ArrayList<String>(),
                                                icones,bitmapIcones);
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }

        }
    }

    /**
     * Deleting the database file first makes each load start from empty tables; it expects
     * subfolders named "Img" and "Icons" under the chosen folder.
     */
    void fillDatabase() {
        final DocumentFile choix_top= DocumentFile.fromTreeUri(this,dirtop);
        deleteDatabase(dbHandler.getDatabaseName());
        Thread uriThread= new Thread(new Runnable(){
            public void run() {
                // A flat list of pairs: even indexes hold file names, and each following odd index
                // holds that file's URI string.
                ArrayList<String> liste_img=new ArrayList<>();
                DocumentFile[] files=choix_top.findFile("Img").listFiles();
                for (DocumentFile s : files) {
                    liste_img.add(s.getName());
                    liste_img.add(s.getUri().toString());
                }
                dbHandler.loadImg(liste_img);
                bitmapIcones=new ArrayList<>();
                InputStream is;
                ArrayList<String> liste_ico=new ArrayList<>();
                int numbitmap=0;
                files=choix_top.findFile("Icons").listFiles();
                for (DocumentFile s : files) {
                    try {
                        is = getContentResolver().openInputStream(s.getUri());
                        bitmapIcones.add(BitmapFactory.decodeStream(is));
                        is.close();
                        liste_ico.add(s.getName());
                        // numbitmap grows only after a successful open, so it matches the bitmap's
                        // position; with icons a, b and c where b fails to open, a maps to 0 and c
                        // maps to 1.
                        liste_ico.add(""+numbitmap);
                        numbitmap++;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                dbHandler.loadIcones(liste_ico);

            }
        });
        // The CSV is read on its own thread, before the folder scan: loadCsv sets nbpages before
        // the database is created, and each loader closes the database that the helper shares.
        Thread csvThread= new Thread(new Runnable(){
            public void run() {
                InputStream inputStream=null;
                try {
                    // If opening or loading fails, the exception is printed and the thread ends,
                    // so the join below still returns.
                    inputStream = getContentResolver().openInputStream(ficcsv);
                    dbHandler.loadCsv("LISTE",inputStream);
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        csvThread.start();
        try {
            // Waiting for both threads blocks the caller until the CSV, then the images and icons,
            // are loaded.
            csvThread.join();
            // uriThread starts only after csvThread has joined, so the two loaders never run at
            // the same time.
            uriThread.start();
            uriThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static final Uri getUriToResource(Context context,
                                             int resId)
            throws Resources.NotFoundException {
        /** Return a Resource URI */
        Resources res = context.getResources();
        return Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE +
                        "://" + res.getResourcePackageName(resId)
                        + '/' + res.getResourceTypeName(resId)
                        + '/' + res.getResourceEntryName(resId));
    }

}
