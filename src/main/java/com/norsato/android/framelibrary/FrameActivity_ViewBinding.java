/*
 * Binds FrameActivity's views: the constructor looks up each field's view by id in the given root
 * view and assigns it, and unbind sets the same fields back to null so the activity no longer
 * holds them. One binding object serves one bind and then one unbind, in that order.
 */
package com.norsato.android.framelibrary;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import beauty.sweet.camera.selfie.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Assigns FrameActivity's bound views from its layout and clears them again on unbind.
 */
public class FrameActivity_ViewBinding implements Unbinder {
  private FrameActivity target;

  public FrameActivity_ViewBinding(FrameActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when the id is missing or the view has another type, naming the
    // field in its message.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.ryv_frame, "field 'mRecyclerView'", RecyclerView.class);
    target.mainLayout = Utils.findRequiredViewAsType(source, R.id.rlt_editor, "field 'mainLayout'", RelativeLayout.class);
    target.blurText = Utils.findRequiredViewAsType(source, R.id.tv_blur_seek_bar, "field 'blurText'", TextView.class);
    target.viewFlipper = Utils.findRequiredViewAsType(source, R.id.flipper, "field 'viewFlipper'", ViewFlipper.class);
    target.textAndStickerViewContainer = Utils.findRequiredViewAsType(source, R.id.sticker_view_container, "field 'textAndStickerViewContainer'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    FrameActivity target = this.target;
    // A second unbind throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mainLayout = null;
    target.blurText = null;
    target.viewFlipper = null;
    target.textAndStickerViewContainer = null;
  }
}
