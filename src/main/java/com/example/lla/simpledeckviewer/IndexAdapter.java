/*
 * Shows a list of titled cards in a RecyclerView, each with an optional bitmap icon. newList
 * replaces the titles and turns each icon string into an index into the bitmap list it is given.
 * onBindViewHolder uses that index to pick the card's image or a placeholder. Clicks record the
 * card position in cardNum and are passed on to the registered listener.
 */
package com.example.lla.simpledeckviewer;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class IndexAdapter extends RecyclerView.Adapter<IndexAdapter.ViewHolder> {

    private static final boolean DEBUG = false;

    private ArrayList<String> titres = new ArrayList<String>();
    private ArrayList<Integer> icones = new ArrayList<Integer>();
    private ArrayList<Integer> drawicones = new ArrayList<Integer>();
    /**
     * After newList this is the caller's list object itself, so later changes the caller makes to
     * it show on the next bind.
     */
    private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

    private OnItemClickListener listener;

    /**
     * Set on each click to getAdapterPosition(), which can be RecyclerView.NO_POSITION (-1) while
     * the data is being refreshed; that value is stored even though the listener is skipped.
     */
    int cardNum = 0;

    // define interface
    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    // ViewHolder of one index card
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView indexIcone;
        public TextView indexTitre;
        public ViewHolder(View itemView) {
            super(itemView);
            indexIcone = itemView.findViewById(R.id.index_icone);
            indexTitre = itemView.findViewById(R.id.index_titre);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // on retient le n° de la card sélectionnée
                    cardNum = getAdapterPosition();

                    // Triggers click upwards to the adapter on click
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION)
                        listener.onItemClick(itemView, position);
                }
            });
        }
    }

    // define a public method in adapter
    public void setOnItemClickListener (OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_index, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Bitmap bm = null;
        holder.indexTitre.setText(titres.get(position));
        // icones holds an index into bitmaps or null, and an index at or beyond bitmaps.size()
        // throws. A null index and a null bitmap both end up showing the but_vide placeholder.
        if (icones.get(position) != null)
            bm = bitmaps.get(icones.get(position));
        if (bm != null)
            holder.indexIcone.setImageBitmap(bm);
        else
            holder.indexIcone.setImageResource(R.drawable.but_vide);
    }

    @Override
    public int getItemCount() {
        return titres.size();
    }

    /**
     * icolst needs at least as many entries as titlst, and each non-null entry must be a decimal
     * integer, or get or parseInt throws. For example, icolst ["2", null] with two titles gives
     * the first card bitmap 2 and the second no icon.
     */
    public void newList (ArrayList<String> titlst, ArrayList<String> icolst, ArrayList<Bitmap> bmlst) {
        titres.clear();
        titres.addAll(titlst);
        bitmaps = bmlst;
        drawicones.clear();
        for (int l = 0; l < titres.size(); l++) {
            drawicones.add(Integer.valueOf(R.drawable.but_vide));
        }
        icones.clear();
        for (int l = 0; l < titres.size(); l++) {
            if (icolst.get(l) != null)
                icones.add(Integer.parseInt(icolst.get(l)));
            else
                icones.add(null);
        }
        // Every card is rebound, since any title or icon may have changed.
        this.notifyDataSetChanged();
    }
}
