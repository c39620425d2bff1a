/*
 * Supplies rows for the sticker drawer list from a fixed StickerNavItem array. Each row shows the
 * item's label and icon, plus a badge when isNew is set. Rows are recycled through a NavViewHolder
 * stored as the view's tag.
 */
package com.norsato.android.stickerlibrary;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import beauty.sweet.camera.selfie.R;

public class StickerNavAdapter extends BaseAdapter {

  Context context;
  StickerNavItem[] items;

  public StickerNavAdapter(Context context, StickerNavItem[] items) {
    this.context = context;
    this.items = items;
  }

  @Override
  public int getCount() {

    return items.length;
  }

  @Override
  public Object getItem(int position) {

    return items;
  }

  @Override
  public long getItemId(int position) {

    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    NavViewHolder holder;
    if(convertView == null){
      convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.item_sticker_nav_list,
              parent, false);
      holder = new NavViewHolder();
      holder.label = convertView.findViewById(R.id.nav_list_text);
      holder.icon = convertView.findViewById(R.id.nav_list_image);
      holder.badge = convertView.findViewById(R.id.nav_list_new_badge);
      convertView.setTag(holder);
    }else{
      holder = (NavViewHolder)convertView.getTag();
    }

    holder.label.setText(items[position].label);
    holder.icon.setImageResource(items[position].iconRes);

    if ("SweetCameraSelfie".equals("FontStudioOverlay")) {
      if (position==0) {
        holder.icon.setColorFilter(android.support.v4.content.ContextCompat.getColor(context, R.color.black_30), PorterDuff.Mode.MULTIPLY);
      }
    }
    // Both branches are needed because a recycled row keeps the badge state of the item it showed
    // before. INVISIBLE keeps the badge's space in the row.
    if (items[position].isNew) {
      holder.badge.setVisibility(View.VISIBLE);
    } else {
      holder.badge.setVisibility(View.INVISIBLE);
    }

    return convertView;
  }

  static class NavViewHolder{
    TextView label;
    ImageView icon;
    ImageView badge;
  }
}
