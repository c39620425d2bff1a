/*
 * Connects a GalleryFragment's view fields to views found by resource id inside a source View, and
 * later disconnects them. The constructor fills every field once, and unbind sets each of them to
 * null along with the stored target. Calling unbind a second time throws.
 */
package com.norsato.android.gallery;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import beauty.sweet.camera.selfie.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class GalleryFragment_ViewBinding implements Unbinder {
  /**
   * Stays set from construction until unbind; null means the bindings were already cleared.
   */
  private GalleryFragment target;

  public GalleryFragment_ViewBinding(GalleryFragment target, View source) {

    this.target = target;

    target.buttonFooterCounter = Utils.findRequiredViewAsType(source, R.id.button_footer_count, "field 'buttonFooterCounter'", Button.class);
    // This lookup passes no class, so it returns a plain View with no type check.
    target.buttonHeaderBack = Utils.findRequiredView(source, R.id.gallery_header_back_button, "field 'buttonHeaderBack'");
    target.deleteAllTv = Utils.findRequiredViewAsType(source, R.id.gallery_delete_all, "field 'deleteAllTv'", TextView.class);
    target.footer = Utils.findRequiredViewAsType(source, R.id.selected_image_linear, "field 'footer'", LinearLayout.class);
    target.headerText = Utils.findRequiredViewAsType(source, R.id.textView_header, "field 'headerText'", TextView.class);
    target.maxTv = Utils.findRequiredViewAsType(source, R.id.gallery_max, "field 'maxTv'", TextView.class);
    target.nextTv = Utils.findRequiredViewAsType(source, R.id.gallery_next, "field 'nextTv'", ImageButton.class);
    target.removeAllTv = Utils.findRequiredViewAsType(source, R.id.gallery_remove_all, "field 'removeAllTv'", TextView.class);
  }

  @Override
  public void unbind() {
    // The target is copied to a local so the fields below can still be cleared after the member is
    // set to null.
    GalleryFragment target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;
    target.buttonFooterCounter = null;
    target.buttonHeaderBack = null;
    target.deleteAllTv = null;
    target.footer = null;
    target.headerText = null;
    target.maxTv = null;
    target.nextTv = null;
    target.removeAllTv = null;
  }
}
