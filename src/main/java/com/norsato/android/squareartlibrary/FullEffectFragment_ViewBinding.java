/*
 * Looks up three child views of a source view by resource id and stores them in a fragment's
 * fields, then nulls those fields on unbind, which may run once.
 */
package com.norsato.android.squareartlibrary;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import beauty.sweet.camera.selfie.R;

import butterknife.Unbinder;

public class FullEffectFragment_ViewBinding implements Unbinder {
    public FullEffectFragment_ViewBinding(FullEffectFragment target, View source) {
        this.target = target;

        // Each required lookup throws if the id is absent; typed variants also check the view's
        // class.
        target.header = butterknife.internal.Utils.findRequiredView(source, R.id.full_fragment_apply_filter_header, "field 'header'");
        target.imageView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.imageView1, "field 'imageView'", ImageView.class);
        target.mTxtTitle = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.txt_fragment_effect_title, "field 'mTxtTitle'", TextView.class);
    }

    @Override
    public void unbind() {
        FullEffectFragment target = this.target;
        // A second unbind ends here, because the first cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.header = null;
        target.imageView = null;
        target.mTxtTitle = null;
    }

    private FullEffectFragment target;
}
