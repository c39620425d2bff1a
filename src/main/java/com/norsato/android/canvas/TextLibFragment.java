/*
 * The panel works on one TextData at a time: setData hands it in, clicks on the grids and the
 * align button write straight into it and refresh the field through applyStyle, and OK copies the
 * typed words in and passes the same object to controller.onTextOk. Four tab buttons switch
 * between the keyboard and the three grids. Because the controller may call setData before the
 * view exists or after it is destroyed, setData only stores the data while editText is null, and
 * onCreateView replays it.
 */
package com.norsato.android.canvas;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import beauty.sweet.camera.selfie.R;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.norsato.android.widget.CustomEditText;

import java.util.Arrays;

/**
 * The text panel: the words, a font grid, text and background colour grids, alignment and OK. It
 * edits its own TextData and hands it to the controller on OK.
 */
public class TextLibFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Indexed by TextData.align in the same order as TextController.ALIGNS, so the field lines up
     * like the drawn text.
     */
    static final int[] GRAVITIES = {Gravity.LEFT, Gravity.CENTER_HORIZONTAL, Gravity.RIGHT};

    @BindView(R.id.text_lib_align)
    ImageView buttonAlign;
    @BindView(R.id.text_lib_bg_color)
    ImageView buttonBgColor;
    @BindView(R.id.text_lib_color)
    ImageView buttonColor;
    @BindView(R.id.text_lib_font)
    ImageView buttonFont;
    @BindView(R.id.text_lib_keyboard)
    ImageView buttonKeyboard;
    @BindView(R.id.text_lib_ok)
    ImageView buttonOk;
    @BindView(R.id.gridViewBackgroundColorContainer)
    View containerBgColor;
    @BindView(R.id.text_lib_edittext)
    CustomEditText editText;
    @BindView(R.id.gridViewBackgroundColor)
    GridView gridViewBgColors;
    @BindView(R.id.gridViewColorContainer)
    View gridViewColorContainer;
    @BindView(R.id.gridViewColor)
    GridView gridViewColors;
    @BindView(R.id.gridview_font)
    GridView gridViewFont;

    TextController controller;
    /**
     * The object the controller passed in, so style changes reach it at once and OK hands that
     * same object back.
     */
    TextData data = new TextData();
    /** Background colours, "none" first; the text colours are the same without it. */
    int[] bgColors;
    int[] colors;
    private Unbinder unbinder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Brings the edited data back after recreation; onCreateView then shows it.
            data = savedInstanceState.getParcelable("text_data");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.text_lib_fragment, container, false);
        unbinder = ButterKnife.bind(this, view);
        TypedArray array = getResources().obtainTypedArray(R.array.text_colors);
        bgColors = new int[array.length()];
        for (int i = 0; i < bgColors.length; i++) {
            bgColors[i] = array.getColor(i, 0);
        }
        array.recycle();
        // The text grid drops the first entry, so its position k is bgColors[k + 1]: with ten
        // colours the text grid has nine cells.
        colors = Arrays.copyOfRange(bgColors, 1, bgColors.length);
        // A null colour array makes the typeface grid.
        gridViewFont.setAdapter(new CellAdapter(null));
        gridViewColors.setAdapter(new CellAdapter(colors));
        gridViewBgColors.setAdapter(new CellAdapter(bgColors));
        for (View v : new View[]{buttonAlign, buttonBgColor, buttonColor, buttonFont, buttonKeyboard, buttonOk}) {
            v.setOnClickListener(this);
        }
        gridViewFont.setOnItemClickListener(this);
        gridViewColors.setOnItemClickListener(this);
        gridViewBgColors.setOnItemClickListener(this);
        setData(data);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("text_data", data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding clears the bound views, which is why setData checks editText for null.
        unbinder.unbind();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            // The panel is hidden rather than removed on OK and back, so the keyboard has to be
            // closed here.
            hideKeyboard();
        }
    }

    /** Starts editing data: its words in the field, its style shown, the keyboard tab open. */
    void setData(TextData data) {
        this.data = data;
        if (editText != null) {
            editText.setText(data.words);
            applyStyle();
            showTab(buttonKeyboard);
        }
    }

    void applyStyle() {
        editText.setTypeface(TextController.TYPEFACES[data.typeface]);
        editText.setTextColor(data.color);
        editText.setBackgroundColor(data.bgColor);
        // Horizontal gravity comes from the alignment; the text is always centred vertically.
        editText.setGravity(GRAVITIES[data.align] | Gravity.CENTER_VERTICAL);
    }

    void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /** Shows the grid of the tab, or the keyboard for the keyboard tab, and marks the tab. */
    void showTab(View tab) {
        gridViewFont.setVisibility(tab == buttonFont ? View.VISIBLE : View.GONE);
        gridViewColorContainer.setVisibility(tab == buttonColor ? View.VISIBLE : View.GONE);
        containerBgColor.setVisibility(tab == buttonBgColor ? View.VISIBLE : View.GONE);
        for (View v : new View[]{buttonKeyboard, buttonFont, buttonColor, buttonBgColor}) {
            // 0 clears the background of every tab except the chosen one.
            v.setBackgroundColor(v == tab ? ContextCompat.getColor(getContext(), R.color.text_tab_selected) : 0);
        }
        if (tab == buttonKeyboard) {
            // Focus comes first, so the soft keyboard opens on this field.
            editText.requestFocus();
            InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.showSoftInput(editText, 0);
        } else {
            hideKeyboard();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == buttonOk) {
            // The words are read from the field only on OK; style changes were written to data as
            // they happened.
            data.words = editText.getText().toString();
            controller.onTextOk(data);
        } else if (v == buttonAlign) {
            // Cycles 0, 1, 2, then back to 0.
            data.align = (data.align + 1) % 3;
            applyStyle();
        } else {
            // The remaining buttons are the four tabs.
            showTab(v);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == gridViewFont) {
            data.typeface = position;
        } else if (parent == gridViewColors) {
            data.color = colors[position];
        } else {
            // The background grid uses bgColors with no offset, so position 0 picks its first
            // entry.
            data.bgColor = bgColors[position];
        }
        applyStyle();
    }

    /** Cells of a grid: "Aa" in each typeface when colors is null, else a swatch per colour. */
    class CellAdapter extends BaseAdapter {

        final int[] cellColors;

        CellAdapter(int[] cellColors) {
            this.cellColors = cellColors;
        }

        @Override
        public int getCount() {
            return cellColors == null ? TextController.TYPEFACES.length : cellColors.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a new cell on every call: white text, at least 40 dp high.
            TextView cell = new TextView(parent.getContext());
            cell.setGravity(Gravity.CENTER);
            cell.setMinHeight((int) (40 * getResources().getDisplayMetrics().density));
            cell.setTextColor(0xFFFFFFFF);
            if (cellColors == null) {
                cell.setText("Aa");
                cell.setTypeface(TextController.TYPEFACES[position]);
            } else {
                cell.setBackgroundColor(cellColors[position]);
                // A colour of 0 has no visible fill, so that swatch shows the none label; the
                // other swatches are blank.
                cell.setText(cellColors[position] == 0 ? getString(R.string.text_none) : "");
            }
            return cell;
        }
    }
}
