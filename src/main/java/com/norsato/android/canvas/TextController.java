/*
 * Drives one text panel and the text views over the photo. showTextPanel or editText adds or
 * reuses the TextLibFragment under TAG and hands it a TextData; the panel's OK calls onTextOk,
 * which hides the panel and either adds a new TextItemView or copies the style into the edited
 * one. activity, container and containerId are shared state set by showTextPanel,
 * onRestoreInstanceState or restoreTextFragment, one of which must run first. The static
 * textPaint, getBounds and drawText give the one layout that drawing, hit testing and the delete
 * corner all rely on.
 */
package com.norsato.android.canvas;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Opens the text panel and keeps the texts on the photo: adds, edits, saves and restores them.
 */
public class TextController {

    static final String TAG = "text_lib_fragment";
    static final String KEY_TEXTS = "text_data_list";
    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; both must keep using
     * the same ones.
     */
    static final String KEY_EDITING = "text_editing_index";

    /** The typefaces the panel offers, all built into the system. */
    static final Typeface[] TYPEFACES = {Typeface.DEFAULT, Typeface.DEFAULT_BOLD, Typeface.SANS_SERIF,
            Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD), Typeface.SERIF,
            Typeface.create(Typeface.SERIF, Typeface.BOLD), Typeface.MONOSPACE,
            Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)};

    static final Paint.Align[] ALIGNS = {Paint.Align.LEFT, Paint.Align.CENTER, Paint.Align.RIGHT};

    FragmentActivity activity;
    FrameLayout container;
    int containerId;
    /** The text the panel edits; null while the panel makes a new one. */
    TextItemView editing;

    /**
     * Text size is a tenth of screenWidth, so a 1080-pixel-wide screen gives 108-pixel text at any
     * density; typeface and align must be valid indexes into TYPEFACES and ALIGNS.
     */
    static Paint textPaint(TextData data, float screenWidth) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(data.color);
        paint.setTypeface(TYPEFACES[data.typeface]);
        paint.setTextSize(screenWidth / 10);
        paint.setTextAlign(ALIGNS[data.align]);
        return paint;
    }

    /** The box of the text and its background at the default position: centred on screenWidth, at centerY. */
    static RectF getBounds(TextData data, float screenWidth) {
        Paint paint = textPaint(data, screenWidth);
        String[] lines = data.words.split("\n");
        float width = 0;
        for (String line : lines) {
            width = Math.max(width, paint.measureText(line));
        }
        float pad = paint.getTextSize() / 4;
        float w = width / 2 + pad;
        // Worked case: two lines, widest 300 px, size 108, font spacing 126: pad 27, half width
        // 177, half height 153, so with screenWidth 1080 the box runs from x 363 to 717.
        float h = lines.length * paint.getFontSpacing() / 2 + pad;
        float center = screenWidth / 2;
        return new RectF(center - w, data.centerY - h, center + w, data.centerY + h);
    }

    /**
     * Paints the words, line by line with the data's alignment, over its background colour, at the
     * default position; the caller's canvas matrix places them.
     */
    public static void drawText(Canvas canvas, TextData data, float screenWidth) {
        RectF box = getBounds(data, screenWidth);
        Paint paint = textPaint(data, screenWidth);
        // A background colour of 0 is fully transparent, so no rectangle is drawn for it.
        if (data.bgColor != 0) {
            Paint bg = new Paint();
            bg.setColor(data.bgColor);
            canvas.drawRect(box, bg);
        }
        float pad = paint.getTextSize() / 4;
        // The anchor matches the paint's alignment: left text starts at x, right text ends at x,
        // centred text is centred on it.
        float x = data.align == 0 ? box.left + pad : data.align == 2 ? box.right - pad : box.centerX();
        // ascent is negative, so subtracting it puts the first baseline low enough that the line's
        // top sits pad below the box top.
        float y = box.top + pad - paint.ascent();
        for (String line : data.words.split("\n")) {
            canvas.drawText(line, x, y, paint);
            y += paint.getFontSpacing();
        }
    }

    static TextLibFragment findPanel(FragmentActivity activity) {
        return (TextLibFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG);
    }

    /** Shows the panel for a new text, adding it under the tag the first time. */
    public void showTextPanel(FragmentActivity activity, FrameLayout container, int containerId) {
        this.activity = activity;
        this.container = container;
        this.containerId = containerId;
        // Cleared so that OK adds a new text instead of restyling the last edited one.
        editing = null;
        openPanel(new TextData());
    }

    void openPanel(TextData data) {
        TextLibFragment panel = findPanel(activity);
        // Only one panel is ever added; later calls show and refill it. controller is set every
        // time because a recreated panel has none, and setData before the add only stores the data
        // until the view is built.
        if (panel == null) {
            panel = new TextLibFragment();
            panel.controller = this;
            panel.setData(data);
            activity.getSupportFragmentManager().beginTransaction().add(containerId, panel, TAG).commit();
        } else {
            panel.controller = this;
            panel.setData(data);
            activity.getSupportFragmentManager().beginTransaction().show(panel).commit();
        }
    }

    /** Opens the panel on a copy of the view's text; OK then updates that view. */
    void editText(TextItemView view) {
        editing = view;
        // A copy, so dismissing the panel with back leaves the view's text unchanged; only words
        // and style are copied here, and onTextOk copies only those back.
        TextData copy = new TextData();
        copy.setStyle(view.getTextData());
        openPanel(copy);
    }

    /** The panel's OK: closes it and adds the text, or updates the edited one; no words add nothing. */
    void onTextOk(TextData data) {
        // The panel closes even when nothing is added; whitespace-only words add nothing and leave
        // an edited text as it was.
        hideFragments(activity);
        if (data.words.trim().length() > 0) {
            if (editing != null) {
                editing.getTextData().setStyle(data);
                editing.invalidate();
            } else {
                // The default position is the container's middle at this moment, for example 800
                // for a 1600-pixel-high container.
                data.centerY = container.getHeight() / 2f;
                addText(new TextItemView(activity, data, this));
            }
        }
        editing = null;
    }

    /** Adds the text over the photo and anchors it there, so it follows the photo from now on. */
    void addText(TextItemView view) {
        container.addView(view);
        view.touchUpListener.onTouchUp(view.getData());
    }

    /** Closes a shown panel and says true; false when none is shown. */
    public boolean handleBackPressed(FragmentActivity activity) {
        TextLibFragment panel = findPanel(activity);
        // A panel that is hidden still sits under TAG but counts as none, so back falls through to
        // the caller.
        if (panel == null || !panel.isVisible()) {
            return false;
        }
        editing = null;
        return hideFragments(activity);
    }

    /** Hides every shown text fragment and says whether there was one. */
    public boolean hideFragments(FragmentActivity activity) {
        boolean hidden = false;
        FragmentManager manager = activity.getSupportFragmentManager();
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof TextLibFragment && fragment.isVisible()) {
                manager.beginTransaction().hide(fragment).commit();
                hidden = true;
            }
        }
        return hidden;
    }

    /** Deselects every text in the container and says whether one was selected. */
    public static boolean deselectAll(ViewGroup container) {
        boolean found = false;
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof TextItemView && child.isSelected()) {
                child.setSelected(false);
                found = true;
            }
        }
        return found;
    }

    /** Keeps the data of every text, and which one the panel edits, in the bundle. */
    public void onSaveInstanceState(Bundle bundle, FrameLayout container, Object ignored) {
        ArrayList<TextData> texts = new ArrayList<>();
        int editingIndex = -1;
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof TextItemView) {
                if (child == editing) {
                    // Counts only text views, so this is an index into texts, not a child index:
                    // with one non-text child before two texts, editing the second gives 1.
                    editingIndex = texts.size();
                }
                texts.add(((TextItemView) child).getTextData());
            }
        }
        bundle.putParcelableArrayList(KEY_TEXTS, texts);
        bundle.putInt(KEY_EDITING, editingIndex);
    }

    /** Puts the texts kept by onSaveInstanceState back into the container. */
    public void onRestoreInstanceState(FragmentActivity activity, Bundle bundle, FrameLayout container,
            int containerId, Object ignored) {
        this.activity = activity;
        this.container = container;
        this.containerId = containerId;
        ArrayList<TextData> texts = bundle.getParcelableArrayList(KEY_TEXTS);
        // A bundle without the kept list restores no texts but still leaves the fields set.
        if (texts == null) {
            return;
        }
        int editingIndex = bundle.getInt(KEY_EDITING, -1);
        // Texts come back in saved order, so their stacking order is kept, and addText anchors
        // each one again.
        for (int i = 0; i < texts.size(); i++) {
            TextItemView view = new TextItemView(activity, texts.get(i), this);
            addText(view);
            if (i == editingIndex) {
                // So that an OK from a panel the fragment manager brought back updates this view.
                editing = view;
            }
        }
    }

    /** Links a panel the fragment manager brought back after recreation to this controller. */
    public void restoreTextFragment(FragmentActivity activity, FrameLayout container, int containerId) {
        this.activity = activity;
        this.container = container;
        this.containerId = containerId;
        TextLibFragment panel = findPanel(activity);
        // A recreated fragment is built through its no-argument constructor, so its controller
        // field is empty until set here, and OK would have no controller to call.
        if (panel != null) {
            panel.controller = this;
        }
    }
}
