package com.example.lla.simpledeckviewer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * An in-memory table stored row by row in one flat list. Cell (col, lig) is at nbcol * lig + col,
 * so with nbcol 5, cell (2, 3) is index 17. entete holds the column names and fixes nbcol after
 * loading.
 */
public class Deck {
    public String version;

    /**
     * Column indexes for the default five-column header set up by the constructor.
     */
    public static final int COL_NUM = 0;
    public static final int COL_NAME = 1;
    public static final int COL_ICON = 2;
    public static final int COL_PAGE1 = 3;
    public static final int COL_PAGE2 = 4;

    // Publics
    public int nbcol = 0;
    public int nblig = 0;

    // Privates
    protected ArrayList<String> entete, table;

    Deck() {
        nbcol = 0;
        nblig = 0;
        version = "V2.0";
        table = new ArrayList<String>();
        entete = new ArrayList<String>();
        nbcol = 5;
        entete.clear();
        entete.add("num");
        entete.add("name");
        entete.add("icon");
        entete.add("page1");
        entete.add("page2");
        table.clear();
        nblig = 0;
    }

    public void Save(String type, String fichier) {
        Save_data(type, fichier, false);
    }

    public void Append(String type, String fichier) {
        Save_data(type, fichier, true);
    }

    /**
     * Writes a '#' line, a HEAD line with the header, then one line per row starting with type.
     * Line breaks become § and ';' becomes ',' because ';' separates fields. Load turns § back
     * into a line break followed by ¤, and commas stay commas. In append mode another HEAD and
     * block follow the earlier ones; Load uses the last HEAD before the first row of the requested
     * type.
     */
    private void Save_data(String type, String fichier, boolean append) {
        PrintWriter out = null;
        try {
            out = new PrintWriter(new FileWriter(fichier, append));
            out.println("# " + type + " - " + version);
            out.print("HEAD");
            for (int i = 0; i < entete.size(); i++) {
                out.print(";" + entete.get(i) );
            }
            out.println("");
            for (int i = 0 ; i < nblig ; i++) {
                out.print(type);
                for (int j = 0 ; j < nbcol ; j++) {
                    String colval = table.get(nbcol * i + j).replaceAll("\n", "§");
                    colval = colval.replaceAll(";", ",");
                    out.print(";" + colval);
                }
                out.println("");
            }
            System.out.println("File Saved: " + fichier);
        } catch (IOException ioerr) {
            System.err.println("ERROR saving " + fichier + ": Caught IOException: "
                    +ioerr.getMessage());
        } finally {       // For bloc try
            if (out != null) {
                out.close();
            }
        }
    }

