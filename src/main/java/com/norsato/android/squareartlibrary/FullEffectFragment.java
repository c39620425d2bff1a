/*
 * Hosts the full screen effect editor and links its header and preview to a child
 * EffectAdjustFragment. onActivityCreated finds or adds the child, then gives it callbacks that
 * put each rendered bitmap into imageView and each chosen effect's label into mTxtTitle. setImage
 * may be called before the child's views exist, so it holds the photo and params until onStart
 * replays the call. Header clicks go to the child first, and then apply or cancel is reported to
 * the OnEffectListener.
 */
package com.norsato.android.squareartlibrary;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import beauty.sweet.camera.selfie.R;

import butterknife.ButterKnife;

/**
 * The full screen effect editor: a header with apply and cancel, the rendered preview, and an
 * EffectAdjustFragment with the effect panels below it.
 */
public class FullEffectFragment extends Fragment {

    public interface OnEffectListener {
        void onCancel();

        void onApply(Bitmap bitmap, EffectParams params);
    }

    public interface FragmentCallback {
        void onProcessing(boolean processing);
    }

    public interface EffectChangeListener {
        void onEffectChanged(int effectId);
    }

    /**
     * The tag finds the child again after recreation, so a second copy is not added.
     */
    private static final String CHILD_TAG = "effect_adjust";

    View header;
    ImageView imageView;
    TextView mTxtTitle;

    EffectAdjustFragment effectFragment;
    private OnEffectListener listener;
    /** The photo and params of the last setImage, given to the child once it is ready */
    private Bitmap pendingBitmap;
    private EffectParams pendingParams;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_full_effect, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        effectFragment = (EffectAdjustFragment) getChildFragmentManager().findFragmentByTag(CHILD_TAG);
        if (effectFragment == null) {
            effectFragment = new EffectAdjustFragment();
            // The child receives this fragment's own arguments.
            effectFragment.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().add(R.id.full_effect_child_container, effectFragment, CHILD_TAG).commit();
        }
        effectFragment.setNavigationVisible(true);
        // The callbacks are set whether the child is new or reused, so they always refer to this
        // instance's views.
        effectFragment.setResultListener(new EffectAdjustFragment.BitmapCallback() {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                imageView.setImageBitmap(bitmap);
            }
        });
        effectFragment.setEffectChangeListener(new EffectChangeListener() {
            @Override
            public void onEffectChanged(int effectId) {
                mTxtTitle.setText(effectFragment.getButtonLabel(effectId));
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The child has finished its own setup by now.
        if (pendingBitmap != null) {
            setImage(pendingBitmap, pendingParams);
        }
    }

    /** Start editing the photo from the given params */
    public void setImage(Bitmap bitmap, EffectParams params) {
        // adjustmentSeekBar stays null until the child has bound its views, so until then the
        // bitmap and params are held.
        if (effectFragment == null || effectFragment.adjustmentSeekBar == null) {
            pendingBitmap = bitmap;
            pendingParams = params;
            return;
        }
        // Cleared so that onStart does not replay a call that has already run.
        pendingBitmap = null;
        effectFragment.recycleOverlay(bitmap);
        effectFragment.setParams(params);
    }

    public void setOnEffectListener(OnEffectListener listener) {
        this.listener = listener;
    }

    /** The header's apply and cancel; every other button goes to the effect panel */
    public void myClickHandler(View view) {
        int id = view.getId();
        // The child sees every click first, including apply and cancel.
        effectFragment.onEffectButtonClick(id);
        if (id == R.id.button_lib_ok) {
            // The listener gets a mutable ARGB_8888 copy of the preview and a new EffectParams, so
            // later edits in the editor do not change what was applied.
            listener.onApply(effectFragment.previewBitmap.copy(Bitmap.Config.ARGB_8888, true),
                    new EffectParams(effectFragment.params));
        } else if (id == R.id.button_lib_cancel) {
            listener.onCancel();
        }
    }

    public boolean handleBackPressed() {
        return effectFragment.onBackPressed();
    }
}
