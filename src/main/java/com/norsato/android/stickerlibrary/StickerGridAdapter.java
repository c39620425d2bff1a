/*
 * Backs the sticker gallery grid with a Sticker array. Cells are reused, and each cell's image and
 * selection marker are set from its Sticker every time.
 */
package com.norsato.android.stickerlibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import beauty.sweet.camera.selfie.R;

/** The gallery's grid: one cell per sticker, marked while it is picked. */
public class StickerGridAdapter extends BaseAdapter {

    public Sticker[] stickers;
    LayoutInflater inflater;

    public StickerGridAdapter(Context context, Sticker[] stickers, GridView gridView) {
        this.stickers = stickers;
        inflater = LayoutInflater.from(context);
    }

    public void setStickers(Sticker[] stickers) {
        this.stickers = stickers;
    }

    @Override
    public int getCount() {
        return stickers.length;
    }

    @Override
    public Object getItem(int position) {
        return stickers[position];
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when setStickers swaps in a new array.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled cell still shows its previous sticker, so both the image and the marker
            // are set on every call, not only after inflating.
            convertView = inflater.inflate(R.layout.item_sticker_grid, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.sticker_grid_image))
                .setImageResource(stickers[position].drawableId);
        convertView.findViewById(R.id.image_view_item_selected).setVisibility(
                stickers[position].selectState == 1 ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
