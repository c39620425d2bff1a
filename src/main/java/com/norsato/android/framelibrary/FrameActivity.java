/*
 * Runs a photo editor that places one picture inside a chosen frame over a blurred square
 * backdrop, lets the user drag, pinch, rotate, flip, crop and blur it and add stickers and text,
 * and saves the result. onCreate loads the photo from the intent, builds the frame list, decodes
 * the selected frame and its mask, then creates the inner FrameEditorView, whose layoutImage
 * computes the frame, mask, backdrop and photo matrices that drawContent uses both on screen and
 * when saving. The activity's bitmap and matrix fields are shared state: the view, the picker
 * callback, the crop and effect fragments and the save task all read and replace them. Sticker and
 * text views follow the photo through the matrix returned by buildTransformMatrix. Saving renders
 * off screen in SaveImageTask and then saves, shares or opens a save screen.
 */
package com.norsato.android.framelibrary;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import beauty.sweet.camera.selfie.R;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.norsato.android.activity.SaveActivity;
import com.norsato.android.adapter.FrameAdapter;
import com.norsato.android.ads.AdConfig;
import com.norsato.android.canvas.TextData;
import com.norsato.android.canvas.TextItemView;
import com.norsato.android.crop.CropFragment;
import com.norsato.android.data.FrameRepository;
import com.norsato.android.image.BitmapLoader;
import com.norsato.android.image.ImagePicker;
import com.norsato.android.loader.AdPolicy;
import com.norsato.android.squareartlibrary.BitmapScaler;
import com.norsato.android.squareartlibrary.EffectParams;
import com.norsato.android.squareartlibrary.FullEffectFragment;
import com.norsato.android.stickerlibrary.StickerData;
import com.norsato.android.stickerlibrary.StickerView;
import com.norsato.android.dialog.ImageUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import jp.wasabeef.blurry.internal.Blur;
import jp.wasabeef.blurry.internal.BlurFactor;
import permissions.dispatcher.PermissionRequest;

