/*
 * Stores a deck of named entries in SQLite by loading them into three staging tables and then
 * joining those into a fourth. loadCsv parses semicolon-separated text into the csv table and sets
 * nbpages from the header; onCreate and loadDeck use nbpages to size the per-page columns. loadImg
 * and loadIcones fill the images and icones tables from flat name/uri lists. loadDeck then turns
 * each csv row's icon and page names into URIs through left joins and writes the deck table, which
 * listeDeck, listeIcones and findUriPage read back. A new database file opened first by loadImg or
 * loadIcones gets no page columns, because nbpages is still 0 at that point.
 */
package com.example.lla.simpledeckviewer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CsvDbHandler extends SQLiteOpenHelper {
    private static final boolean DEBUG = false;
    /**
     * Raising this makes onUpgrade drop and rebuild all four tables, so every stored row is lost.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "DeckDB.db";

    // Deck :
    public static final String DEK_TABLE = "deck";
    /**
     * Declared INTEGER PRIMARY KEY, so SQLite assigns it as the rowid on each insert; findUriPage
     * looks deck rows up by this value.
     */
    public static final String DEK_ID = "id";
    public static final String DEK_NAME = "name";
    public static final String DEK_ICONE = "icone";
    /**
     * Prefix of the per-page columns page0, page1 and so on in the deck table, spelled the same as
     * CSV_PAGE so both tables use the same page column names.
     */
    public static final String DEK_URI = "page";

    // Csv :
    public static final String CSV_TABLE = "csv";
    public static final String CSV_ID = "id";
    public static final String CSV_NAME = "name";
    public static final String CSV_ICONE = "icone";
    public static final String CSV_PAGE = "page";

    // Images :
    public static final String IMG_TABLE = "images";
    public static final String IMG_ID = "id";
    public static final String IMG_NAME = "name";
    public static final String IMG_URI = "uri";

    // Icones :
    public static final String ICO_TABLE = "icones";
    public static final String ICO_ID = "id";
    public static final String ICO_NAME = "name";
    public static final String ICO_URI = "uri";

    // Publics
    public int nbcol;
    public int nblig;
    /**
     * Number of page columns: the header size minus Deck.COL_PAGE1. Set by loadCsv and read by
     * onCreate and loadDeck, so it stays 0 on a new instance until loadCsv has run.
     */
    public int nbpages;

    /**
     * The name and version arguments are ignored, and the helper always opens DeckDB.db at version
     * 1. SQLiteOpenHelper opens or creates the file only at the first getWritableDatabase or
     * getReadableDatabase call.
     */
    public CsvDbHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet, so the page column count is fixed by
     * nbpages at that moment. With nbpages 2, deck and csv each get page0 and page1 added after
     * id, name and icone; a zero or negative count adds none.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_DEK_TABLE = "CREATE TABLE " + DEK_TABLE + "(" +
                DEK_ID + " INTEGER PRIMARY KEY," + DEK_NAME + " TEXT," + DEK_ICONE + " TEXT)";
        db.execSQL(CREATE_DEK_TABLE);
        for (int i = 0; i < nbpages; i++) {
            String ALTER_DEK_TABLE = "ALTER TABLE " + DEK_TABLE + " ADD COLUMN " + DEK_URI + i + " TEXT;";
            db.execSQL(ALTER_DEK_TABLE);
        }

        String CREATE_CSV_TABLE = "CREATE TABLE " + CSV_TABLE + "(" +
                CSV_ID + " INTEGER PRIMARY KEY," + CSV_NAME + " TEXT," + CSV_ICONE + " TEXT)";
        db.execSQL(CREATE_CSV_TABLE);
        for (int i = 0; i < nbpages; i++) {
            String ALTER_CSV_TABLE = "ALTER TABLE " + CSV_TABLE + " ADD COLUMN " + CSV_PAGE + i + " TEXT;";
            db.execSQL(ALTER_CSV_TABLE);
        }

        String CREATE_ICONES_TABLE = "CREATE TABLE " + ICO_TABLE + "(" +
                ICO_ID + " INTEGER PRIMARY KEY," + ICO_NAME + " TEXT," + ICO_URI + " TEXT)";
        db.execSQL(CREATE_ICONES_TABLE);
        String CREATE_IMAGES_TABLE = "CREATE TABLE " + IMG_TABLE + "(" +
                IMG_ID + " INTEGER PRIMARY KEY," + IMG_NAME + " TEXT," + IMG_URI + " TEXT)";
        db.execSQL(CREATE_IMAGES_TABLE);
    }

    /**
     * Recreates the tables through onCreate, so the page columns follow whatever nbpages holds
     * when the upgrade happens.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + DEK_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + CSV_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + ICO_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + IMG_TABLE);
        onCreate(db);
    }

    // Load datas from inputStream to CSV table
    public void loadCsv(String data, InputStream inputStream) {
        // Each call appends rows to the csv table and keeps earlier ones. Fields are split on ';'
        // and a trailing empty field is kept, so "X;a;" yields "X", "a" and "".
        nbcol = 0;
        nblig = 0;
        ArrayList<String> table = new ArrayList<String>();
        ArrayList<String> entete = new ArrayList<String>();

        // Set by the first line whose leading field equals data. After that, HEAD lines neither
        // clear nor extend the header, so the header in use is the last HEAD line read before the
        // first data line. Lines starting with any other key are ignored.
        int datafound = 0;
        String ligne;
        BufferedReader ficin;

        int type = 0;
        int ptr1;
        int ptr2;
        int col = 0;
        String lex;

        try {
            ficin = new BufferedReader(new InputStreamReader(inputStream));
            while ((ligne = ficin.readLine()) != null) {
                // Lines starting with '#' are comments, and blank lines are skipped. A line without
                // ';' is one field.
                if (!ligne.isEmpty() && ligne.charAt(0) != '#') {
                    col = 0;
                    type = 0;
                    ptr1 = 0;
                    ptr2 = ligne.indexOf(";", 0);
                    if (ptr2 < 0) ptr2 = ligne.length();
                    // After a trailing ';', ptr1 equals the line length and substring returns an
                    // empty last field; the loop ends only once ptr1 passes the length.
                    while (ptr1 <= ligne.length()) {
                        lex = ligne.substring(ptr1, ptr2);
                        if (col == 0) {         // nom de l'en-tête
                            if (lex.equals("HEAD")) {
                                type = 1;   // entete
                                if (datafound != 1)
                                    entete.clear(); //reinit le tableau lorsque l'en tête est recopiée.
                            }
                            if (lex.equals(data)) {
                                type = 2;   //table
                                datafound = 1;
                            }
                        } else {
                            switch (type) {
                                case 0: // cas par défaut sans intéret
                                    break;
                                case 1: // remplissage de l'en-tête
                                    if (datafound != 1) {
                                        entete.add(lex);
                                    }
                                    break;
                                case 2: // remplissage de la table
                                    // An empty field is stored as a single space. Each § marks a
                                    // newline, as Deck.Save_data writes it, and is loaded as a
                                    // newline followed by ¤.
                                    if (lex.isEmpty()) lex = " ";
                                    lex = lex.replaceAll("§", "\n¤");
                                    // Values are stored in one flat list, so each data line must
                                    // carry exactly nbcol fields after its key; a shorter or
                                    // longer line shifts every later row's values.
                                    table.add(lex);
                                    break;
                            }
                        }
                        ptr1 = ptr2 + 1;
                        ptr2 = ligne.indexOf(";", ptr1);
                        if (ptr2 < 0) ptr2 = ligne.length();
                        col += 1;                       // Compteur de colonnes dans la ligne.
                    }
                }
            }
            nbcol = entete.size();      // Nombre de colonne : déterminé par l'en tête
            // Integer division: with 5 header columns and 11 values, nblig is 2 and the last value
            // is never inserted. With no HEAD line, nbcol is 0 and no row is inserted.
            nblig = nbcol > 0 ? table.size() / nbcol : 0; // Nombre de lignes : déterminé par le nombre de valeurs
        } catch (IOException ioerr) {
            ioerr.printStackTrace();
        }

        // Computed outside the try, so it also runs after a read error, using whatever header had
        // been read. With no HEAD line it is -3, and no page column is written here or later in
        // loadDeck.
        nbpages = entete.size() - Deck.COL_PAGE1; // Nombre de pages : déterminé par l'en tête (-3 pour num;name;icon)

        // After loading, Write datas from table in database csv
        SQLiteDatabase db = getWritableDatabase();
        int l, p, pag;
        // Boucle sur les lignes
        for (l = 0; l < nblig; l++) {
            // Index arithmetic for a header num;name;icon;page1;page2 (nbcol 5): row 1 takes name
            // from index 6, icon from 7, and page0 and page1 from 8 and 9. The num column is not
            // stored, because SQLite assigns id.
            ContentValues values = new ContentValues();
            values.put(CSV_NAME,table.get(l * nbcol + Deck.COL_NAME));
            values.put(CSV_ICONE, table.get(l * nbcol + Deck.COL_ICON));
            p = 0;
            // Page columns are numbered from 0 in the table, while pag counts from Deck.COL_PAGE1
            // in the flat row, so p trails pag by 3.
            for (pag = Deck.COL_PAGE1; pag < nbcol; pag++) {
                values.put(CSV_PAGE + p, table.get(l * nbcol + pag));
                p++;
            }
            db.insert(CSV_TABLE, null, values);
        }
        db.close();
    }

    // Load datas from ArrayList to IMAGES table
    void loadImg(ArrayList<String> src) {
        // src is a flat list of name, uri pairs. With 5 elements, nbligsrc is 2 and the fifth
        // element is not inserted. Rows are appended, so a repeated call stores the same pairs
        // again.
        int l;
        int nbligsrc;   // nombre de lignes dans src : 1 ligne = 2 colonnes (name; uri)
        if (src != null) {
            nbligsrc = src.size() / 2;
            SQLiteDatabase db = getWritableDatabase();
            for (l = 0; l < nbligsrc; l++) {
                String ficname = src.get(l * 2 + 0);
                String uri = src.get(l * 2 + 1);
                ContentValues values = new ContentValues();
                values.put(IMG_NAME, ficname);
                values.put(IMG_URI, uri);
                db.insert(IMG_TABLE, null, values);
            }
            db.close();
        } else {
            System.out.println("DEBUG ===> DBHANDLER LOADIMG : ERREUR");
        }
    }

    // Load datas from ArrayList to ICONES table
    void loadIcones(ArrayList<String> src) {
        // Uses the same pairing as loadImg. The name column of the icones table is what loadDeck
        // matches against each csv row's icone value.
        int l;
        int nbligsrc;   // nombre de lignes dans src : 1 ligne = 2 colonnes (name; uri)
        if (src != null) {
            nbligsrc = src.size() / 2;
            SQLiteDatabase db = getWritableDatabase();
            for (l = 0; l < nbligsrc; l++) {
                String ficname = src.get(l * 2 + 0);
                String uri = src.get(l * 2 + 1);
                ContentValues values = new ContentValues();
                values.put(ICO_NAME, ficname);
                values.put(ICO_URI, uri);
                db.insert(ICO_TABLE, null, values);
            }
            db.close();
        } else {
            System.out.println("DEBUG ===> DBHANDLER LOADICONES : ERREUR");
        }
    }

    // From CSV, IMAGES and ICONES tables, create DECK table
    void loadDeck() {
        // Needs nbpages set by a loadCsv call on this instance and the csv, icones and images
        // tables already filled. Each call appends a full new set of deck rows.
        ArrayList<String> lst_name = new ArrayList<String>();   // Liste de noms
        ArrayList<String> lst_icons = new ArrayList<String>();    // Liste d'URI
        List<List<String>> lst_img = new ArrayList<List<String>>();

        String query;
        Cursor cursor;

        // Initialisations
        for (int i = 0; i < nbpages; i++) {
            // One URI list per page, each filled in csv row order by the per-page join below.
            lst_img.add(new ArrayList<String>());
        }

        SQLiteDatabase db = getWritableDatabase();

        // Names are read first. If the csv table is empty, no join runs and the else branch closes
        // the cursor and the database.
        query = "SELECT name FROM " + CSV_TABLE;
        cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            cursor.moveToFirst();
            for (int l = 0; l < cursor.getCount(); l++) {
                lst_name.add(cursor.getString(0));
                cursor.moveToNext();
            }
            cursor.close();
            // The LEFT OUTER JOIN keeps a row for every csv row, with a null uri where no icon
            // name matches. lst_icons lines up by position with lst_name only while each icone
            // value matches at most one icones row.
            query = "SELECT b.uri FROM " + CSV_TABLE + " AS a" +
                    " LEFT OUTER JOIN " + ICO_TABLE + " AS b" +
                    " ON a.icone = b.name";
            System.out.println("DEBUG ===> DBHANDLER select = " + query);
            cursor = db.rawQuery(query, null);
            if(cursor.moveToFirst()) {
                cursor.moveToFirst();
                for (int l = 0; l < cursor.getCount(); l++) {
                    lst_icons.add(cursor.getString(0));
                    cursor.moveToNext();
                }
                cursor.close();
            }
            // For page index 1 the join condition reads a.page1 = b.name, which maps each row's
            // page file name to an image uri in the same way.
            for (int pag = 0; pag < nbpages; pag++) {
                query = "SELECT b.uri FROM " + CSV_TABLE + " AS a " +
                        " LEFT OUTER JOIN " + IMG_TABLE + " AS b " +
                        " ON a.page" + pag + " = b.name";
                System.out.println("DEBUG ===> DBHANDLER select = " + query);
                cursor = db.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    cursor.moveToFirst();
                    for (int l = 0; l < cursor.getCount(); l++) {
                        lst_img.get(pag).add(cursor.getString(0));
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
            }

            // Row l of every list is combined into one deck row: the name, the icon uri and page0
            // up to page(nbpages-1). Any page or icon without a match is stored as null.
            for (int l = 0; l < lst_name.size(); l++) {
                ContentValues values = new ContentValues();
                values.put(DEK_NAME, lst_name.get(l));
                values.put(DEK_ICONE, lst_icons.get(l));
                for (int p = 0; p < nbpages; p++) {
                    values.put(DEK_URI + p, lst_img.get(p).get(l));
                }
                db.insert(DEK_TABLE, null, values);
            }
            db.close();
        } else {
            cursor.close();
            db.close();
            System.out.println("DEBUG ===> DBHANDLER LOADICONES : ERREUR");
        }
    }

    // For debug only
    public void showTable(String tableName) {
        // Each row is printed as "- |v1|v2|...|", with getString called on every column.
        System.out.println("==== " + tableName + " "
                + "================================================================================");
        String query = "Select * FROM " + tableName;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst()) {
            cursor.moveToFirst();
            for (int l = 0; l < cursor.getCount(); l++) {
                System.out.print("- ");
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    System.out.print("|" + cursor.getString(i));
                }
                System.out.println("|");
                cursor.moveToNext();
            }cursor.close();
        } else {
            cursor.close();
            System.out.println("DEBUG ===> DBHANDLER SHOWTABLE " + tableName + " : ERREUR");
        }
        db.close();
    }

    // Show DECK table
    public void showDeck() {
        showTable(DEK_TABLE);
    }

    // Show CSV table
    public void showCsv() {
        showTable(CSV_TABLE);
    }

    // Show ICONES table
    public void showIcones() {
        showTable(ICO_TABLE);
    }

    // Show IMAGES table
    public void showImages() {
        showTable(IMG_TABLE);
    }

    // Return names list from DECK table
    public ArrayList<String> listeDeck() {
        // Returns null rather than an empty list when the deck table has no rows; otherwise
        // returns the names in the order the query yields them.
        ArrayList<String> liste_col1 = new ArrayList<String>();
        String query = "Select " + DEK_NAME +" FROM " + DEK_TABLE;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst()) {
            cursor.moveToFirst();
            for (int l = 0; l < cursor.getCount(); l++) {
                liste_col1.add(cursor.getString(0));
                cursor.moveToNext();
            }
            cursor.close();
        } else {
            cursor.close();
            System.out.println("DEBUG ===> DBHANDLER LISTEDEK : ERREUR");
            liste_col1 = null;
        }
        db.close();
        return liste_col1;
    }

    // Return icons list from DECK table
    public ArrayList<String> listeIcones() {
        // Follows the same rule as listeDeck: null when the deck table is empty.
        ArrayList<String> liste_str = new ArrayList<String>();
        String query = "Select " + DEK_ICONE +" FROM " + DEK_TABLE;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst()) {
            cursor.moveToFirst();
            for (int l = 0; l < cursor.getCount(); l++) {
                liste_str.add(cursor.getString(0));
                cursor.moveToNext();
            }
            cursor.close();
        } else {
            cursor.close();
            System.out.println("DEBUG ===> DBHANDLER LISTEICONES : ERREUR");
            liste_str = null;
        }
        db.close();
        return liste_str;
    }

    // Return names list from CSV table
    public ArrayList<String> listeCsv() {
        // Returns null when the csv table is empty.
        ArrayList<String> liste_col1 = new ArrayList<String>();
        String query = "Select " + CSV_NAME +" FROM " + CSV_TABLE;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst()) {
            cursor.moveToFirst();
            for (int l = 0; l < cursor.getCount(); l++) {
                liste_col1.add(cursor.getString(0));
                cursor.moveToNext();
            }
            cursor.close();
        } else {
            cursor.close();
            System.out.println("DEBUG ===> DBHANDLER LISTECSV : ERREUR");
            liste_col1 = null;
        }
        db.close();
        return liste_col1;
    }

    // Return uri icons list from ICONES table
    public ArrayList<String> listeUriIcones() {
        // Returns null when the icones table is empty.
        ArrayList<String> liste_col1 = new ArrayList<String>();
        String query = "Select " + ICO_URI +" FROM " + ICO_TABLE;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst()) {
            cursor.moveToFirst();
            for (int l = 0; l < cursor.getCount(); l++) {
                liste_col1.add(cursor.getString(0));
                cursor.moveToNext();
            }
            cursor.close();
        } else {
            cursor.close();
            System.out.println("DEBUG ===> DBHANDLER LISTEURIICONES : ERREUR");
            liste_col1 = null;
        }
        db.close();
        return liste_col1;
    }

    /**
     * pag is appended to the column name, so pag 0 reads page0. position is compared with the id
     * SQLite assigned on insert, which starts at 1 in a deck table filled from empty. Returns null
     * when no row has that id or when that page had no matching image.
     */
    public String findUriPage(int position, int pag) {
        String query = "Select " + DEK_URI + pag + " FROM " + DEK_TABLE + " WHERE " +
                DEK_ID + "=" + position;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        String uri = null;
        if(cursor.moveToFirst()) {
            cursor.moveToFirst();
            uri = cursor.getString(0);
            cursor.close();
        } else {
            cursor.close();
            System.out.println("DEBUG ===> DBHANDLER LISTEDEK : ERREUR");
        }
        db.close();
        return uri;
    }
}
