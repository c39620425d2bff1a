/*
 * Connects the views of a TextLibFragment layout to that fragment's fields, and later clears them.
 * The constructor finds each view by id inside source and assigns it to the matching field on
 * target. The string passed with each lookup names the field, for the error raised when a required
 * view is missing. unbind may run only once: it clears target first, so a second call throws, and
 * then drops every view reference held by the fragment.
 */
package com.norsato.android.canvas;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import beauty.sweet.camera.selfie.R;

import butterknife.Unbinder;

import com.norsato.android.widget.CustomEditText;

public class TextLibFragment_ViewBinding implements Unbinder {
  /**
   * Non-null while bound. unbind sets it to null, which is how a repeated unbind is detected.
   */
  private TextLibFragment target;

  public TextLibFragment_ViewBinding(TextLibFragment target, View source) {
    this.target = target;

    target.buttonAlign = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.text_lib_align, "field 'buttonAlign'", ImageView.class);
    target.buttonBgColor = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.text_lib_bg_color, "field 'buttonBgColor'", ImageView.class);
    target.buttonColor = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.text_lib_color, "field 'buttonColor'", ImageView.class);
    target.buttonFont = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.text_lib_font, "field 'buttonFont'", ImageView.class);
    target.buttonKeyboard = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.text_lib_keyboard, "field 'buttonKeyboard'", ImageView.class);
    target.buttonOk = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.text_lib_ok, "field 'buttonOk'", ImageView.class);
    // containerBgColor and gridViewColorContainer are bound as plain View with no type check. The
    // other fields are checked against ImageView, CustomEditText or GridView.
    target.containerBgColor = butterknife.internal.Utils.findRequiredView(source, R.id.gridViewBackgroundColorContainer, "field 'containerBgColor'");
    target.editText = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.text_lib_edittext, "field 'editText'", CustomEditText.class);
    target.gridViewBgColors = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.gridViewBackgroundColor, "field 'gridViewBgColors'", GridView.class);
    target.gridViewColorContainer = butterknife.internal.Utils.findRequiredView(source, R.id.gridViewColorContainer, "field 'gridViewColorContainer'");
    target.gridViewColors = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.gridViewColor, "field 'gridViewColors'", GridView.class);
    target.gridViewFont = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.gridview_font, "field 'gridViewFont'", GridView.class);
  }

  @Override
  public void unbind() {
    TextLibFragment target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Cleared before the fields, so this binding stops referring to the fragment even though the
    // fragment itself stays alive.
    this.target = null;

    target.buttonAlign = null;
    target.buttonBgColor = null;
    target.buttonColor = null;
    target.buttonFont = null;
    target.buttonKeyboard = null;
    target.buttonOk = null;
    target.containerBgColor = null;
    target.editText = null;
    target.gridViewBgColors = null;
    target.gridViewColorContainer = null;
    target.gridViewColors = null;
    target.gridViewFont = null;
  }
}
