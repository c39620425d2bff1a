/*
 * Copies the fragment's bound views out of an inflated layout into its fields and clears them
 * again on unbind. ButterKnife.bind(this, view) in the fragment creates this binder, and
 * onDestroyView calls unbind.
 */
package com.norsato.android.stickerlibrary;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import beauty.sweet.camera.selfie.R;

import butterknife.Unbinder;

public class StickerGalleryFragment_ViewBinding implements Unbinder {

  private StickerGalleryFragment target;

  /**
   * Each lookup is required, so a missing id or a view of the wrong type throws, and the message
   * names the field.
   */
  public StickerGalleryFragment_ViewBinding(StickerGalleryFragment target, View source) {
    this.target = target;

    target.drawerLayout = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.layout_gallery_fragment_drawer, "field 'drawerLayout'", android.support.v4.widget.DrawerLayout.class);
    target.headerText = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.textView_header, "field 'headerText'", TextView.class);
    target.navList = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.sticker_nav_drawer, "field 'navList'", ListView.class);
    // progressBar is typed as a plain View, so no cast is needed.
    target.progressBar = butterknife.internal.Utils.findRequiredView(source, R.id.progress_download, "field 'progressBar'");
    target.toggleButton = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.toggle_button, "field 'toggleButton'", ImageView.class);
    target.mLlBackground = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.grid_content_layout, "field 'mLlBackground'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    StickerGalleryFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.drawerLayout = null;
    target.headerText = null;
    target.navList = null;
    target.progressBar = null;
    target.toggleButton = null;
    target.mLlBackground = null;
  }
}