    // load from inputStream
    public void Load(String data, InputStream inputStream) {
        // Parses the same format as CsvDbHandler.loadCsv. Rows are appended to whatever table
        // already holds, and nblig is recomputed over the whole list with the new nbcol, so RAZ
        // must run first to start empty. A source without a HEAD line keeps the header already
        // in force. Blank lines are skipped, and a line without ';' is one field.
        BufferedReader ficin;
        int type = 0;
        int ptr1, ptr2;
        int col = 0;

        String lex, ligne;
        int datafound = 0;

        try {
            ficin = new BufferedReader(new InputStreamReader(inputStream));
            while ((ligne = ficin.readLine()) != null) {
                if (!ligne.isEmpty() && ligne.charAt(0) != '#') {
                    col = 0;
                    type = 0;
                    ptr1 = 0;
                    ptr2 = ligne.indexOf(";", 0);
                    if (ptr2 < 0) ptr2 = ligne.length();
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
                                    if (lex.isEmpty()) lex = " ";
                                    lex = lex.replaceAll("§", "\n¤");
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
            nblig = table.size() / nbcol; // Nombre de lignes : déterminé par le nombre de valeurs
        } catch (IOException ioerr) {
            ioerr.printStackTrace();
        }
    }

    // J2SE UNIQUEMENT : chargement depuis un fichier
    public void LoadJ2SE(String data, String fichier) {
        // Same parsing as Load, reading from a file path.
        BufferedReader ficin;
        int type = 0;
        int ptr1, ptr2;
        int col = 0;

        String lex, ligne;
        int datafound = 0;

        try {
            ficin = new BufferedReader(new FileReader(fichier));
            while ((ligne = ficin.readLine()) != null) {
                if (!ligne.isEmpty() && ligne.charAt(0) != '#') {
                    col = 0;
                    type = 0;
                    ptr1 = 0;
                    ptr2 = ligne.indexOf(";", 0);
                    if (ptr2 < 0) ptr2 = ligne.length();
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
                                    if (lex.isEmpty()) lex = " ";
                                    lex = lex.replaceAll("§", "\n¤");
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
            ficin.close();
            nbcol = entete.size();      // Nombre de colonne : déterminé par l'en tête
            nblig = table.size() / nbcol; // Nombre de lignes : déterminé par le nombre de valeurs
        } catch (IOException ioerr) {
            System.out.println("ERROR loading " + fichier +":"+ ioerr);
        }
    }

    public void Debug() {
        System.out.print("DEBUG ENTETE ");
        for (int i = 0; i < entete.size(); i++) {
            System.out.print(entete.get(i) + ";");
        }
        System.out.println();
        for (int i = 0; i < nblig; i++) {
            System.out.print("DEBUG ");
            for (int j = 0; j < nbcol; j++) {
                System.out.print(table.get(nbcol * i + j) + ";");
            }
            System.out.println();
        }
        System.out.println("DEBUG nbcol = " + nbcol + " nblig = " + nblig);
    }

    /**
     * Clears rows only; the header and nbcol are kept.
     */
    public void RAZ() {
        table.clear();
        nblig = 0;
    }

    public String GetEntete(int col) {
        return entete.get(col);
    }

    public String GetTable(int col, int lig) {
        return table.get(nbcol * lig + col);
    }

    public void PutTable(int col, int lig, String value) {
        table.set(nbcol * lig + col, value);
    }

    /**
     * Appends nbcol empty cells so the flat layout stays aligned.
     */
    public void AddEmptyLineTable() {
        for (int col = 0 ; col < nbcol ; col++) {
            table.add("");
        }
        nblig++;
    }

    /**
     * Adds exactly seven cells, so rows stay aligned only while nbcol is 7.
     */
    public void AddLine(String num,String nom, String name, String img, String ref, String desc, String subidx) {
        table.add(num);
        table.add(nom);
        table.add(name);
        table.add(img);
        table.add(ref);
        table.add(desc);
        table.add(subidx);
        nblig++;
    }

    /**
     * The counters always come from src, but the header is replaced only when src's is non-empty.
     * If src has no cells, this deck's table is emptied. The replacements are new lists, so later
     * adds or removes on src do not affect this deck.
     */
    public void Copy(Deck src) {
        nbcol = src.nbcol;
        nblig = src.nblig;
        if (nbcol > 0)
            entete = new ArrayList<String>(src.entete);
        if (nblig * nbcol > 0)
            table = new ArrayList<String>(src.table);
        else
            table = new ArrayList<String>();
    }

    /**
     * Removing at the same index nbcol times works because each removal shifts later cells left.
     * With nbcol 5 and lig 2, index 10 is removed five times, deleting original cells 10 to 14.
     */
    public void DelIdx (int lig) {
        int from = nbcol * lig;
        for (int c = 0 ; c < nbcol ; c++) {
            System.out.println("DEL-- " + table.get(from));
            table.remove(from);
        }
        nblig--;
    }

    /**
     * Column 1 holds the name in the default header.
     */
    public ArrayList<String> Liste() {
        ArrayList<String> liste_col1 = new ArrayList<String>();
        for (int i = 0 ; i < nblig ; i++) {
            liste_col1.add(table.get(nbcol * i + COL_NAME));
        }
        return liste_col1;
    }
}
