package com.example.lla.simpledeckviewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the CSV names given in the extra liste_csv; the tapped one goes back to the caller in the
 * extra selection.
 */
public class ListCsvActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<String> liste_csv = getIntent().getStringArrayListExtra("liste_csv");
        ListView lv = new ListView(this);
        lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, liste_csv));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                result.putExtra("selection", liste_csv.get(position));
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });
        setContentView(lv);
    }
}
