/*
 * Opens the sticker gallery over the activity and turns its confirmed picks into StickerView
 * children of the photo's container. showStickerPanel adds or re-shows the gallery fragment under
 * one tag and gives it a Callback bound to that container. onConfirm then creates and adds one
 * view per pick and hides the gallery. Each added view is also recorded in the Stickers ViewModel,
 * which restoreStickers reads after recreation to rebuild the views in the new container.
 * showStickerPanel or restoreStickers must set activity before add, gallery or the callback run.
 */
package com.norsato.android.stickerlibrary;

import android.app.Activity;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Shows the sticker gallery and puts the picked stickers on the photo's container. The stickers
 * on the photo are kept in a ViewModel of the activity, so they come back when it is recreated.
 */
public class StickerController {

    /**
     * showStickerPanel, gallery() and handleBackPressed all use this tag to find the same
     * fragment.
     */
    static final String TAG = "sticker_gallery";
    Activity activity;

    public void showStickerPanel(Activity activity, FrameLayout container, int containerId) {
        this.activity = activity;
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        StickerGalleryFragment gallery = (StickerGalleryFragment) fm.findFragmentByTag(TAG);
        if (gallery == null) {
            gallery = new StickerGalleryFragment();
            // Allowing state loss lets the gallery open even after the activity has saved its
            // state.
            fm.beginTransaction().add(containerId, gallery, TAG).commitAllowingStateLoss();
        } else {
            fm.beginTransaction().show(gallery).commitAllowingStateLoss();
        }
        // A new Callback is created on each call, so picks land in the container passed most
        // recently.
        gallery.setCallback(new Callback(container));
        // The stickers now on the photo count toward the gallery's limit and show in its header.
        int placed = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof StickerView) {
                placed++;
            }
        }
        gallery.setPreselectedCount(placed);
    }

    /** Hides a shown gallery and says true, else false. */
    public boolean handleBackPressed() {
        StickerGalleryFragment gallery = gallery();
        if (gallery == null || !gallery.isVisible()) {
            return false;
        }
        hide(gallery);
        return true;
    }

    /** Puts back the stickers that were on the photo before the activity was recreated. */
    public void restoreStickers(Activity activity, FrameLayout container) {
        this.activity = activity;
        ArrayList<StickerView> views = stickers(activity).views;
        // The list is copied and cleared first because add appends to the same list, and adding
        // while iterating it would throw ConcurrentModificationException.
        ArrayList<StickerView> old = new ArrayList<StickerView>(views);
        views.clear();
        for (StickerView view : old) {
            // A sticker removed with its delete dot has left its parent but stays in the list, so
            // this check drops it.
            if (view.getParent() != null) {
                // The new view reuses the old bitmap and StickerData, keeping the sticker's
                // position and matrix, but it belongs to the new activity.
                add(container, new StickerView(activity, view.bitmap, view.getStickerData()));
            }
        }
    }

    void add(FrameLayout container, StickerView view) {
        container.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Anchored to the photo as it is now, so the sticker follows it from now on.
        view.listener.onTouchUp(view.getData());
        // restoreStickers reads this list after the activity is recreated.
        stickers(activity).views.add(view);
    }

    StickerGalleryFragment gallery() {
        // This is null until showStickerPanel or restoreStickers has set activity.
        return activity == null ? null : (StickerGalleryFragment) ((FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentByTag(TAG);
    }

    void hide(StickerGalleryFragment gallery) {
        gallery.getFragmentManager().beginTransaction().hide(gallery).commitAllowingStateLoss();
    }

    static Stickers stickers(Activity activity) {
        // The same Stickers instance comes back for the same activity ViewModelStore, including
        // after a configuration change. NewInstanceFactory needs Stickers to be a public class
        // with a no-argument constructor.
        return new ViewModelProvider(((FragmentActivity) activity).getViewModelStore(),
                new ViewModelProvider.NewInstanceFactory()).get(Stickers.class);
    }

    /** The stickers put on the photo of one activity, kept across its recreation. */
    public static class Stickers extends ViewModel {
        final ArrayList<StickerView> views = new ArrayList<StickerView>();
    }

    class Callback implements StickerGalleryFragment.StickerCallback {

        FrameLayout container;

        Callback(FrameLayout container) {
            this.container = container;
        }

        /** One sticker per pick, centred on the container, each a little lower right. */
        @Override
        public void onConfirm(Sticker[] items) {
            for (int i = 0; i < items.length; i++) {
                StickerData data = new StickerData();
                StickerView view = new StickerView(activity, BitmapFactory.decodeResource(
                        activity.getResources(), items[i].drawableId), data);
                // In a container 1000 wide with a bitmap 200 wide, the first pick sits at left 400
                // and the second at 408.
                data.left = (container.getWidth() - view.bitmap.getWidth()) / 2f + 8 * i;
                data.top = (container.getHeight() - view.bitmap.getHeight()) / 2f + 8 * i;
                add(container, view);
            }
            // The gallery is hidden only after every pick has been placed.
            hide(gallery());
        }

        @Override
        public void onClear() {
            hide(gallery());
        }
    }
}