/**
 * The annotation only tells lint which API level the class targets; onCreate and cropImage still
 * branch on SDK_INT at run time.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class FrameActivity extends FragmentActivity {

    protected static final String TAG = "FrameActivity";
    private RecyclerView.LayoutManager layoutManager;
    private FrameAdapter frameAdapter;

    /**
     * Longest side in pixels for loading the photo; onCreate replaces it with the MAX_SIZE extra,
     * and Bundle.getInt yields 0 when that extra is absent.
     */
    int maxSize = 600;

    /**
     * Frame entries copied from FrameRepository, indexed by the adapter's frame position; position
     * 0 is handled as the photo-alone mode by selectFrame and drawContent.
     */
    ArrayList<FrameData> frames;

    private final int REQUEST_SAVE_IMAGE = 357;
    /**
     * Action codes passed through FrameSaver to runSaveAction and read back in
     * SaveImageTask.onPostExecute to decide what happens after the file is written.
     */
    int ACTION_SAVE = 4;
    int ACTION_SHARE = 5;
    int ACTION_OPEN_SAVE = 3;
    /**
     * Request codes for the gallery picks; onActivityResult stores the matching one in
     * pendingRequest so ImagePickCallback knows whether the pick replaces the photo or the
     * backdrop.
     */
    private final int REQUEST_PICK_BACKGROUND = 221;
    private final int REQUEST_PICK_FOREGROUND = 443;

    FrameEditorView editorView;
    /**
     * Subtracted from the usable height and added when centering the frame vertically in
     * layoutImage.
     */
    private float statusBarHeight;
    /**
     * Top and bottom margins in pixels, set in onCreate from 92dp and 140dp; bottomOffset shrinks
     * the view area and topOffset pushes the unframed photo down.
     */
    float topOffset;
    float bottomOffset;
    /**
     * Measured once from the footer on its first global layout; while it is still 0, layoutImage
     * uses the header height in its place.
     */
    private int footerHeight;
    /**
     * Backdrop drawn full width behind the frame: first an unblurred copy of the photo, later the
     * blurred square built by loadImage.
     */
    Bitmap squareBitmap;
    /**
     * Black mask for the selected frame at its mask resource's size; the photo is composited into
     * it with SRC_IN.
     */
    Bitmap backgroundBitmap;

    /**
     * Decoded frame artwork, drawn last over the masked photo.
     */
    Bitmap frameBitmap;

    /**
     * The photo being framed; replaced by crops and foreground picks and recycled in onDestroy.
     */
    Bitmap originalBitmap;

    /**
     * Only recycled and cleared when a new backdrop is loaded.
     */
    Bitmap cachedBitmap;

    /**
     * Blurred or effect-processed version of originalBitmap with the same size; drawn instead of
     * it when present and maskMode is 0 or 2.
     */
    Bitmap effectBitmap;

    /**
     * Set to this in the constructor and used for dialogs, toasts, blurring and ad setup.
     */
    Context context;
    FragmentActivity activity;
    /**
     * Chooses between effectBitmap and originalBitmap in drawContent and openCropFragment; 0 and 2
     * select the effect version.
     */
    int maskMode = 2;

    ImagePicker imagePicker;
    /**
     * -1 while no pick is pending.
     */
    private int pendingRequest = -1;
    ImagePicker.ImagePickerCallback loadCallback;

    /**
     * Frame position selected at start, and the adapter position used when the intent has no
     * selected_position extra.
     */
    final int DEFAULT_MODE = 1;

    /**
     * Maps photo pixels to screen pixels; rebuilt by layoutImage, changed in place by drag, pinch,
     * rotate and flip, and the source of every decoration's transform.
     */
    Matrix imageMatrix;
    /**
     * Scales the frame artwork by the fit ratio and moves it to the frame's on-screen origin.
     */
    Matrix frameMatrix;

    /**
     * Scales the backdrop to the screen width from the same origin as the frame.
     */
    Matrix overlayMatrix;

    /**
     * Places the mask at the frame entry's mask offset, scaled by the fit ratio.
     */
    Matrix backgroundMatrix;

    /**
     * Scratch matrices owned by buildTransformMatrix; tempMatrix is the object it returns, so
     * anyone holding it sees it change on the next call.
     */
    Matrix tempMatrix = new Matrix();
    Matrix concatMatrix = new Matrix();
    /**
     * Screen size in pixels from the default display, set in onCreate before the editor view is
     * made.
     */
    int screenHeight = 0;
    int screenWidth = 0;
    /**
     * 0 means the photo alone without a frame; other values index frames.
     */
    int selectedFrame = DEFAULT_MODE;
    /**
     * Containers for the sticker and text panels, brought to the front in onCreate.
     */
    int stickerContainerId = R.id.sticker_grid_fragment_container;
    int textContainerId = R.id.pip_text_view_fragment_container;
    com.norsato.android.stickerlibrary.StickerController stickerController;
    com.norsato.android.canvas.TextController textController;
    AdView adView;
    private InterstitialAd interstitialAd;

    /**
     * One listener serves three seek bars and acts only when the finger lifts, so dragging a bar
     * neither redraws nor reblurs at every step.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int id = seekBar.getId();
            int progress = seekBar.getProgress();
            Paint paint = null;

            // The two alpha bars feed their progress straight into Paint.setAlpha, which takes 0
            // to 255; any alpha below 255 later makes saving choose PNG.
            if (id == R.id.skb_pip_background) {
                paint = editorView.backgroundPaint;
            } else if (id == R.id.skb_pip_foreground) {
                paint = editorView.imagePaint;
            } else if (id == R.id.pip_blur_seek_bar) {
                // Progress is divided by four and clamped to 0..25: progress 60 gives 15, progress
                // 120 would give 30 and is cut to 25. Only the integer part is shown and applied,
                // so 61 gives 15.25 and uses 15.
                float blurRadius = progress / 4f;

                if (blurRadius > 25) {
                    blurRadius = 25f;
                }

                if (blurRadius < 0) {
                    blurRadius = 0;
                }

                blurText.setText("" + (int) (blurRadius));
                editorView.setBlurRadius((int) (blurRadius));
            }

            // Only the alpha bars set paint; the blur branch leaves it null and redraws through
            // setBlurRadius instead.
            if (paint != null) {
                paint.setAlpha(progress);
                editorView.postInvalidate();
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
    };

    private Animation slideInLeft;
    private Animation slideOutLeft;
    private Animation slideInRight;
    private Animation slideOutRight;
    /**
     * -1 while no mode button is highlighted.
     */
    private int selectedMode = -1;

    Button[] modeButtons;

    @BindView(R.id.ryv_frame)
    RecyclerView mRecyclerView;
    @BindView(R.id.rlt_editor)
    RelativeLayout mainLayout;
    @BindView(R.id.tv_blur_seek_bar)
    TextView blurText;
    @BindView(R.id.flipper)
    ViewFlipper viewFlipper;

    boolean initialized = true;

    /**
     * Effect settings last applied, handed to the effect fragment each time it opens.
     */
    EffectParams squareArtData;

    /**
     * Icons indexed like modeButtons: the pink set marks an unselected button, the white set the
     * selected one on a red background.
     */
    private static final int[] PINK_ICONS = {
            R.drawable.ic_frame_pic_pink,
            R.drawable.square_tools_pink,
            R.drawable.collage_border_pink,
            R.drawable.collage_blur_pink
    };

    private static final int[] WHITE_ICONS = {
            R.drawable.ic_frame_pic_white,
            R.drawable.square_tools,
            R.drawable.collage_border,
            R.drawable.collage_blur
    };

    /**
     * Created or found by tag in openCropFragment; its listener below applies or drops the crop
     * and then removes the fragment.
     */
    private CropFragment cropFragment;
    CropFragment.OnCropListener cropListener = new CropFragment.OnCropListener() {
        // Cancel only removes the fragment; the photo and effect bitmaps are left as they were.
        @Override
        public void onCancel() {
            getSupportFragmentManager().beginTransaction().remove(cropFragment).commit();
        }

        // The rectangle is in pixels of the bitmap given to the fragment, which has
        // originalBitmap's size, so cropImage can apply it to both the photo and effectBitmap; the
        // fragment's bitmap reference is cleared before removal.
        @Override
        public void onApply(int left, int top, int right, int bottom) {
            editorView.cropImage(left, top, right, bottom);
            cropFragment.setBitmap(null);
            getSupportFragmentManager().beginTransaction().remove(cropFragment).commit();
        }
    };

    @BindView(R.id.sticker_view_container)
    FrameLayout textAndStickerViewContainer;
    FullEffectFragment effectFragment;

    /**
     * Stores this as both context and activity for the listeners and creates the picker callback
     * once; the picker itself is made later by initImagePicker.
     */
    public FrameActivity() {
        this.activity = this;
        this.context = this;
        this.loadCallback = new ImagePickCallback();
    }

    /**
     * Given an original image, crops it to the given rectangle and returns the result
     * as a new image.
     *
     * @param original       the original bitmap
     * @param cropX          the x coordinate of the rect representing the cropped image
     * @param cropY          the y coordinate of the rect representing the cropped image
     * @param cropWidth      the width of the rect representing the cropped image
     * @param cropHeight     the height of the rect representing the cropped image
     * @param applyFiltering should the resulting bitmap be filtered
     * @return the cropped bitmap
     */
    public static Bitmap cropBitmap(Bitmap original, int cropX, int cropY, int cropWidth, int cropHeight,
                                    boolean applyFiltering) {
        // Draws the original shifted by the negative crop origin onto a bitmap of the crop size,
        // so only that rectangle lands inside: cropX 50 and width 200 copy columns 50 to 249.
        // Areas beyond the original stay transparent.
        Bitmap cropped = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(cropped);

        Paint paint = new Paint();
        paint.setFilterBitmap(applyFiltering);

        c.drawBitmap(original, -cropX, -cropY, paint);
        return cropped;
    }

    /**
     * Builds the backdrop from a picked picture: loads it at half the request size, center-crops
     * it to a square, then blurs it with a radius grown from its side. When loading fails the old
     * squareBitmap has already been recycled, and drawContent skips a recycled bitmap, so no
     * backdrop is drawn.
     */
    private void loadImage(String path, int reqSize) {
        if (squareBitmap != null)
            squareBitmap.recycle();

        Bitmap temp = BitmapLoader.load(path, reqSize / 2);

        if (temp != null) {
            squareBitmap = temp;
            Bitmap newBitmap = null;
            // Landscape keeps a centered square as tall as the image: for 300x200 the crop starts
            // at x = 150 - 100 = 50 and is 200x200. Portrait crops vertically the same way, and a
            // square image leaves newBitmap null and is used as loaded.
            if (squareBitmap.getWidth() > squareBitmap.getHeight()) {
                newBitmap = cropBitmap(squareBitmap, squareBitmap.getWidth() / 2 - (squareBitmap.getHeight() / 2), 0,
                        (squareBitmap.getHeight()), (squareBitmap.getHeight()), false);
            } else if (squareBitmap.getWidth() < squareBitmap.getHeight()) {
                newBitmap = cropBitmap(squareBitmap, 0, squareBitmap.getHeight() / 2 - (squareBitmap.getWidth() / 2),
                        (squareBitmap.getWidth()), (squareBitmap.getWidth()), false);
            }
            if (newBitmap != null && squareBitmap != newBitmap) {
                if (squareBitmap != null)
                    squareBitmap.recycle();

                squareBitmap = newBitmap;
            }

            if (cachedBitmap != null)
                cachedBitmap.recycle();

            cachedBitmap = null;

            // The radius grows with the side relative to 400 pixels: side 400 gives sqrt(1) * 9 =
            // 9, side 200 gives 4.5, rounded to 5, and side 40 gives 0.9, rounded to 1 and raised
            // to the minimum of 2.
            float area = squareBitmap.getWidth() * squareBitmap.getWidth();
            float blurAmount = 9f;

            int blurRadius = Math.round((float) Math.sqrt(area / 160000.0f) * blurAmount);
            if (blurRadius < 2) {
                blurRadius = 2;
            }

            if (context != null) {
                BlurFactor params = new BlurFactor();
                params.width = squareBitmap.getWidth();
                params.height = squareBitmap.getHeight();
                params.radius = blurRadius;
                squareBitmap = Blur.of(context, squareBitmap, params);
            }
        }
    }

    /**
     * Returns an opaque black bitmap of the source's size and recycles the source, so the caller
     * must not use the bitmap it passed in; only its dimensions carry over.
     */
    private Bitmap createBlackCopy(Bitmap source) {
        Bitmap newImage = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(newImage);
        c.drawColor(Color.BLACK);

        source.recycle();

        return newImage;
    }

    /**
     * Highlights one footer mode button and restores the previously highlighted one; -1 clears the
     * highlight, as showPage(4) does. Values must be -1 to 3, the indexes of modeButtons and both
     * icon arrays.
     */
    private void selectMode(int selected) {
        // Buttons are looked up once, on first use, which is after setContentView has run.
        if (modeButtons == null) {
            modeButtons = new Button[4];

            modeButtons[0] = findViewById(R.id.button_pip);
            modeButtons[1] = findViewById(R.id.button_pip_layout);
            modeButtons[2] = findViewById(R.id.button_pip_blender);
            modeButtons[3] = findViewById(R.id.button_pip_blur);
        }

        if (selectedMode >= 0) {
            Button prev = modeButtons[selectedMode];
            prev.setBackgroundResource(R.drawable.collage_footer_button);
            Drawable img = ContextCompat.getDrawable(this, PINK_ICONS[selectedMode]);
            prev.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);
            prev.setTextColor(ContextCompat.getColor(this, R.color.black_30));
        }

        if (selected >= 0) {
            modeButtons[selected].setBackgroundResource(R.color.red_main);
            Drawable img = ContextCompat
                    .getDrawable(this, WHITE_ICONS[selected]);
            modeButtons[selected].setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);
            modeButtons[selected].setTextColor(ContextCompat.getColor(this, R.color.white));
        }

        selectedMode = selected;
    }

    /**
     * Position 0 loads nothing and keeps the previously decoded frame and mask; other positions
     * are clamped to the last entry, the old bitmaps recycled, the frame artwork and its black
     * mask decoded, and the view laid out again. In onCreate this runs before editorView exists,
     * so only the bitmaps are set.
     */
    private void selectFrame(int position) {
        if (position < 0) {
            position = 0;
        }

        if (position == 0) {
            selectedFrame = position;
            if (editorView != null) {
                editorView.layoutImage();
                editorView.invalidate();
            }

            return;
        }

        selectedFrame = position;
        if (position > frames.size() - 1) {
            selectedFrame = frames.size() - 1;
        }

        if (frameBitmap != null) {
            frameBitmap.recycle();
        }

        frameBitmap = BitmapFactory.decodeResource(getResources(), frames.get(selectedFrame).frameResId);

        if (backgroundBitmap != null)
            backgroundBitmap.recycle();

        backgroundBitmap = decodeBlackFrame(frames.get(selectedFrame).maskResId);

        if (editorView != null) {
            editorView.layoutImage();
            editorView.invalidate();
        }

        // Reached only when a real frame was loaded; position 0 returned earlier.
        ImageUtils.onFrameChanged(context);
    }

    /**
     * Appends to the existing list, so onCreate calls it once on a fresh list; a null repository
     * list leaves frames empty.
     */
    private void loadFrames() {
        if (FrameRepository.frames != null) {
            for (FrameData frame : FrameRepository.frames) {
                frames.add(frame);
            }
        }
    }

    /**
     * Asked on cancel and on back from the main page: the positive button saves through the
     * permission check, the negative one just closes the dialog, and the neutral one finishes the
     * activity without saving.
     */
    private void showSaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getString(R.string.bp_save_image_lib_save_image_message)).setCancelable(true)
                .setPositiveButton(getString(R.string.positive_dialog_button), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FrameSaver.runSaveActionWithPermissionCheck(FrameActivity.this, ACTION_SAVE);
                    }

                }).setNegativeButton(getString(R.string.negative_dialog_button), new NoOpClickListener())
                .setNeutralButton(getString(R.string.bp_save_image_lib_save_no), new FinishClickListener());

        dialog = builder.create();
        dialog.show();
    }

    class NoOpClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            /* no op */
        }
    }

    class FinishClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    }

    /**
     * Last save dialog built by showSaveDialog.
     */
    AlertDialog dialog;

    public void setSquareBitmap(Bitmap result) {
        this.squareBitmap = result;
    }

    /**
     * Every child added to the sticker and text container is cast to DecorableView, so only such
     * views may be added there. On each touch-up the element records the photo's current transform
     * as its canvas matrix, which applyMatrixToStickers later combines with newer photo
     * transforms.
     */
    class HierarchyChangeListener implements ViewGroup.OnHierarchyChangeListener {

        @Override
        public void onChildViewAdded(View parent, View child) {
            ((com.norsato.android.widget.DecorableView) child).setOnDecorateViewTouchUp(new DecorateTouchListener());
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
        }

        class DecorateTouchListener implements com.norsato.android.widget.DecorableView.DecorateTouchUpListener {

            @Override
            public void onTouchUp(com.norsato.android.canvas.CanvasData canvasData) {
                canvasData.setCanvasMatrix(buildTransformMatrix());
            }
        }
    }

    /**
     * Re-places every decoration whose data has a view matrix: its recorded canvas matrix is
     * copied and post-concatenated with tempMatrix, the value buildTransformMatrix last produced,
     * which is why callers pass that result. Elements without a view matrix stay where they are.
     */
    void applyMatrixToStickers(Matrix sourceMatrix) {
        if (sourceMatrix == null || textAndStickerViewContainer == null) {
            return;
        }
        if (textAndStickerViewContainer.getChildCount() > 0) {
            final int childCount = textAndStickerViewContainer.getChildCount();
            for (int i = 0; i < childCount; i++) {
                com.norsato.android.widget.DecorableView decorView = (com.norsato.android.widget.DecorableView) textAndStickerViewContainer.getChildAt(i);

                com.norsato.android.canvas.CanvasData data = decorView.getData();
                com.norsato.android.canvas.ElementMatrix elementMatrix = data.getViewMatrix();

                if (elementMatrix != null) {
                    // The element's own matrix is set first and then replaced by the combined one.
                    decorView.setMatrix(elementMatrix);
                    com.norsato.android.canvas.ElementMatrix newMatrix = new com.norsato.android.canvas.ElementMatrix(data.getCanvasMatrix());
                    newMatrix.postConcat(tempMatrix);
                    decorView.setMatrix(newMatrix);
                    decorView.postInvalidate();
                }
            }
        }
    }

    /**
     * Rationale dialog for the storage permission; it cannot be dismissed by back or an outside
     * tap, so it closes only through proceed or cancel.
     */
    public void showPermissionDialog(final PermissionRequest callback) {
        new AlertDialog.Builder(this)
                .setPositiveButton(R.string.positive_dialog_button, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        callback.proceed();
                    }
                })
                .setNegativeButton(R.string.negative_dialog_button, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        callback.cancel();
                    }
                })
                .setTitle(R.string.permission_education_title)
                .setCancelable(false)
                .setMessage(R.string.permission_write_storage_rationale)
                .show();
    }

    /**
     * Shows the interstitial through BitmapLoader and starts SaveActivity from its finish callback
     * with the saved path, folder, share text and ad flags; with a null path nothing is started.
     */
    void openSaveScreen(final String path) {
        BitmapLoader.showInterstitial(new BitmapLoader.BitmapLoadCallback() {
            @Override
            public void onFinished() {
                Intent intent = new Intent(context, SaveActivity.class);
                if (path != null) {
                    intent.putExtra("imagePath", path);
                    intent.putExtra("folder", getString(R.string.directory));
                    intent.putExtra("twitter_message", getString(R.string.hashtag_twitter) + " ");
                    intent.putExtra("should_show_ads", !AdPolicy.isAdFree(context));
                    intent.putExtra("show_inter_ad", true);
                    startActivityForResult(intent, REQUEST_SAVE_IMAGE);
                }
            }
        }, interstitialAd, this, "");

    }

    /**
     * Custom view that draws the composition and turns touches into changes of imageMatrix. Its
     * constructor needs originalBitmap, the frame, mask and backdrop bitmaps and the screen size
     * to be set already, because it lays the image out at once.
     */
    class FrameEditorView extends View {
        /**
         * Upper limit handed to ImageUtils.getSaveSize for the saved image's longest side.
         */
        int bitmapMaxSize = 1280;
        /**
         * Screen rectangle of the photo, refreshed by syncStickers.
         */
        RectF imageRect = new RectF();
        RectF originalRect = new RectF();
        private int activePointerId = MotionEvent.INVALID_POINTER_ID;
        /**
         * Screen rectangle of the mask; a touch that starts outside it does not drag the photo.
         */
        RectF frameRect = new RectF();
        float scaleStep = 0.05f;
        Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float[] centerPoint = new float[2];
        float screenWidth;
        RectF layerRect = new RectF();
        /**
         * Decided on each ACTION_DOWN; while true, ACTION_MOVE is ignored.
         */
        boolean ignoreMove = true;
        float[] matrixValues = new float[9];
        Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Frame ratio chosen by layoutImage, reused by saveRenderedImage when the frame is fitted
         * by height.
         */
        private float fitScale;
        /**
         * Height left for the frame after padding, status bar, header and footer.
         */
        private float availableHeight;
        float[] tempPoint = new float[2];
        PointF centerPointF = new PointF();

        Path transformedVertical = new Path();
        Path transformedHorizontal = new Path();

        /**
         * Turned on while a rotation is near a right angle and off when a finger lifts.
         */
        boolean showGuides = false;
        private RectF clipRect = new RectF();
        /**
         * Gesture angle seen at the previous rotate event, reset to 0 when a pointer lifts, so
         * each event turns the photo only by the change since the last one.
         */
        float rotationAngle = 0;
        /**
         * Degrees within which rotation sticks at, or guides mark, 0, ±90 and ±180.
         */
        float snapThreshold = 4;
        /**
         * When the photo sits exactly at a right angle and the gesture has moved less than the
         * threshold since the last event, the turn is held and guides shown, which makes the angle
         * stick. Otherwise guides show when startAngle - rotationAngle + newAngle lies within the
         * threshold of a right angle, and the photo turns by the change around its own center. At
         * 0 degrees with rotationAngle 0, newAngle 3 is held and newAngle 5 turns by -5.
         */
        com.norsato.android.widget.GestureHelper.RotationListener rotationListener = new com.norsato.android.widget.GestureHelper.RotationListener() {
            @Override
            public void onRotate(com.norsato.android.widget.GestureHelper helper) {
                float newAngle = helper.getAngle();
                float startAngle = getRotationAngle(imageMatrix);
                if (startAngle == 0 || startAngle == 90 || startAngle == 180 || startAngle == -180
                        || startAngle == -90) {
                    if (Math.abs(rotationAngle - newAngle) < snapThreshold) {
                        showGuides = true;
                        return;
                    }
                }

                if (Math.abs(startAngle - rotationAngle + newAngle) < snapThreshold
                        || Math.abs(90 - (startAngle - rotationAngle + newAngle)) < snapThreshold
                        || Math.abs(180 - (startAngle - rotationAngle + newAngle)) < snapThreshold
                        || Math.abs(-180 - (startAngle - rotationAngle + newAngle)) < snapThreshold
                        || Math.abs(-90 - (startAngle - rotationAngle + newAngle)) < snapThreshold) {
                    showGuides = true;
                } else {
                    showGuides = false;
                }

                PointF center = getRotationCenter();
                imageMatrix.postRotate(rotationAngle - newAngle, center.x, center.y);
                rotationAngle = newAngle;
                invalidate();
            }
        };

        /**
         * Dashed stroke sized in the constructor from the screen width.
         */
        Paint guidePaint = new Paint();
        public int blurRadius = 0;
        /**
         * Net quarter turns in degrees from the rotate buttons; layoutImage resets it to 0.
         */
        private int rotation = 0;
        Path verticalGuide = new Path();
        Path horizontalGuide = new Path();
        private ScaleGestureDetector scaleDetector;
        /**
         * Photo size in pixels, kept in step with originalBitmap after crops and foreground picks;
         * the guides, crop clamping and rotation center use it.
         */
        float imageWidth;
        float imageHeight;
        private com.norsato.android.widget.GestureHelper gestureHelper;

        /**
         * Sets up paints, size, layout, gesture detectors and guides in this order; the layout
         * runs before imageWidth is read, and layoutImage creates imageMatrix if it is still null.
         */
        public FrameEditorView(Context context) {
            super(context);

            // SRC_IN keeps the photo only where the mask layer already has pixels.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            screenWidth = FrameActivity.this.screenWidth;
            // layoutImage needs viewWidth and viewHeight, so the size is set first.
            updateViewSize();
            layoutImage();

            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            imageWidth = originalBitmap.getWidth();
            imageHeight = originalBitmap.getHeight();
            gestureHelper = new com.norsato.android.widget.GestureHelper(rotationListener);
            clipRect.set(0, 0, imageWidth, imageHeight);

            // Dash length is a fortieth of the screen width and the stroke a sixth of that: 1080
            // pixels give 27-pixel dashes and gaps and a 4.5-pixel stroke. Non-positive values
            // fall back to 5.
            float guideLength = FrameActivity.this.screenWidth / 40.0f;
            if (guideLength <= 0) {
                guideLength = 5f;
            }

            float guideWidth = guideLength / 6;

            if (guideWidth <= 0) {
                guideWidth = 5f;
            }

            guidePaint.setStrokeWidth(guideWidth);
            guidePaint.setPathEffect(new DashPathEffect(new float[]{guideLength, guideLength}, 0));
            guidePaint.setStyle(Paint.Style.STROKE);

            resetGuides();
        }

        /**
         * Draws the composition with the current matrices onto the screen canvas or the save
         * canvas. Without a frame only the photo is drawn; with one, the backdrop goes first, then
         * mask and photo in an offscreen layer, then the frame artwork, and last the guide lines
         * when shown.
         */
        private void drawContent(Canvas canvas) {
            if (selectedFrame == 0) {
                if (originalBitmap != null && !originalBitmap.isRecycled()) {
                    // The effect version is used when it exists, is not recycled and maskMode is 0
                    // or 2; otherwise the plain photo.
                    Bitmap source = effectBitmap == null || effectBitmap.isRecycled()
                            || (maskMode != 0 && maskMode != 2) ? originalBitmap : effectBitmap;
                    canvas.drawBitmap(source, imageMatrix, imagePaint);
                }
            } else {
                // The layer covers the whole screen so the SRC_IN step composites only against the
                // mask, not against the backdrop drawn before it.
                layerRect.set(0, 0, FrameActivity.this.screenWidth, screenHeight);

                if (squareBitmap != null && !squareBitmap.isRecycled()) {
                    canvas.drawBitmap(squareBitmap, overlayMatrix, overlayPaint);
                }

                if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
                    final int count = canvas.saveLayer(layerRect, null, Canvas.ALL_SAVE_FLAG);

                    canvas.drawBitmap(backgroundBitmap, backgroundMatrix, backgroundPaint);

                    if (originalBitmap != null && !originalBitmap.isRecycled()) {
                        Bitmap source = effectBitmap == null || effectBitmap.isRecycled()
                                || (maskMode != 0 && maskMode != 2) ? originalBitmap : effectBitmap;

                        canvas.drawBitmap(source, imageMatrix, maskPaint);
                    }

                    // Restoring the layer blends the masked photo back over the backdrop.
                    canvas.restoreToCount(count);
                }

                if (frameBitmap != null && !frameBitmap.isRecycled()) {
                    canvas.drawBitmap(frameBitmap, frameMatrix, imagePaint);
                }
            }

            // Guides are kept in photo coordinates and mapped through imageMatrix at draw time, so
            // they turn and move with the photo.
            if (showGuides) {
                verticalGuide.transform(imageMatrix, transformedVertical);
                horizontalGuide.transform(imageMatrix, transformedHorizontal);
                canvas.drawPath(transformedVertical, guidePaint);
                canvas.drawPath(transformedHorizontal, guidePaint);
            }
        }

        /**
         * Builds a vertical and a horizontal line through the photo's center, running a fifth of
         * its size past each edge: for 1000x500 the vertical line runs from y -100 to 600 at x
         * 500. Must run again whenever imageWidth or imageHeight change.
         */
        private void resetGuides() {
            verticalGuide.reset();
            horizontalGuide.reset();
            verticalGuide.moveTo(imageWidth / 2, -imageHeight / 5);
            verticalGuide.lineTo(imageWidth / 2, 6 * imageHeight / 5);
            horizontalGuide.moveTo(-imageWidth / 5, imageHeight / 2);
            horizontalGuide.lineTo(6 * imageWidth / 5, imageHeight / 2);
        }

        /**
         * Refreshes the photo's screen rectangle and moves the decorations with the current
         * imageMatrix; called after each drag step and pinch.
         */
        private void syncStickers() {
            imageRect.set(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
            imageMatrix.mapRect(imageRect);
            originalRect.set(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
            applyMatrixToStickers(buildTransformMatrix());
        }

        /**
         * Renders the current composition with stickers and texts to a file and returns its path.
         * PNG is used when a layer is translucent, JPEG otherwise.
         */
        private String saveRenderedImage() {
            // Target longest side of the saved bitmap, with 1280 as the limit given to ImageUtils.
            int outputSize = ImageUtils.getSaveSize(context, bitmapMaxSize);
            float translateX;
            float translateY;
            float outputScale;
            Bitmap bitmap;
            Canvas canvas;
            Matrix matrix;
            // Without a frame the saved area is the photo's contain-fit rectangle inside the view,
            // the same placement layoutImage gives on reset, so a photo dragged or pinched later
            // is cut to that fixed area.
            if (selectedFrame == 0) {
                float width = originalBitmap.getWidth();
                float height = originalBitmap.getHeight();
                float scale = Math.min(viewWidth / width, viewHeight / height);
                float scaledWidth = width * scale;
                translateX = (viewWidth - scaledWidth) / 2.0f;
                float scaledHeight = height * scale;
                translateY = topOffset + (viewHeight - scaledHeight) / 2.0f;
                int bitmapWidth = (int) scaledWidth;
                int bitmapHeight = (int) scaledHeight;
                // Scale from screen to output pixels: a 1080x720 area with an output size of 1280
                // gives about 1.185 and a 1280x853 bitmap. If a product truncates to 0, the
                // on-screen size is used for that side.
                outputScale = (float) outputSize / Math.max(bitmapHeight, bitmapWidth);
                int outputWidth = (int) (bitmapWidth * outputScale);
                int outputHeight = (int) (bitmapHeight * outputScale);
                bitmap = Bitmap.createBitmap(outputWidth > 0 ? outputWidth : bitmapWidth,
                        outputHeight > 0 ? outputHeight : bitmapHeight, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
                matrix = new Matrix();
            } else {
                // With a frame the saved area starts at the frame's on-screen origin and has its
                // fitted size.
                translateX = offsetX;
                translateY = offsetY;
                float width = frameBitmap.getWidth();
                float height = frameBitmap.getHeight();
                float scale;
                if (isFitWidth()) {
                    scale = Math.min(viewWidth / width, viewHeight / height);
                } else {
                    scale = fitScale;
                }
                int bitmapWidth = (int) (width * scale);
                int bitmapHeight = (int) (height * scale);
                outputScale = (float) outputSize / Math.max(bitmapHeight, bitmapWidth);
                int outputWidth = (int) (bitmapWidth * outputScale);
                int outputHeight = (int) (bitmapHeight * outputScale);
                bitmap = Bitmap.createBitmap(outputWidth > 0 ? outputWidth : bitmapWidth,
                        outputHeight > 0 ? outputHeight : bitmapHeight, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
                matrix = new Matrix();
            }
            // Moving the saved area's top-left corner to the origin and then scaling lets
            // drawContent run unchanged with its screen matrices.
            matrix.reset();
            matrix.postTranslate(-translateX, -translateY);
            matrix.postScale(outputScale, outputScale);
            canvas.setMatrix(matrix);
            drawContent(canvas);
            boolean hasTransparency = false;
            // Stickers and texts are drawn with their on-screen matrices plus the same shift and
            // scale, so they land where they appear; a text still at its default position gets
            // only the shift and scale.
            for (int i = 0; i < textAndStickerViewContainer.getChildCount(); i++) {
                Matrix childMatrix = new Matrix();
                View child = textAndStickerViewContainer.getChildAt(i);
                if (child instanceof StickerView) {
                    StickerView stickerView = (StickerView) child;
                    StickerData stickerData = stickerView.getStickerData();
                    childMatrix.set(stickerData.getMatrix());
                    childMatrix.postTranslate(-translateX, -translateY);
                    childMatrix.postScale(outputScale, outputScale);
                    canvas.setMatrix(childMatrix);
                    if (stickerView.bitmap != null && !stickerView.bitmap.isRecycled()) {
                        canvas.drawBitmap(stickerView.bitmap, stickerData.left, stickerData.top, stickerView.paint);
                    }
                } else if (child instanceof TextItemView) {
                    TextData textData = ((TextItemView) child).getTextData();
                    if (!textData.isDefaultPosition()) {
                        childMatrix.set(textData.getMatrix());
                    }
                    childMatrix.postTranslate(-translateX, -translateY);
                    childMatrix.postScale(outputScale, outputScale);
                    canvas.setMatrix(childMatrix);
                    com.norsato.android.canvas.TextController.drawText(canvas, textData, FrameActivity.this.screenWidth);
                }
            }
            // Any lowered layer alpha selects lossless PNG; otherwise JPEG at quality 90.
            if (editorView.imagePaint.getAlpha() < 255 || editorView.backgroundPaint.getAlpha() < 255) {
                hasTransparency = true;
            }
            // The file name is the current time in milliseconds under the app's directory on
            // external storage; mkdirs creates missing parent folders.
            String path = Environment.getExternalStorageDirectory().toString()
                    + FrameActivity.this.getString(R.string.directory)
                    + String.valueOf(System.currentTimeMillis()) + (hasTransparency ? ".png" : ".jpg");
            new File(path).getParentFile().mkdirs();
            try (OutputStream stream = new FileOutputStream(path)) {
                boolean written;
                if (hasTransparency) {
                    written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                } else {
                    written = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                }
                stream.flush();
                // compress returning false is treated like an I/O failure: the path becomes null
                // and the task reports that nothing was saved.
                if (!written) {
                    path = null;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                path = null;
            } catch (IOException e) {
                e.printStackTrace();
                path = null;
            }
            // The output bitmap serves only for writing and is released whether or not the write
            // worked.
            bitmap.recycle();
            // Null when the image could not be written.
            return path;
        }

        /**
         * Reads the first two matrix entries as cosine and sine and returns atan2 in whole degrees
         * from -180 to 180; the rounding lets the rotation listener compare with right angles by
         * equality.
         */
        float getRotationAngle(Matrix m) {
            float[] val = new float[9];
            m.getValues(val);
            float cosa = val[0];
            float sina = val[1];
            return Math.round(Math.atan2(sina, cosa) * (180d / Math.PI));
        }

        /**
         * Both branches act alike: the per-event factor is clamped to 0.1..5 and applied around
         * the mask's screen center, then the decorations follow.
         */
        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = detector.getScaleFactor();

                if (detector.isInProgress()) {
                    float[] center = getImageCenter();
                    scale = Math.max(0.1f, Math.min(scale, 5.0f));
                    imageMatrix.postScale(scale, scale, center[0], center[1]);
                } else {
                    float[] center = getImageCenter();
                    scale = Math.max(0.1f, Math.min(scale, 5.0f));
                    imageMatrix.postScale(scale, scale, center[0], center[1]);
                }
                syncStickers();
                invalidate();
                return true;
            }
        }

        /**
         * Maps the photo's center through imageMatrix and returns a shared PointF that the next
         * call overwrites.
         */
        PointF getRotationCenter() {
            if (centerPointF == null) {
                centerPointF = new PointF();
            }

            if (tempPoint == null) {
                tempPoint = new float[2];
            }

            tempPoint[0] = imageWidth / 2f;
            tempPoint[1] = imageHeight / 2f;
            imageMatrix.mapPoints(tempPoint);
            centerPointF.set(tempPoint[0], tempPoint[1]);

            return centerPointF;
        }

        /**
         * Reblurs the full-size photo into effectBitmap only when the radius changes, with
         * negative radii taken as 0; the result has the photo's size, so cropping and drawing
         * treat it like the photo.
         */
        public void setBlurRadius(int radius) {
            if (radius < 0)
                radius = 0;

            if (blurRadius != radius) {

                BlurFactor params = new BlurFactor();
                params.width = originalBitmap.getWidth();
                params.height = originalBitmap.getHeight();
                params.radius = radius;
                effectBitmap = Blur.of(context, originalBitmap, params);

                blurRadius = radius;
                postInvalidate();
            }
        }

        /**
         * Right and bottom are clamped to the photo size, and a rectangle with no width or height
         * changes nothing. After cropping, the size fields, clip rectangle, view size and guides
         * are refreshed and the layout is reset.
         */
        public void cropImage(int left, int top, int right, int bottom) {
            Bitmap bitmap = originalBitmap;

            if (right > imageWidth)
                right = (int) imageWidth;
            if (bottom > imageHeight)
                bottom = (int) imageHeight;

            int newWidth = right - left;
            int newHeight = bottom - top;
            if (newWidth <= 0 || newHeight <= 0)
                return;

            Bitmap newBitmap;
            // Older platforms copy through BitmapScaler; newer ones use Bitmap.createBitmap, which
            // may return the source itself for a full-size rectangle, hence the identity check
            // before recycling.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                newBitmap = BitmapScaler.cropBitmap(bitmap, left, top, newWidth, newHeight, false);
            } else {
                newBitmap = Bitmap.createBitmap(bitmap, left, top, newWidth, newHeight);
            }

            originalBitmap = newBitmap;
            if (bitmap != originalBitmap) {
                bitmap.recycle();
            }
            // A blur or effect result has the photo's size and is cropped with it.
            if (effectBitmap != null && !effectBitmap.isRecycled()) {
                Bitmap effect = effectBitmap;
                effectBitmap = Bitmap.createBitmap(effect, left, top, newWidth, newHeight);
                if (effect != effectBitmap) {
                    effect.recycle();
                }
            }

            imageHeight = originalBitmap.getHeight();
            imageWidth = originalBitmap.getWidth();
            clipRect.set(0, 0, imageWidth, imageHeight);
            updateViewSize();
            resetGuides();
            myOnXmlClick(0);
        }

        /**
         * Cover fit: scales the source until it fills both view dimensions, centers it and adds
         * the frame offset. For a 1080x1500 view and a 500x500 source, scale = max(2.16, 3) = 3,
         * so the 1500x1500 result is shifted by dx = -210 plus offsetX.
         */
        void fitMatrixToView(Matrix matrix, float source_width, float source_height) {
            matrix.reset();

            float scale = Math.max(viewWidth / source_width, viewHeight / source_height);

            float dx = (viewWidth - source_width * scale) / 2 + offsetX;
            float dy = (viewHeight - source_height * scale) / 2 + offsetY;
            matrix.postScale(scale, scale);
            matrix.postTranslate(dx, dy);
        }

        /**
         * Keeps a copy of the applied effect settings so showEffectFragment reopens with them.
         */
        void setSquareArtData(EffectParams data) {
            squareArtData = new EffectParams(data);
        }

        float viewWidth, viewHeight;
        float offsetX;
        float offsetY;

        /**
         * The view area is the full screen width and the screen height minus the bottom margin.
         */
        void updateViewSize() {
            viewWidth = screenWidth;
            viewHeight = screenHeight - bottomOffset;
            resetGuides();
        }

        /**
         * Button actions: 0 resets the layout, 1 sets imageMatrix to cover-fit an image of the
         * mask's size into the view, 2 and 3 turn the photo 90 degrees one way or the other, 4 and
         * 5 flip it horizontally or vertically. Turns and flips pivot on the photo's screen center
         * taken before the change, and decorations follow afterwards.
         */
        public void myOnXmlClick(int id) {
            PointF center = getRotationCenter();

            if (id == 0) {
                layoutImage();
            } else if (id == 1) {
                fitMatrixToView(imageMatrix, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
            } else if (id == 3) {
                rotation -= 90;

                imageMatrix.postRotate(-90, center.x, center.y);
            } else if (id == 2) {
                rotation += 90;

                imageMatrix.postRotate(90, center.x, center.y);
            } else if (id == 4) {
                imageMatrix.postScale(-1, 1, center.x, center.y);
            } else if (id == 5) {
                imageMatrix.postScale(1, -1, center.x, center.y);
            }

            applyMatrixToStickers(buildTransformMatrix());
            postInvalidate();
        }

        /**
         * True when the frame scaled to the screen width still fits the available height. A
         * 1080-wide screen and a 600x800 frame give 1.8 and a height of 1440; with 1300 available
         * it is false and layoutImage fits by height, 1300 / 800 = 1.625. Reads frameBitmap, so a
         * frame must have been decoded.
         */
        public boolean isFitWidth() {
            float goal = screenWidth / frameBitmap.getWidth();
            return availableHeight >= frameBitmap.getHeight() * goal;
        }

        /**
         * Rebuilds every drawing matrix from the current bitmaps and screen size and does nothing
         * until photo, mask and backdrop all exist. The frame is fitted by width or height and
         * centered, the mask sits at the entry's offset scaled by the same ratio, and the photo is
         * scaled to cover the mask and centered on it; without a frame the photo is contain-fitted
         * into the view area.
         */
        public void layoutImage() {
            if (backgroundBitmap == null || originalBitmap == null || squareBitmap == null)
                return;

            updateViewSize();
            rotation = 0;
            screenWidth = FrameActivity.this.screenWidth;
            float templateWidth = backgroundBitmap.getWidth();
            float templateHeight = backgroundBitmap.getHeight();
            float imageWidth = originalBitmap.getWidth();
            float imageHeight = originalBitmap.getHeight();

            // Cover scale of the photo over the mask: a 500x500 mask and a 1000x750 photo give
            // max(0.5, 0.667) = 0.667, so the photo becomes about 667x500 and spills sideways.
            float maxScale = Math.max(templateWidth / imageWidth, templateHeight / imageHeight);
            // Until the footer has been measured, its height is taken to be the header's.
            float headerHeight = footerHeight == 0 ? getResources().getDimension(R.dimen.header_height) : footerHeight;
            availableHeight = FrameActivity.this.screenHeight
                    - getResources().getDimension(R.dimen.frame_editor_padding_bitmap) - statusBarHeight
                    - getResources().getDimension(R.dimen.header_height) - headerHeight;
            float ratio;
            if (isFitWidth()) {
                ratio = screenWidth / frameBitmap.getWidth();
                fitScale = ratio;
                offsetX = (int) ((screenWidth - viewWidth) / 2);
            } else {
                ratio = availableHeight / frameBitmap.getHeight();
                fitScale = ratio;
                offsetX = screenWidth / 2 - frameBitmap.getWidth() * ratio / 2;
            }

            // Centers the fitted frame vertically on the screen height plus the status bar.
            offsetY = (screenHeight + statusBarHeight) / 2 - frameBitmap.getHeight() * ratio / 2;

            if (selectedFrame == 0) {
                // Single image
                float scaleX = viewWidth / imageWidth;
                float scaleY = viewHeight / imageHeight;
                float scale = Math.min(scaleX, scaleY);

                if (imageMatrix == null)
                    imageMatrix = new Matrix();

                imageMatrix.reset();
                imageMatrix.postScale(scale, scale);
                imageMatrix.postTranslate((viewWidth - (imageWidth * scale)) / 2,
                        topOffset + ((viewHeight - (scale * imageHeight)) / 2));
            } else {
                // With a frame the photo starts at cover scale; the ratio and the mask position
                // are applied further down.
                if (imageMatrix == null)
                    imageMatrix = new Matrix();

                imageMatrix.reset();
                imageMatrix.postScale(maxScale, maxScale);
            }

            // Centres the overflow of that cover scale. In the example above, overflowX = -(667 -
            // 500) / 2 = -83.5 and overflowY = 0, in template units before ratio is applied, so the
            // translation below scales them by ratio.
            float overflowX = -(imageWidth * maxScale - templateWidth) / 2;
            float overflowY = -(imageHeight * maxScale - templateHeight) / 2;

            frameMatrix = new Matrix();
            frameMatrix.reset();
            frameMatrix.postScale(ratio, ratio);
            frameMatrix.postTranslate(offsetX, offsetY);

            // The backdrop is scaled so its width matches the screen width.
            float overlayRatio = screenWidth / squareBitmap.getWidth();

            overlayMatrix = new Matrix();
            overlayMatrix.reset();
            overlayMatrix.postScale(overlayRatio, overlayRatio);
            overlayMatrix.postTranslate(offsetX, offsetY);

            backgroundMatrix = new Matrix();
            backgroundMatrix.reset();
            backgroundMatrix.postScale(ratio, ratio);

            if (selectedFrame != 0) {
                imageMatrix.postScale(ratio, ratio);
            }

            // Mask origin on screen: the frame origin plus the entry's offset, given in frame
            // pixels, times the ratio. This reads frames.get(selectedFrame) even for position 0,
            // so frames needs an entry there.
            float maskX = offsetX + frames.get(selectedFrame).offsetX * ratio;
            float maskY = offsetY + frames.get(selectedFrame).offsetY * ratio;

            backgroundMatrix.postTranslate(maskX, maskY);
            if (selectedFrame != 0) {
                imageMatrix.postTranslate(maskX + overflowX * ratio, maskY + overflowY * ratio);
            }

            // frameRect becomes the mask's screen rectangle used by the drag hit test.
            frameRect.set(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
            backgroundMatrix.mapRect(frameRect);

            applyMatrixToStickers(buildTransformMatrix());

            imageMatrix.getValues(matrixValues);
        }

        /**
         * Screen position of the mask's center, the pinch pivot; the returned array is shared and
         * overwritten by the next call.
         */
        float[] getImageCenter() {
            centerPoint[0] = backgroundBitmap.getWidth() / 2f;
            centerPoint[1] = backgroundBitmap.getHeight() / 2f;
            backgroundMatrix.mapPoints(centerPoint);

            return centerPoint;
        }

        @Override
        public void onDraw(Canvas canvas) {
            drawContent(canvas);
        }

        /**
         * Every event goes first to the pinch and rotation detectors. Without a frame the method
         * returns false, so after ACTION_DOWN the view receives nothing more of that gesture; with
         * a frame, a drag that starts inside the mask moves the photo with the tracked finger.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            scaleDetector.onTouchEvent(event);
            float x, y;

            gestureHelper.onTouchEvent(event);

            if (selectedFrame == 0) {
                return false;
            }

            int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_UP:
                    rotationAngle = 0;
                    showGuides = false;
                    // If the lifting pointer was the tracked one, tracking passes to the other of
                    // the first two pointers and the last position is reset to it, so the photo
                    // does not jump.
                    int pointerId = event.getPointerId((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                    if (pointerId == activePointerId) {
                        int newPointerIndex = ((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) == 0 ? 1 : 0;
                        lastX = event.getX(newPointerIndex);
                        lastY = event.getY(newPointerIndex);
                        activePointerId = event.getPointerId(newPointerIndex);
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    showGuides = false;
                    break;

                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    activePointerId = event.getPointerId(0);

                    // A gesture that begins outside the mask rectangle cannot drag the photo until
                    // the next ACTION_DOWN.
                    if (lastX < frameRect.left || lastX > frameRect.right || lastY < frameRect.top
                            || lastY > frameRect.bottom) {
                        ignoreMove = true;
                    } else {
                        ignoreMove = false;
                    }

                    break;

                case MotionEvent.ACTION_MOVE:
                    if (ignoreMove) {
                        return false;
                    }

                    int activePointer = event.findPointerIndex(activePointerId);

                    x = event.getX(activePointer);
                    y = event.getY(activePointer);
                    // Translates by the change since the last event: moving from x 100 to 112
                    // shifts the photo 12 pixels right.
                    imageMatrix.postTranslate(x - lastX, y - lastY);

                    syncStickers();

                    lastX = x;
                    lastY = y;
                    invalidate();
                    break;
            }

            // Runs for every handled event, so decorations realign even when nothing moved.
            applyMatrixToStickers(buildTransformMatrix());
            postInvalidate();

            return true;
        }

        /**
         * Last tracked finger position in view coordinates.
         */
        float lastX, lastY;
    }

    /**
     * Hands the current photo and stored effect settings to the fragment and shows it;
     * initEffectFragment must have run first.
     */
    public void showEffectFragment() {
        effectFragment.setImage(originalBitmap, squareArtData);
        toggleEffectFragment(true);
    }

    /**
     * Finds the effect fragment by tag after recreation or adds a new one, keeps it hidden, and
     * wires its listener so apply stores the result and cancel only hides it. Commits allow state
     * loss and their exceptions are swallowed.
     */
    void initEffectFragment() {
        if (effectFragment == null) {
            effectFragment = (FullEffectFragment) getSupportFragmentManager().findFragmentByTag("FULL_FRAGMENT");

            if (effectFragment == null) {
                effectFragment = new FullEffectFragment();
                effectFragment.setArguments(getIntent().getExtras());

                try {
                    getSupportFragmentManager().beginTransaction().add(R.id.pip_effect_fragment_container, effectFragment, "FULL_FRAGMENT")
                            .commitAllowingStateLoss();
                } catch (Exception e) {
                }
            } else {
                effectFragment.setImage(originalBitmap, squareArtData);
            }

            try {
                getSupportFragmentManager().beginTransaction().hide(effectFragment).commitAllowingStateLoss();
            } catch (Exception e) {
            }

            effectFragment.setOnEffectListener(new FullEffectFragment.OnEffectListener() {

                @Override
                public void onCancel() {
                    toggleEffectFragment(false);
                    editorView.postInvalidate();
                }

                @Override
                public void onApply(Bitmap bitmap, EffectParams data) {
                    // The applied result becomes effectBitmap, which drawContent and the crop
                    // screen prefer over the photo under maskMode 0 or 2.
                    effectBitmap = bitmap;
                    editorView.setSquareArtData(data);
                    editorView.postInvalidate();
                    getSupportFragmentManager()
                            .beginTransaction().hide(effectFragment).commitAllowingStateLoss();
                    editorView.postInvalidate();
                }
            });

            findViewById(R.id.pip_effect_fragment_container).bringToFront();
        }
    }

    /**
     * Reuses a crop fragment found by tag or adds a new one, and in both cases gives it the bitmap
     * currently drawn, so the crop rectangle matches what the user sees.
     */
    void openCropFragment() {
        findViewById(R.id.crop_fragment_container).bringToFront();

        cropFragment = (CropFragment) getSupportFragmentManager().findFragmentByTag("crop_fragment");
        if (cropFragment == null) {

            cropFragment = new CropFragment();
            cropFragment.setCropListener(cropListener);
            if (effectBitmap != null && !effectBitmap.isRecycled()
                    && (maskMode == 0 || maskMode == 2)) {
                cropFragment.setBitmap(effectBitmap);
            } else {
                cropFragment.setBitmap(originalBitmap);
            }

            cropFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.crop_fragment_container,
                            cropFragment, "crop_fragment")
                    .commitAllowingStateLoss();
        } else {
            cropFragment.setCropListener(cropListener);
            if (effectBitmap != null && !effectBitmap.isRecycled()
                    && (maskMode == 0 || maskMode == 2)) {
                cropFragment.setBitmap(effectBitmap);
            } else {
                cropFragment.setBitmap(originalBitmap);
            }
        }
    }

    /**
     * Item 0 picks a new photo and item 1 a new backdrop through the system chooser; the Cancel
     * item starts nothing. The picker is recreated before each request so its callback is in
     * place.
     */
    class PickImageListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == 0) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                initImagePicker();
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_PICK_FOREGROUND);
            }
            if (which == 1) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                initImagePicker();
                startActivityForResult(Intent.createChooser(intent, "Select Picture"),
                        REQUEST_PICK_BACKGROUND);
            }
        }

    }

    void initImagePicker() {
        imagePicker = new ImagePicker(this);
        imagePicker.setCallback(loadCallback);
    }

    /**
     * Non-OK results are ignored. The request code goes into pendingRequest before the picker
     * handles the data, because the callback reads it to decide which bitmap to replace.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK)
            return;

        // The picker may be gone if the activity was recreated while the chooser was open.
        if (imagePicker == null)
            initImagePicker();

        if (requestCode == REQUEST_PICK_FOREGROUND) {
            pendingRequest = REQUEST_PICK_FOREGROUND;
            imagePicker.handleResult(data);
        }

        if (requestCode == REQUEST_PICK_BACKGROUND) {
            pendingRequest = REQUEST_PICK_BACKGROUND;
            imagePicker.handleResult(data);
        }

    }

    /**
     * Loads the picked file at the size ImageUtils allows and replaces either the photo or the
     * backdrop, then lays out again and clears pendingRequest.
     */
    class ImagePickCallback implements ImagePicker.ImagePickerCallback {

        @Override
        public void onImagePicked() {
            int maxSize = ImageUtils.getLoadSize(context, 1, 600f);
            String path = imagePicker.imagePath;
            if (pendingRequest == REQUEST_PICK_FOREGROUND) {
                Bitmap temp = BitmapLoader.load(path, maxSize);

                // A failed load keeps the current photo and ends the pick.
                if (temp == null) {
                    pendingRequest = -1;
                    return;
                }

                if (originalBitmap != null) {
                    originalBitmap.recycle();
                }
                originalBitmap = temp;

                // The old effect was made from the previous photo, so it is dropped.
                if (effectBitmap != null) {
                    effectBitmap.recycle();
                }
                effectBitmap = null;

                if (editorView != null) {
                    // The new photo's size replaces the old one's, as after a crop.
                    editorView.imageWidth = originalBitmap.getWidth();
                    editorView.imageHeight = originalBitmap.getHeight();
                    editorView.clipRect.set(0, 0, editorView.imageWidth, editorView.imageHeight);
                    editorView.resetGuides();
                    editorView.layoutImage();
                    editorView.invalidate();
                }
                pendingRequest = -1;
            }

            // pendingRequest was reset above after a foreground pick, so this branch runs only for
            // backdrop picks.
            if (pendingRequest == REQUEST_PICK_BACKGROUND) {
                loadImage(path, maxSize);
            }

            if (editorView != null) {
                editorView.layoutImage();
                editorView.invalidate();
            }

            pendingRequest = -1;
        }
    }

    /**
     * Shows or hides the effect fragment only when its state differs, and keeps its container on
     * top.
     */
    void toggleEffectFragment(boolean show) {
        if (show && effectFragment.isHidden()) {
            getSupportFragmentManager().beginTransaction().show(effectFragment).commitAllowingStateLoss();
        }

        if (!show && effectFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction().hide(effectFragment).commitAllowingStateLoss();
        }

        findViewById(R.id.pip_effect_fragment_container).bringToFront();
    }

    /**
     * Sets tempMatrix to imageMatrix; concatMatrix is reset to identity just before, so the concat
     * leaves it unchanged. The returned object is shared and rewritten on every call.
     */
    Matrix buildTransformMatrix() {
        tempMatrix.reset();
        concatMatrix.reset();
        tempMatrix.set(imageMatrix);
        tempMatrix.postConcat(concatMatrix);
        return tempMatrix;
    }

    /**
     * Entry point used once storage permission is settled; starts a background render and save
     * with the action code as its only parameter.
     */
    public void runSaveAction(int action) {
        SaveImageTask task = new SaveImageTask();
        task.execute(action);
    }

    /**
     * Switches the footer flipper to page 0..4 and highlights the matching mode button, page 4
     * being the main page with none highlighted; asking for the page already shown only updates
     * the highlight. Page 0 always enters from the left and page 4 from the right, page 1 from the
     * right only when leaving page 0, and pages 2 and 3 from the left only when leaving page 4.
     */
    void showPage(int index) {
        if (viewFlipper == null) {
            return;
        }
        final int displayId = viewFlipper.getDisplayedChild();

        if (index == 0) {
            selectMode(0);

            if (displayId == 0) {
                return;
            }

            viewFlipper.setInAnimation(slideInLeft);
            viewFlipper.setOutAnimation(slideOutRight);
            viewFlipper.setDisplayedChild(0);
        }

        if (index == 1) {
            selectMode(1);

            if (displayId == 1) {
                return;
            }

            if (displayId == 0) {
                viewFlipper.setInAnimation(slideInRight);
                viewFlipper.setOutAnimation(slideOutLeft);
            } else {
                viewFlipper.setInAnimation(slideInLeft);
                viewFlipper.setOutAnimation(slideOutRight);
            }

            viewFlipper.setDisplayedChild(1);
        }

        if (index == 2) {
            selectMode(2);

            if (displayId == 2) {
                return;
            }

            if (displayId == 4) {
                viewFlipper.setInAnimation(slideInLeft);
                viewFlipper.setOutAnimation(slideOutRight);
            } else {
                viewFlipper.setInAnimation(slideInRight);
                viewFlipper.setOutAnimation(slideOutLeft);
            }

            viewFlipper.setDisplayedChild(2);
        }

        if (index == 3) {
            selectMode(3);

            if (displayId == 3) {
                return;
            }

            if (displayId == 4) {
                viewFlipper.setInAnimation(slideInLeft);
                viewFlipper.setOutAnimation(slideOutRight);
            } else {
                viewFlipper.setInAnimation(slideInRight);
                viewFlipper.setOutAnimation(slideOutLeft);
            }

            viewFlipper.setDisplayedChild(3);
        }
        if (index == 4) {
            selectMode(-1);

            if (displayId == 4) {
                return;
            }

            viewFlipper.setInAnimation(slideInRight);
            viewFlipper.setOutAnimation(slideOutLeft);

            viewFlipper.setDisplayedChild(4);
        }
    }

    /**
     * Single click handler for the layout's buttons, dispatched by view id; unknown ids go to the
     * effect fragment while it is visible.
     */
    public void myClickHandler(View view) {
        int id = view.getId();

        // Offers to replace the photo or the backdrop; PickImageListener handles the choice.
        if (id == R.id.button_pip_replace) {
            CharSequence items[] = new CharSequence[]{getString(R.string.bp_lib_foreground),
                    getString(R.string.bp_lib_background), "Cancel"};

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.bp_lib_select_image));
            builder.setItems(items, new PickImageListener());

            builder.create().show();
        } else if (id == R.id.button_pip_sticker) {
            showPage(4);
            if (stickerController != null) {
                stickerController.showStickerPanel(activity, textAndStickerViewContainer, stickerContainerId);
            }
        } else if (id == R.id.button_pip_text) {
            showPage(4);
            if (textController != null) {
                textController.showTextPanel(activity, textAndStickerViewContainer, textContainerId);
            }
        } else if (id == R.id.button_pip_adj) {
            showPage(4);
            showEffectFragment();
        } else if (id == R.id.button_pip) {
            showPage(0);
        } else if (id == R.id.button_save_pip_image) {
            // The save button goes through FrameSaver's permission check and ends by opening the
            // save screen.
            FrameSaver.runSaveActionWithPermissionCheck(this, ACTION_OPEN_SAVE);
        } else if (id == R.id.button_cancel_pip_image) {
            showSaveDialog();
        } else if (id == R.id.button_pip_layout) {
            showPage(1);
        } else if (id == R.id.button_straighten_rotate_left) {
            editorView.myOnXmlClick(3);
        } else if (id == R.id.button_straighten_rotate_right) {
            editorView.myOnXmlClick(2);
        } else if (id == R.id.button_straighten_flip_horizontal) {
            editorView.myOnXmlClick(4);
        } else if (id == R.id.button_straighten_flip_vertical) {
            editorView.myOnXmlClick(5);
        } else if (id == R.id.nocrop_center) {
            editorView.myOnXmlClick(0);
        } else if (id == R.id.button_pip_crop) {
            openCropFragment();
        } else if (id == R.id.button_pip_blur) {
            showPage(3);
        } else if (id == R.id.button_pip_blender) {
            showPage(2);
        } else {
            if (effectFragment != null && effectFragment.isVisible()) {
                effectFragment.myClickHandler(view);
            }
        }
    }

    /**
     * Back is taken by the first step that applies: cancel an open crop, let the text and sticker
     * controllers close their panels, deselect decorations, let the effect fragment handle it or
     * hide it, return to the main page, and finally ask whether to save.
     */
    @Override
    public void onBackPressed() {
        if (stickerController == null) {
            stickerController = new com.norsato.android.stickerlibrary.StickerController();
        }

        if (textController == null) {
            textController = new com.norsato.android.canvas.TextController();
        }

        if (cropFragment != null && cropFragment.isVisible()) {
            cropFragment.cancelCrop();
        } else if (textController != null && textController.handleBackPressed(activity)) {

        } else if (textController != null && textController.hideFragments(activity)) {

        } else if (stickerController != null && stickerController.handleBackPressed()) {

        } else if (textController != null && textAndStickerViewContainer != null
                && com.norsato.android.canvas.TextController.deselectAll(textAndStickerViewContainer)) {
        } else if (effectFragment != null && effectFragment.isVisible()) {
            if (!effectFragment.handleBackPressed()) {
                toggleEffectFragment(false);
            }
        } else if (viewFlipper.getDisplayedChild() != 4) {
            showPage(4);
        } else {
            showSaveDialog();
        }
    }

    /**
     * Renders and writes the image in the background, then reports the outcome and carries out the
     * requested action; onPreExecute shows a progress dialog that onPostExecute closes.
     */
    private class SaveImageTask extends com.norsato.android.loader.BackgroundTask<Object, Object, Object> {
        ProgressDialog progressDialog;
        int action = 0;
        String savedPath = null;

        @Override
        protected Object doInBackground(Object... params) {
            if (params != null) {
                // params[0] must be an Integer action code; it is kept in the field so
                // onPostExecute can read it.
                action = (Integer) params[0];
            }

            savedPath = editorView.saveRenderedImage();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
            } catch (Exception ex) {
                /* no op */
            }

            // Nothing was written, so nothing is reported as saved, shared or scanned.
            if (savedPath == null) {
                Toast.makeText(context, getString(R.string.save_image_lib_image_not_saved_message), Toast.LENGTH_LONG).show();
                return;
            }

            // Saving reports the folder, registers the file with the media scanner and closes the
            // editor.
            if (action == ACTION_SAVE) {
                super.onPostExecute(result);
                Toast toast = Toast.makeText(
                        context,
                        String.format(getString(R.string.save_image_lib_image_saved_message),
                                getString(R.string.directory)), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();

                new MediaScanner(FrameActivity.this.getApplicationContext(), new File(savedPath), null);

                finish();
            } else if (action == ACTION_SHARE) {
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(savedPath)));
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.hashtag_twitter) + " ");
                    intent.setPackage("com.instagram.android");
                    startActivity(intent);
                } catch (Exception e) {
                    Toast toast = Toast.makeText(context, getString(R.string.no_instagram_app), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                    toast.show();

                    openSaveScreen(savedPath);
                }

            } else if (action == ACTION_OPEN_SAVE) {
                openSaveScreen(savedPath);
            }
            // Registers the file with the media scanner so galleries can list it.
            new MediaScanner(FrameActivity.this.getApplicationContext(), new File(savedPath), null);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Saving image ...");
            progressDialog.show();
        }
    }

    /**
     * Permission results are handed to FrameSaver with the request code and grants.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        FrameSaver.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Setup runs in a fixed order: photo and backdrop copy, screen size, frame list and default
     * frame, then the editor view, which lays out at once from all of them, followed by page, ads,
     * drawing order, controllers and effect fragment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so the full-screen setup comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame_main);
        ButterKnife.bind(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        topOffset = 92 * metrics.density;
        bottomOffset = 140 * metrics.density;

        // The launching intent must carry extras: the photo path and MAX_SIZE, and optionally
        // selected_position.
        Bundle extras = getIntent().getExtras();

        String imagePath = extras.getString("selectedImagePath");
        maxSize = extras.getInt("MAX_SIZE");

        originalBitmap = BitmapLoader.load(imagePath, maxSize);

        // Without a loadable photo nothing can be laid out, so the editor tells the user and
        // closes.
        if (originalBitmap == null) {
            Toast toast = Toast.makeText(context,
                    getString(R.string.bp_save_image_lib_loading_error_message), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();

            finish();
            return;
        }

        // Starts the backdrop as an immutable copy of the photo, so layoutImage has all three
        // bitmaps before any backdrop is picked.
        setSquareBitmap(originalBitmap.copy(Bitmap.Config.ARGB_8888, false));

        WindowManager wm = getWindowManager();
        int width, height;
        // Screen size in pixels, used by every layout step; it must be set before the editor view
        // is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            width = size.x;
            height = size.y;
        } else {
            Display d = wm.getDefaultDisplay();
            width = d.getWidth();
            height = d.getHeight();
        }

        this.screenHeight = height;
        this.screenWidth = width;

        mRecyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        frames = new ArrayList<>();
        loadFrames();

        frameAdapter = new FrameAdapter(frames);
        frameAdapter.setOnFrameSelectedListener(new FrameSelectListener());

        // Decodes the default frame and mask while editorView is still null; the view's
        // constructor lays out with them.
        selectFrame(selectedFrame);
        mRecyclerView.setAdapter(frameAdapter);

        // The extra's position is passed to the adapter shifted by one; -1 selects the default
        // frame.
        int recyclerPosition = extras.getInt("selected_position", -1);
        if (recyclerPosition == -1) {
            frameAdapter.selectFrame(DEFAULT_MODE, false);
        } else {
            frameAdapter.selectFrame(recyclerPosition + 1, false);
            layoutManager.scrollToPosition(recyclerPosition + 1);
        }

        statusBarHeight = AdSize.g.a(this);

        // Created only after photo, backdrop, frame, mask, status bar height and screen size are
        // in place, since its constructor lays the image out.
        editorView = new FrameEditorView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mainLayout.addView(editorView, params);

        slideInLeft = AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_left);
        slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.anim_slide_out_left);

        slideInRight = AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_right);
        slideOutRight = AnimationUtils.loadAnimation(this, R.anim.anim_slide_out_right);

        showPage(0);

        adView = new AdView(this);
        adView.setAdUnitId(AdConfig.getBannerAdUnitId(this));
        adView.setAdSize(AdSize.g);
        FrameLayout mainSpLayout = findViewById(R.id.fml_frame_sp);
        mainSpLayout.addView(adView);
        adView.loadAd(new AdRequest.Builder().a());

        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(AdConfig.getInterstitialAdUnitId(this));
        interstitialAd.loadAd(new AdRequest.Builder().a());

        // Fixes the drawing order: decorations above the editor view, then the flipper, decoration
        // line, footer, header and panel containers on top.
        textAndStickerViewContainer.bringToFront();
        textAndStickerViewContainer.setOnHierarchyChangeListener(new HierarchyChangeListener());
        viewFlipper.bringToFront();
        findViewById(R.id.rlt_pip_decoration_line).bringToFront();
        final View footer = findViewById(R.id.pip_footer);
        // Reads the footer height once after its first layout and then removes itself, using the
        // remove method available on the running API level.
        footer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    footer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    footer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                footerHeight = footer.getHeight();
            }
        });
        footer.bringToFront();

        findViewById(R.id.pip_header).bringToFront();
        findViewById(R.id.rlt_collage_decoration).bringToFront();

        findViewById(textContainerId).bringToFront();
        textController = new com.norsato.android.canvas.TextController();
        findViewById(stickerContainerId).bringToFront();
        stickerController = new com.norsato.android.stickerlibrary.StickerController();

        // After recreation the controllers rebuild their text fragment and stickers inside the
        // container.
        if (savedInstanceState != null) {
            if (textController != null) {
                textController.restoreTextFragment(activity, textAndStickerViewContainer, textContainerId);
            }

            if (stickerController != null) {
                stickerController.restoreStickers(activity, textAndStickerViewContainer);
            }
        }

        ((SeekBar) findViewById(R.id.skb_pip_foreground)).setOnSeekBarChangeListener(seekListener);
        ((SeekBar) findViewById(R.id.skb_pip_background)).setOnSeekBarChangeListener(seekListener);
        ((SeekBar) findViewById(R.id.pip_blur_seek_bar)).setOnSeekBarChangeListener(seekListener);

        // Default effect settings first, since initEffectFragment may hand them to a fragment
        // found by tag.
        squareArtData = new EffectParams();
        initEffectFragment();
    }

    /**
     * Recycles the photo, frame, mask and backdrop bitmaps and clears the references so late
     * callbacks see null.
     */
    @Override
    public void onDestroy() {
        if (squareBitmap != null)
            squareBitmap.recycle();

        squareBitmap = null;

        if (backgroundBitmap != null)
            backgroundBitmap.recycle();

        backgroundBitmap = null;

        if (frameBitmap != null)
            frameBitmap.recycle();

        frameBitmap = null;

        if (originalBitmap != null)
            originalBitmap.recycle();

        originalBitmap = null;

        if (adView != null)
            adView.c();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.b();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.a();
        }
    }

    /**
     * Makes sure both controllers and the container exist, then lets the text controller restore
     * its state into the container.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (textController == null) {
            textController = new com.norsato.android.canvas.TextController();
        }

        if (stickerController == null) {
            stickerController = new com.norsato.android.stickerlibrary.StickerController();
        }

        if (textAndStickerViewContainer == null) {
            textAndStickerViewContainer = findViewById(R.id.sticker_view_container);
            textAndStickerViewContainer.bringToFront();
        }

        if (textController != null) {
            textController.onRestoreInstanceState(activity, savedInstanceState, textAndStickerViewContainer, textContainerId,
                    null);
        }
    }

    /**
     * Text state is written into the bundle before the superclass saves the rest.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        if (textController != null) {
            textController.onSaveInstanceState(savedInstanceState, textAndStickerViewContainer, null);
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Connects on construction, scans the file once connected and disconnects when the scan
     * completes, so each instance scans one file. mimeType is never assigned, so null is passed to
     * scanFile.
     */
    final class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

        private MediaScannerConnection mediaScannerConnection;
        private String filePath, mimeType;

        public MediaScanner(Context context, File file, String mime) {
            filePath = file.getAbsolutePath();
            mediaScannerConnection = new MediaScannerConnection(context, this);
            mediaScannerConnection.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            mediaScannerConnection.scanFile(filePath, mimeType);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            mediaScannerConnection.disconnect();
        }
    }

    /**
     * Ignores a tap on the frame already selected unless the adapter marks it as forced.
     */
    class FrameSelectListener implements FrameAdapter.OnFrameSelectedListener {

        @Override
        public void onFrameSelected(int position, boolean forced) {
            if (selectedFrame != position || forced) {
                selectFrame(position);
            }
        }
    }

    /**
     * Decodes the mask resource and hands it to createBlackCopy, which recycles it; the returned
     * mask is opaque black at the resource's size.
     */
    Bitmap decodeBlackFrame(int res) {
        return createBlackCopy(BitmapFactory.decodeResource(getResources(), res));
    }

}
