package com.example.lla.simpledeckviewer;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows, one under the other, the page images whose URIs come in the extras img0, img1, ...
 */
public class ViewPanelActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        String uri;
        for (int p = 0; (uri = getIntent().getStringExtra("img" + p)) != null; p++) {
            ImageView page = new ImageView(this);
            page.setAdjustViewBounds(true);
            try {
                InputStream is = getContentResolver().openInputStream(Uri.parse(uri));
                page.setImageBitmap(BitmapFactory.decodeStream(is));
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            pages.addView(page);
        }
        ScrollView sv = new ScrollView(this);
        sv.addView(pages);
        setContentView(sv);
    }
}
