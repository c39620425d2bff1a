/*
 * Shows a sticker picker, with a left drawer that lists sticker categories and a grid that shows
 * the stickers of the chosen category, where the user can tick up to maxSelection of them.
 * onCreateView binds the views and fills the drawer list, then onActivityCreated builds the grid
 * and opens the drawer after a short delay. Grid taps flip each Sticker's selectState and keep
 * selectedStickers in tap order. The OK button resets every state and hands the selection to
 * StickerCallback.onConfirm, while toggleDrawer on an open drawer discards it through onClear. The
 * header row in the drawer list shifts positions by one, so list position p shows stickerGroups[p
 * - 1].
 */
package com.norsato.android.stickerlibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import beauty.sweet.camera.selfie.R;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.norsato.android.catalog.StickerCatalog;
import com.norsato.android.pattern.PatternCatalog;

import java.util.ArrayList;
import java.util.List;

public class StickerGalleryFragment extends android.support.v4.app.Fragment implements
        AdapterView.OnItemClickListener {

  /**
   * Cap on preselectedCount plus selectedStickers.size(). Reaching it blocks new selections but
   * not deselections.
   */
  final int maxSelection = 12;
  /**
   * Static, so every instance shares it. It picks the group shown when the grid is first built,
   * and it is one less than the drawer row checked at startup.
   */
  public static int currentNavIndex = 0;
  /**
   * One row per drawer category, with catalog rows first and PatternCatalog rows after them.
   * buildStickerGroups builds it lazily.
   */
  Sticker[][] stickerGroups;
  GridView gridView;
  StickerGridAdapter gridAdapter;
  Animation showAnimation;
  Animation hideAnimation;
  /**
   * While this is above zero, OK does not confirm, and DelayedCloseTask may hide the fragment
   * instead.
   */
  int pendingLoads = 0;
  /**
   * Last clicked drawer list position, which is 1-based because of the header row. It is used to
   * skip reloading the group already shown.
   */
  int currentGroup = currentNavIndex;
  /**
   * Screen x of the toggle button's right edge, or 0 until it is measured.
   */
  int toggleWidth = 0;
  StickerGalleryFragment self = this;
  float drawerOffset = 0;
  View.OnClickListener clickListener = new ClickListener();
  /**
   * Chosen stickers in tap order. Removal compares entries by identity.
   */
  List<Sticker> selectedStickers = new ArrayList<Sticker>();
  /**
   * Selections made outside this fragment that still count against maxSelection.
   */
  int preselectedCount = 0;
  StickerNavItem[] navItems;
  Context context;
  Activity activity;
  StickerCallback callback;

  @BindView(R.id.layout_gallery_fragment_drawer)
  android.support.v4.widget.DrawerLayout drawerLayout;
  @BindView(R.id.textView_header)
  TextView headerText;
  @BindView(R.id.sticker_nav_drawer)
  ListView navList;
  @BindView(R.id.progress_download)
  View progressBar;
  @BindView(R.id.toggle_button)
  ImageView toggleButton;
  @BindView(R.id.grid_content_layout)
  LinearLayout mLlBackground;

  private Unbinder unbinder;

  public StickerGalleryFragment() {
  }

  /**
   * Fills stickerGroups[start..end-1] from source rows 0..end-start-1 and wraps each id in a new
   * Sticker. source must have at least end - start rows. A null source leaves the slots untouched.
   */
  private void fillStickerGroups(int start, int end, int[][] source) {
    if (source == null) {
      return;
    }
    for (int i = 0, j = start; j < end; i++, j++) {
      stickerGroups[j] = new Sticker[source[i].length];
      for (int k = 0; k < stickerGroups[j].length; k++) {
        stickerGroups[j][k] = new Sticker(source[i][k]);
      }
    }
  }

  /**
   * Needs getView(), so it runs from onActivityCreated after onCreateView. It shows the group at
   * currentNavIndex.
   */
  private void initGrid() {
    gridView = getView().findViewById(R.id.gridView);
    if (stickerGroups == null) {
      buildStickerGroups();
    }
    gridAdapter = new StickerGridAdapter(context, stickerGroups[currentNavIndex], gridView);
    gridView.setAdapter(gridAdapter);
    gridView.setOnItemClickListener(this);
  }

  /**
   * Sizes the array for both sources and puts the patterns at the tail. For example, 3 catalog
   * rows and 2 pattern rows give 5 groups, with the catalog in 0-2 and the patterns in 3-4. With
   * no catalog, the patterns fill from 0 and the first fill does nothing.
   */
  private void buildStickerGroups() {
    int[][] stickerIds = StickerCatalog.getStickerIds();
    int groupCount = (stickerIds == null ? 0 : stickerIds.length) + PatternCatalog.patterns.length;
    stickerGroups = new Sticker[groupCount][];
    fillStickerGroups(0, stickerIds == null ? 0 : stickerIds.length, stickerIds);
    fillStickerGroups(stickerGroups.length - PatternCatalog.patterns.length, stickerGroups.length,
        PatternCatalog.patterns);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View ret = inflater.inflate(R.layout.sticker_fragment_gallery, container, false);
    // Assigns the @BindView fields, which stay valid until onDestroyView unbinds them.
    unbinder = ButterKnife.bind(this, ret);
    if (progressBar != null) {
      progressBar.setVisibility(View.INVISIBLE);
    }
    // Starts the header at the zero-count text, with the cap filled in.
    headerText.setText(String.format(getString(R.string.bp_sticker_items_selected_zero), maxSelection));
    ret.findViewById(R.id.imb_fragment_sticker_menu).setOnClickListener(clickListener);
    // only the FontStudioOverlay build uses its own bar background
    if ("SweetCameraSelfie".equals("FontStudioOverlay")) {
      mLlBackground
          .setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.bp_sticker_bar_background_font_studio_project));
    }
    ret.findViewById(R.id.sticker_gallery_ok).setOnClickListener(clickListener);
    showAnimation = AnimationUtils
        .loadAnimation(getActivity(), R.anim.anim_slide_in_left_galler_toggle);
    hideAnimation = AnimationUtils
        .loadAnimation(getActivity(), R.anim.anim_slide_out_left_gallery_toggle);
    // Keeps each animation's end state after it finishes.
    showAnimation.setFillAfter(true);
    hideAnimation.setFillAfter(true);
    toggleButton.setOnTouchListener(new ToggleTouchListener());
    // Posted so the width is read after layout, when the button has a size and a position.
    toggleButton.post(new ToggleLayoutTask());
    loadNavItems();
    StickerNavAdapter navAdapter = new StickerNavAdapter(getActivity(), navItems);
    View header = inflater.inflate(R.layout.layout_sticker_header, null, false);
    // The header row is not selectable, so item positions start at 1, and the checked row and the
    // group index differ by one.
    navList.addHeaderView(header, null, false);
    navList.setAdapter(navAdapter);
    navList.setItemChecked(currentNavIndex + 1, true);
    navList.setOnItemClickListener(new NavItemClickListener());
    drawerLayout.setDrawerListener(new ToggleDrawerListener());
    return ret;
  }

  @Override
  public void onAttach(Activity activity) {
    // getActivity() is already set at this point, so both fields point at the host, which supplies
    // the dialog and the string lookups.
    super.onAttach(activity);
    context = getActivity();
    this.activity = getActivity();
  }

  public void setCallback(StickerCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);

    // Redraws the grid when the fragment is shown again, because OK or clear may have reset
    // selectState on stickers the adapter still holds.
    if (gridView != null && !hidden) {
      gridAdapter.notifyDataSetChanged();
      gridView.invalidateViews();
    }
  }

  /**
   * Right edge in screen pixels. A button at x 0 with width 48 gives 48.
   */
  void updateToggleWidth() {
    int[] location = new int[2];
    toggleButton.getLocationOnScreen(location);
    toggleWidth = location[0] + toggleButton.getWidth();
  }

  /**
   * When the drawer is open, it clears every selection in all groups and reports onClear. callback
   * is called without a check, so setCallback must run first. When the drawer is closed, it opens
   * it.
   */
  public void toggleDrawer() {
    if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {

      for (Sticker[] row : stickerGroups) {
        for (Sticker item : row) {
          item.selectState = 0;
        }
      }
      selectedStickers.clear();
      callback.onClear();
    } else {

      drawerLayout.openDrawer(navList);
    }
  }

  /**
   * Builds the list only once. The catalog's items come first, followed by 11 fixed categories in
   * slots idx to idx+10.
   */
  void loadNavItems() {
    if (navItems == null) {
      StickerNavItem[] catalog = StickerCatalog.getNavItems(context);
      int idx = 0;
      if (catalog != null) {
        idx = catalog.length;
        navItems = new StickerNavItem[catalog.length + 11];
        for (int i = 0; i < catalog.length; i++) {
          navItems[i] = catalog[i];
        }
      } else {
        navItems = new StickerNavItem[11];
      }
      navItems[idx + 0] = new StickerNavItem(
          context.getString(R.string.bp_sticker_navigation_name_list_accessory),
          R.drawable.list_sticker_cat_face_014,
          101);
      navItems[idx + 1] = new StickerNavItem(
          context.getString(R.string.bp_sticker_navigation_name_list_cat_face),
          R.drawable.list_sticker_dog_face_004,
          102);
      navItems[idx + 2] = new StickerNavItem(
          context.getString(R.string.bp_sticker_navigation_name_list_dog_face),
          R.drawable.list_sticker_cute_07,
          103);
      navItems[idx + 3] = new StickerNavItem(
          context.getString(R.string.bp_sticker_navigation_name_list_emoji),
          R.drawable.list_sticker_emoji_36,
          104);
      navItems[idx + 4] = new StickerNavItem(
          context.getString(R.string.bp_sticker_navigation_name_list_monster),
          R.drawable.list_sticker_flower_crown_18,
          105);
      navItems[idx + 5] = new StickerNavItem(
          context.getString(R.string.bp_sticker_navigation_name_list_glasses),
          R.drawable.list_sticker_glasses_18,
          106);
      navItems[idx + 6] = new StickerNavItem(
          context.getString(R.string.bp_sticker_navigation_name_list_hat),
          R.drawable.list_sticker_hair_10,
          107);
      navItems[idx + 7] = new StickerNavItem(
          context.getString(R.string.bp_sticker_navigation_name_list_flower_crown),
          R.drawable.list_sticker_hat_22,
          108);
      navItems[idx + 8] = new StickerNavItem(
          context.getString(R.string.bp_sticker_navigation_name_list_rainbow),
          R.drawable.list_sticker_love_14,
          109);
      navItems[idx + 9] = new StickerNavItem(
          context.getString(R.string.bp_sticker_navigation_name_list_text),
          R.drawable.list_sticker_sparkles_12,
          110);
      navItems[idx + 10] = new StickerNavItem(
          context.getString(R.string.bp_sticker_navigation_name_list_others),
          R.drawable.list_sticker_text_26,
          111);
      // With no catalog idx is 0, so slots 3, 4 and 9 are the emoji, monster and text entries,
      // which get flagged as new.
      if (catalog == null) {
        navItems[9].isNew = true;
        navItems[4].isNew = true;
        navItems[3].isNew = true;
      }
    }
  }

  void setupHooks() {

  }

  /**
   * Stores the selections made elsewhere and refreshes the header if the view exists.
   */
  public void setPreselectedCount(int count) {
    preselectedCount = count;
    if (headerText != null) {
      // The two ints add before they meet the String, so 2 preselected and 3 selected show 5, not
      // 23.
      headerText.setText(preselectedCount + selectedStickers.size() + String.format(getString(R.string.bp_sticker_items_selected), maxSelection));
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    initGrid();
    setupHooks();
    if (drawerLayout != null) {
      // Opens the drawer 600 ms after the view is ready.
      drawerLayout.postDelayed(new OpenDrawerTask(), 600);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


    // At the cap, only an unselected sticker is refused. For example, 4 preselected and 8 selected
    // make 12, so tapping an unselected sticker shows the dialog, while tapping a selected one
    // still deselects it.
    if (preselectedCount + selectedStickers.size() >= maxSelection
        && gridAdapter.stickers[position].selectState == 0) {

      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
      dialogBuilder.setMessage(String.format(getString(R.string.bp_sticker_choose_limit), maxSelection));
      dialogBuilder.setPositiveButton("OK", new EmptyDialogListener());
      dialogBuilder.create().show();
      return;
    }

    // Flips selectState between 0 and 1.
    if (gridAdapter.stickers[position].selectState == 0) {
      gridAdapter.stickers[position].selectState = gridAdapter.stickers[position].selectState + 1;
    } else {
      gridAdapter.stickers[position].selectState = 0;
    }
    // Update view

    ImageView selected = view.findViewById(R.id.image_view_item_selected);
    // Brings the check mark in line with the new state without rebinding the whole grid.
    if (selected.getVisibility() == View.INVISIBLE
        && gridAdapter.stickers[position].selectState == 1) {
      selected.setVisibility(View.VISIBLE);
    }
    if (selected.getVisibility() == View.VISIBLE
        && gridAdapter.stickers[position].selectState == 0) {
      selected.setVisibility(View.INVISIBLE);
    }

    // update selection list
    Sticker item = gridAdapter.stickers[position];
    // Deselection removes only the first entry that is the same object.
    if (gridAdapter.stickers[position].selectState != 1) {
      for (int i = 0; i < selectedStickers.size(); i++) {
        if (selectedStickers.get(i) == item) {
          selectedStickers.remove(i);
          break;
        }
      }
    } else {
      selectedStickers.add(gridAdapter.stickers[position]);
    }
    headerText.setText( preselectedCount + selectedStickers.size() + String.format(getString(R.string.bp_sticker_items_selected), maxSelection));
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    unbinder.unbind();
  }

  /**
   * onConfirm gets the stickers in the order they were selected. onClear follows a reset of every
   * selection.
   */
  public interface StickerCallback {

    void onConfirm(Sticker[] items);

    void onClear();
  }

  /**
   * Handles two buttons: the menu button, which calls toggleDrawer, and the OK button.
   */
  class ClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
      int id = v.getId();
      if (id == R.id.imb_fragment_sticker_menu) {
        toggleDrawer();
      }
      if (id == R.id.sticker_gallery_ok) {
        // Armed on every OK press, before the selection is checked.
        new Handler().postDelayed(new DelayedCloseTask(), 30000);
        // States are reset before the callback runs, so the grid shows nothing selected when the
        // fragment is shown again.
        for (Sticker[] row : stickerGroups) {
          for (Sticker item : row) {
            item.selectState = 0;
          }
        }
        Sticker[] selectedArray = new Sticker[selectedStickers.size()];
        for (int i = 0; i < selectedArray.length; i++) {
          selectedArray[i] = selectedStickers.get(i);
        }
        selectedStickers.clear();
        // Without a callback, the selection is dropped and the fragment just hides.
        // commitAllowingStateLoss lets this commit go through even after the host has saved its
        // state.
        if (callback == null) {
          getActivity().getSupportFragmentManager().beginTransaction().hide(self).commitAllowingStateLoss();
          return;
        }

        boolean allEnabled = true;
        for (Sticker s : selectedArray) {
          if (s.enabled == false) {
            allEnabled = false;
          }
        }
        // While loads are pending, nothing is confirmed, and the selection has already been
        // cleared.
        if (pendingLoads <= 0) {
          if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
          }
          if (callback != null) {
            callback.onConfirm(selectedArray);
          } else {
            getActivity().getSupportFragmentManager().beginTransaction().hide(self).commitAllowingStateLoss();
          }
        }
      }
    }

    /**
     * Runs 30 s after OK. If loads are still pending, it hides the progress view and the fragment.
     * The getActivity() check covers a fragment that has since detached.
     */
    class DelayedCloseTask implements Runnable {

      @Override
      public void run() {
        if (pendingLoads > 0) {
          if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
          }
          if (getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction().hide(self).commitAllowingStateLoss();
          }
        }
      }
    }
  }

  /**
   * Any touch opens the drawer and consumes the event, so the button never receives a click.
   */
  class ToggleTouchListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      drawerLayout.openDrawer(navList);
      return true;
    }
  }

  class ToggleLayoutTask implements Runnable {

    @Override
    public void run() {
      updateToggleWidth();
    }
  }

  class OpenDrawerTask implements Runnable {

    @Override
    public void run() {
      drawerLayout.openDrawer(navList);
    }
  }

  /**
   * Keeps the toggle button tracking the drawer while it slides.
   */
  class ToggleDrawerListener extends android.support.v4.widget.DrawerLayout.SimpleDrawerListener {

    @SuppressLint("NewApi")
    @Override
    public void onDrawerOpened(View drawerView) {

    }

    @Override
    public void onDrawerStateChanged(int newState) {
      if (newState == android.support.v4.widget.DrawerLayout.STATE_SETTLING) {
        drawerLayout.isDrawerOpen(Gravity.LEFT);
      }
    }

    @SuppressLint("NewApi")
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
      if (toggleWidth <= 0) {
        updateToggleWidth();
      }
      drawerOffset = -toggleWidth * slideOffset;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        toggleButton.setX(drawerOffset);
      }
    }

    @SuppressLint("NewApi")
    @Override
    public void onDrawerClosed(View drawerView) {
      super.onDrawerClosed(drawerView);

    }
  }

  /**
   * Positions count the header, so position p loads stickerGroups[p - 1], and position 1 shows
   * group 0.
   */
  class NavItemClickListener implements ListView.OnItemClickListener {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      drawerLayout.closeDrawer(navList);
      if("SweetCameraSelfie".equals("FontStudioOverlay")){
        mLlBackground.setBackgroundColor(position == 1 ?
            android.support.v4.content.ContextCompat.getColor(context, R.color.bp_sticker_bar_background_font_studio_project)
            :
            android.support.v4.content.ContextCompat.getColor(context, R.color.bp_sticker_bar_background));
      }
      if (currentGroup != position) {
        // Builds the groups if they do not exist yet.
        if (stickerGroups == null) {
          buildStickerGroups();
        }

        gridAdapter.setStickers(stickerGroups[position - 1]);
        gridView.smoothScrollToPosition(0);
        gridAdapter.notifyDataSetChanged();
      }
      currentGroup = position;

    }
  }

  /**
   * Listener for the limit dialog's OK button. It does nothing, and the dialog closes on its own
   * when the button is pressed.
   */
  class EmptyDialogListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
  }
}
