package com.norsato.android.squareartlibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import beauty.sweet.camera.selfie.R;

import com.norsato.android.adapter.MyRecyclerViewAdapter;
import com.norsato.android.lightfilter.LightFilterHelper;
import com.norsato.android.loader.BackgroundTask;
import com.norsato.android.pattern.PatternAssets;
import com.norsato.android.tiltshift.TiltShiftFragment;
import com.norsato.android.tiltshift.TiltShiftParams;
import com.norsato.android.tiltshift.TiltShiftRenderer;
import com.norsato.android.widget.CustomSeekBarHint;

/**
 * Fragment that shows the filter, frame, light, texture and adjustment controls
 * and renders the edited preview image.
 */
public class EffectAdjustFragment extends android.support.v4.app.Fragment  {

    SeekBar adjustmentSeekBar ;
    TextView seekHintView ;
    LinearLayout.LayoutParams hintLayoutParams ;

    Context context ;
    Bitmap previewBitmap; // the current rendered preview image

    public static Paint sepiaPaint ; // contains the color filter which replicates sepia effect
    public static Paint grayscalePaint ;

    int selectedIndex = 0 ;
    boolean renderInProgress = false;


    /** The preview rendering task */
    PreviewRenderTask renderTask;


    SeekBar.OnSeekBarChangeListener seekBarListener = new AdjustSeekListener() ;
    /**
     * Handle the callbacks from the adjustment seekbar
     *
     */
    class AdjustSeekListener implements SeekBar.OnSeekBarChangeListener
    {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Show the seekbar hint display
            if ( seekHintView == null ) {
                seekHintView = getView().findViewById(R.id.seekbar_hint) ;
            }
            seekHintView.setVisibility(View.VISIBLE);

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            // Hide the seekbar hint display
            if ( seekHintView == null ) {
                seekHintView = getView().findViewById(R.id.seekbar_hint) ;
            }
            // Rendering waits for the end of the drag; onProgressChanged only stores the value.
            seekHintView.setVisibility(View.INVISIBLE);


            // refresh the preview
            refreshPreview();

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Check we have a reference to the text hint display view
            if ( seekHintView == null ) {
                seekHintView = getView().findViewById(R.id.seekbar_hint) ;
            }

            // Check we have a reference to the text hint display view layout params
            if ( hintLayoutParams == null ) {
                // The hint view must sit in a LinearLayout, or this cast fails.
                hintLayoutParams = (LinearLayout.LayoutParams) seekHintView.getLayoutParams();
            }

            // Get the thumb rectangle
            CustomSeekBarHint seeker = (CustomSeekBarHint) seekBar ;
            // The adjustment seekbar must be a CustomSeekBarHint for the cast above.
            Rect r = seeker.getSeekBarThumb().getBounds() ;


            // Show the current progress value
            seekHintView.setText(String.valueOf(progress));

            // Center the hint text above the thumb
            seekHintView.getPaint().getTextBounds(seekHintView.getText().toString(), 0, seekHintView.getText().length(), textBounds) ;
            // Example: a thumb centred at x 200 with text 30 px wide gives a left margin of 185,
            // centring the text over the thumb.
            hintLayoutParams.setMargins(r.centerX() - textBounds.width()/2, 0, 0, 0) ;
            seekHintView.setLayoutParams(hintLayoutParams);

            // Update the parameter for the current adjustment
            updateParams(progress);

        }
    }

    /**
     * Takes slider positions, as onProgressChanged does. Tint is set to 50, the value
     * autoSetParameters treats as unchanged, and updateAll resyncs the controls and renders.
     */
    public void setAdjustmentValues(int brightness,int saturation,int contrast,int temperature){
        this.params.setBrightness(brightness);
        this.params.setContrast(contrast);
        this.params.setSaturation(saturation);
        this.params.setTemperature(temperature);
        this.params.setTint(50);
        updateAll();
    }

    /**
     * Maps adjustmentMode to a parameter: 0 brightness, 1 contrast, 2 temperature, 3 saturation, 4
     * tint, 5 sharpen, 6 blur, 7 highlights, 8 shadows; any other mode changes nothing. This
     * numbering differs from the panel numbers in onEffectButtonClick, where contrast is panel 6
     * and temperature panel 5, so both tables must be edited together.
     */
    private void updateParams(int progress) {
        if ( params.adjustmentMode == 0 ) {
            params.setBrightness(progress);
        }
        else if ( params.adjustmentMode == 1 ) {
            params.setContrast(progress);
        }
        else if( params.adjustmentMode == 2 ) {
            params.setTemperature(progress);
        }
        else if( params.adjustmentMode == 3 ) {
            params.setSaturation(progress);
        }
        else if( params.adjustmentMode == 4 ) {
            params.setTint(progress);
        }
        else if( params.adjustmentMode == 5 ) {
            params.setSharpen(progress);
        }
        else if( params.adjustmentMode == 6 ) {
            params.setBlur(progress);
        }
        else if( params.adjustmentMode == 7 ) {
            params.setHighlights(progress);
        }
        else if( params.adjustmentMode == 8 ) {
            params.setShadows(progress);
        }
    }



    Activity activity ;


    /** The source image being edited */
    private Bitmap sourceBitmap;

    public interface BitmapCallback{
        void onBitmapReady(Bitmap bitmap);
    }
    BitmapCallback resultListener;

    public void setResultListener(BitmapCallback callback){
        resultListener = callback;
    }

    int thumbSize ;   // the size of the thumbnail images
    private int thumbDimension = 1000 ;

    /** The current effect parameters */
    public EffectParams params ;
    /**
     * lastParams is the restore point: onEffectButtonClick copies params into it and
     * restoreLastParams copies it back.
     */
    EffectParams lastParams = new EffectParams() ;

    /** The automatically computed image statistics */
    float[] autoParams ;
    int autoParamCount = 4 ; // number of auto-update parameters


    PatternAssets.PatternLoadListener patternLoadListener;

    PatternAssets.PatternCompletionListener patternCompletionListener;

    /** Flag to indicate the cached patterns should be released */
    static boolean releaseCacheOnDestroy ;


    /**
     * Handle clicks to the border selection listener
     */
    class BorderSelectionListener implements MyRecyclerViewAdapter.SelectionListener
    {

        /**
         * Selection only records the index; the apply listeners then re-read all four adapters in
         * onAdapterSelectionChanged.
         */
        @Override
        public void onSelect(int position )
        {
            // The selection index
            params.borderIndex = position ;
        }
    }

    /**
     * Handle clicks to the border apply listener
     */
    class BorderApplyListener implements MyRecyclerViewAdapter.ApplyListener
    {

        @Override
        public void onApply(int position )
        {
            onAdapterSelectionChanged() ;
        }
    }



    /**
     * Handle clicks to the overlay selection listener
     */
    class OverlaySelectionListener implements MyRecyclerViewAdapter.SelectionListener
    {

        @Override
        public void onSelect(int position )
        {
            // store the selection index
            params.overlayIndex = position ;
        }
    }

    /**
     * Handle clicks to the overlay apply listener
     */
    class OverlayApplyListener implements MyRecyclerViewAdapter.ApplyListener
    {

        @Override
        public void onApply(int position )
        {
            onAdapterSelectionChanged() ;
        }
    }


    /**
     * Handle clicks to the texture selection listener
     */
    class TextureSelectionListener implements MyRecyclerViewAdapter.SelectionListener
    {

        @Override
        public void onSelect(int position )
        {
            // The selection index
            params.textureIndex = position ;
        }
    }

    /**
     * Handle clicks to the texture  apply listener
     */

    class TextureApplyListener implements MyRecyclerViewAdapter.ApplyListener
    {

        @Override
        public void onApply(int position )
        {
            onAdapterSelectionChanged() ;
        }
    }



    /**
     * Handle clicks to the filter selection listener
     */
    class FilterSelectionListener implements MyRecyclerViewAdapter.SelectionListener
    {

        @Override
        public void onSelect(int position )
        {
            // The selection index
            params.filterIndex = position ;
        }
    }

    /**
     * Handle clicks to the filter  apply listener
     */

    class FilterApplyListener implements MyRecyclerViewAdapter.ApplyListener
    {

        @Override
        public void onApply(int position )
        {
            onAdapterSelectionChanged() ;
        }
    }

    /*  Explicitly assigned border apply listener, used instead of the default one when set  */
    MyRecyclerViewAdapter.ApplyListener adapterSelectionListener = null ;

    /** The border selection adapter */
    MyRecyclerViewAdapter borderAdapter;

    /** The overlay selection adapter */
    MyRecyclerViewAdapter overlayAdapter;

    /** The texture selection adapter */
    MyRecyclerViewAdapter textureAdapter;

    /** The filter selection adapter */
    MyRecyclerViewAdapter filterAdapter;


    /** Function to initialize the adapters and selection and apply listeners */
    private void setupAdapters()
    {
        // Only the border adapter can take the explicit listener. When it is set, applyAllEffects
        // skips drawing the border and restoreLastParams reports restored border indexes to it.
        /*  Use the explicitly assigned apply listener if we have one  */
        MyRecyclerViewAdapter.ApplyListener applyListener = adapterSelectionListener != null ? adapterSelectionListener : new BorderApplyListener() ;
        
        borderAdapter =  new MyRecyclerViewAdapter( PatternAssets.borderThumbIds, applyListener,
                R.color.item_view_flipper_background_no_alpha, R.color.red_main, thumbDimension, PatternAssets.getThumbnailCache( activity ) ) ;

        // Add the click listener object to the adapter.
        borderAdapter.setSelectionListener(new BorderSelectionListener()) ;

        textureAdapter = new MyRecyclerViewAdapter( PatternAssets.textureThumbIds, new TextureApplyListener(),
                R.color.item_view_flipper_background_no_alpha, R.color.red_main, thumbDimension, PatternAssets.getThumbnailCache(activity) ) ;

        // Add the click listener object to the adapter.
        textureAdapter.setSelectionListener(new TextureSelectionListener()) ;


        overlayAdapter = new MyRecyclerViewAdapter( PatternAssets.overlayThumbIds, new OverlayApplyListener(),
                R.color.item_view_flipper_background_no_alpha, R.color.red_main, thumbDimension, PatternAssets.getThumbnailCache(activity) ) ;

        // Add the click listener object to the adapter.
        overlayAdapter.setSelectionListener(new OverlaySelectionListener()) ;

        filterAdapter = new MyRecyclerViewAdapter( PatternAssets.filterThumbIds, new FilterApplyListener(),
                R.color.item_view_flipper_background_no_alpha, R.color.red_main, thumbDimension, PatternAssets.getThumbnailCache(activity) ) ;


        // Add the click listener object to the adapter.
        filterAdapter.setSelectionListener(new FilterSelectionListener()) ;


        RecyclerView borderRecyclerView = getView().findViewById( R.id.border_RecyclerView );
        LinearLayoutManager borderLayoutManager = new LinearLayoutManager( context );
        borderLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        borderRecyclerView.setLayoutManager( borderLayoutManager );
        borderRecyclerView.setAdapter( borderAdapter );
        borderRecyclerView.setItemAnimator( new DefaultItemAnimator() );

        RecyclerView textureRecyclerView = getView().findViewById( R.id.texture_RecyclerView );
        LinearLayoutManager textureLayoutManager = new LinearLayoutManager( context );
        textureLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        textureRecyclerView.setLayoutManager( textureLayoutManager );
        textureRecyclerView.setAdapter( textureAdapter );
        textureRecyclerView.setItemAnimator( new DefaultItemAnimator() );


        RecyclerView overlayRecyclerView = getView().findViewById( R.id.overlay_RecyclerView );
        LinearLayoutManager overlayLayoutManager = new LinearLayoutManager( context );
        overlayLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        overlayRecyclerView.setLayoutManager( overlayLayoutManager );
        overlayRecyclerView.setAdapter( overlayAdapter );
        overlayRecyclerView.setItemAnimator( new DefaultItemAnimator() );

        RecyclerView filterRecyclerView = getView().findViewById( R.id.filter_RecyclerView );
        LinearLayoutManager filterLayoutManager = new LinearLayoutManager( context );
        filterLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        filterRecyclerView.setLayoutManager( filterLayoutManager );
        filterRecyclerView.setAdapter( filterAdapter );
        filterRecyclerView.setItemAnimator( new DefaultItemAnimator() );



        // Sync the adapters with the current programmatic settings
        textureAdapter.setSelectedIndex(params.textureIndex);
        borderAdapter.setSelectedIndex(params.borderIndex);
        overlayAdapter.setSelectedIndex(params.overlayIndex);

        // A stored filterIndex at or past filterAdapter.getItemCount() falls back to 0 before the adapter
        // receives it.
        if ( params.filterIndex >= filterAdapter.getItemCount() ) {
            // Reset filter selection in case the filter set has changed
            params.filterIndex = 0 ;
        }

        filterAdapter.setSelectedIndex(params.filterIndex);

    }

    /**
     * Restore the saved parameter set if the current one differs from it
     */
    private void restoreLastParams()
    {
        // Return if there are no changes
        if ( !params.differsFrom(lastParams) )   {
            return ;
        }

        // Restore the saved parameters
       params.set(lastParams) ;

        // Sync the adapter displays with the restored effect parameters
        textureAdapter.setSelectedIndex(params.textureIndex);
        borderAdapter.setSelectedIndex(params.borderIndex);
        // When an explicit border listener is set, applyAllEffects does not draw borders, so the
        // listener is told the restored border index here instead.
        if ( adapterSelectionListener != null  ) {
            adapterSelectionListener.onApply(params.borderIndex) ;
        }
        overlayAdapter.setSelectedIndex(params.overlayIndex);

        if ( params.filterIndex >= filterAdapter.getItemCount() ) {
            // Reset filter selection in case the filter set has changed
            params.filterIndex = 0 ;
        }
        filterAdapter.setSelectedIndex(params.filterIndex);

        // Redisplay the preview
        startRender();
    }


    TiltShiftFragment tiltFragment ;

    private void removeTiltFragment()
    {
        FragmentTransaction transaction = getFragmentManager().beginTransaction() ;
        transaction.remove( tiltFragment ) ;
        transaction.commit();

    }


    private static void applyBlur(Bitmap sourceBitmap, int pixelRadius, final float blurRestoreFrac )
    {
        // Halve the image until one pixel spans the radius, then draw it back scaled up over the
        // original with the blur fraction as its opacity.
        Bitmap small = sourceBitmap;
        for (int scale = 1; scale < pixelRadius; scale *= 2) {
            Bitmap half = Bitmap.createScaledBitmap(small, Math.max(1, small.getWidth() / 2), Math.max(1, small.getHeight() / 2), true);
            if (small != sourceBitmap) {
                small.recycle();
            }
            small = half;
        }
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(Math.round(255 * blurRestoreFrac));
        new Canvas(sourceBitmap).drawBitmap(small, null, new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()), paint);
        if (small != sourceBitmap) {
            small.recycle();
        }
    }

    /**
     * Sharpen the bitmap in place: every pixel is pushed away from a blurred copy by the amount
     */
    private static void applySharpen(Bitmap bitmap, float amount)
    {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        Bitmap blurred = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        applyBlur(blurred, 2, 1f);
        int[] pixels = new int[w * h], soft = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        blurred.getPixels(soft, 0, w, 0, 0, w, h);
        blurred.recycle();
        for (int i = 0; i < pixels.length; i++) {
            int result = pixels[i] & 0xFF000000;
            for (int shift = 0; shift < 24; shift += 8) {
                int c = (pixels[i] >> shift) & 255;
                result |= Math.max(0, Math.min(255, Math.round(c + amount * (c - ((soft[i] >> shift) & 255))))) << shift;
            }
            pixels[i] = result;
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * Add a tonal adjustment to the bitmap
     */
    private static void applyTonalAdjustments(Bitmap bitmap, int brightness, int contrast, int temp, float saturation, int tint, float shadows, float highlights)
    {
        // Temperature trades blue for red, tint takes green away (towards magenta) or adds it.
        grade(bitmap, saturation, 1 + contrast / 50f, brightness * 2 + temp, brightness * 2 - tint, brightness * 2 - temp);
        if ( shadows > 0 || highlights > 0 ) {
            // Shadows lift the dark tones, highlights pull the bright ones down.
            int[] curve = new int[256];
            for (int i = 0; i < 256; i++) {
                float v = i / 255f;
                curve[i] = Math.round(255 * (v + 0.6f * shadows * (1 - v) * (1 - v) - 0.6f * highlights * v * v));
            }
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            for (int i = 0; i < pixels.length; i++) {
                int c = pixels[i];
                pixels[i] = (c & 0xFF000000) | curve[(c >> 16) & 255] << 16 | curve[(c >> 8) & 255] << 8 | curve[c & 255];
            }
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        }
    }

    /**
     * Draw the bitmap onto itself through a 4 x 5 colour matrix
     */
    private static void applyColorMatrix(Bitmap bitmap, float... matrix)
    {
        Paint paint = new Paint();
        paint.setColorFilter(new android.graphics.ColorMatrixColorFilter(matrix));
        new Canvas(bitmap).drawBitmap(bitmap, 0, 0, paint);
    }

    /**
     * Saturation (1 unchanged), then contrast around mid gray (1 unchanged), then a shift per channel
     */
    private static void grade(Bitmap bitmap, float saturation, float contrast, float red, float green, float blue)
    {
        android.graphics.ColorMatrix matrix = new android.graphics.ColorMatrix();
        matrix.setSaturation(saturation);
        float shift = 128 * (1 - contrast);
        matrix.postConcat(new android.graphics.ColorMatrix(new float[] { contrast, 0, 0, 0, shift + red,
                0, contrast, 0, 0, shift + green, 0, 0, contrast, 0, shift + blue, 0, 0, 0, 1, 0 }));
        applyColorMatrix(bitmap, matrix.getArray());
    }


    /**
     * Mix two bitmaps without the framework blend modes
     */
    @SuppressLint("NewApi")
    private static Bitmap mixBitmaps(Bitmap canvasBitmap, Bitmap paintBitmap, int mode )
    {
        return null;
    }

    /**
     * Apply the sepia effect to the bitmap
     * @param sourceBitmap - the bitmap to process ( not null )
     */
    private static void applySepia( Bitmap sourceBitmap )
    {
        // Draws the bitmap onto itself through the color filter, so the bitmap must be mutable and
        // initPaints must have run, since the static paints are null until then.
        new Canvas(sourceBitmap).drawBitmap(sourceBitmap,0,0,sepiaPaint);

    }

    /**
     * Apply the gray-scale effect to the bitmap
     * @param sourceBitmap - the bitmap to process ( not null )
     */
    private static void applyGrayscale( Bitmap sourceBitmap )
    {
        // Same in-place draw as applySepia, using grayscalePaint.
        new Canvas(sourceBitmap).drawBitmap(sourceBitmap,0,0,grayscalePaint);
    }

    /**
     * Blend mode used for a border pattern ( 1 selects multiply )
     */
    static int borderBlendMode( int patternIndex )
    {
        return 0 ;
    }

    /**
     * Resolve an overlay index to the blend mode used by drawOverlay
     * @param mode - the overlay index
     * @return 2 for index 2, otherwise 1
     */
    static int resolveBlendMode( int mode )
    {
        if ( mode == 2 ) {
            return 2 ;
        }

        return 1 ;
    }

    private static void applyFilter03( Bitmap bitmap ) { grade(bitmap, 0.6f, 0.9f, 30, 10, -20); }

    private static void applyFilter04( Bitmap bitmap ) { grade(bitmap, 1f, 1f, -25, 0, 35); }

    private static void applyFilter05( Bitmap bitmap ) { grade(bitmap, 1.1f, 1f, 35, 10, -30); }

    private static void applyFilter06( Bitmap bitmap ) { grade(bitmap, 1.6f, 1.2f, 0, 0, 0); }

    private static void applyFilter07( Bitmap bitmap ) { grade(bitmap, 0.7f, 0.7f, 15, 15, 15); }

    private static void applyFilter08( Bitmap bitmap ) { grade(bitmap, 0f, 1.5f, 0, 0, 0); }

    private static void applyFilter09( Bitmap bitmap ) { applyColorMatrix(bitmap, -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0); }

    private static void applyFilter10( Bitmap bitmap ) { applyColorMatrix(bitmap, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0); }

    private static void applyFilter11( Bitmap bitmap ) { grade(bitmap, 0.8f, 1.1f, -20, 30, -20); }

    private static void applyFilter12( Bitmap bitmap ) { grade(bitmap, 1f, 1f, 30, -25, 30); }

    private static void applyFilter13( Bitmap bitmap ) { applyColorMatrix(bitmap, 0.1f, 0.2f, 0.05f, 0, 0, 0.2f, 0.4f, 0.1f, 0, 20, 0.3f, 0.6f, 0.15f, 0, 60, 0, 0, 0, 1, 0); }

    private static void applyFilter14( Bitmap bitmap ) { grade(bitmap, 0.9f, 0.9f, 40, 40, 45); }

    private static void applyFilter15( Bitmap bitmap ) { grade(bitmap, 0.8f, 1.2f, -30, -30, -20); }

    private static void applyFilter16( Bitmap bitmap ) { applyColorMatrix(bitmap, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0); }

    private static void applyFilter17( Bitmap bitmap ) { applyColorMatrix(bitmap, 1.44f, -0.06f, -0.06f, 0, 0, -0.12f, 1.38f, -0.12f, 0, 0, -0.02f, -0.02f, 1.48f, 0, 0, 0, 0, 0, 1, 0); }

    private static void applyFilter18( Bitmap bitmap ) { grade(bitmap, 1.3f, 1.3f, 10, -5, -15); }

    private static void applyFilter19( Bitmap bitmap ) { applyColorMatrix(bitmap, 1.13f, -0.4f, 0.26f, 0, 64, -0.16f, 1.08f, 0.1f, 0, 25, -0.17f, -0.56f, 1.6f, 0, 36, 0, 0, 0, 1, 0); }

    private static void applyFilter20( Bitmap bitmap ) { applyColorMatrix(bitmap, 1.91f, -0.85f, -0.09f, 0, 12, -0.31f, 1.77f, -0.11f, 0, -70, -0.23f, -0.75f, 1.85f, 0, 31, 0, 0, 0, 1, 0); }

    private static void applyFilter21( Bitmap bitmap ) { applyColorMatrix(bitmap, 0.6f, 0.35f, -0.27f, 0, 47, -0.04f, 0.86f, 0.15f, 0, -37, 0.24f, -0.07f, 0.45f, 0, -8, 0, 0, 0, 1, 0); }

    private static void applyFilter22( Bitmap bitmap ) { grade(bitmap, 0.5f, 1f, -40, -20, 20); }

    private static void applyFilter23( Bitmap bitmap ) { grade(bitmap, 1.2f, 1.1f, 40, 25, -40); }

    private static void applyFilter24( Bitmap bitmap ) { applyColorMatrix(bitmap, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0); }

    private static void applyFilter25( Bitmap bitmap ) { grade(bitmap, 0.4f, 1f, 0, 0, 0); }

    private static void applyFilter26( Bitmap bitmap ) { grade(bitmap, 1f, 0.6f, 0, 0, 0); }

    private static void applyFilter27( Bitmap bitmap ) { applyColorMatrix(bitmap, 0.2f, 0.4f, 0.08f, 0, 20, 0.3f, 0.59f, 0.11f, 0, 30, 0.15f, 0.3f, 0.05f, 0, 0, 0, 0, 0, 1, 0); }

    private static void applyFilter28( Bitmap bitmap ) { grade(bitmap, 0.9f, 1f, 45, 0, 15); }

    private static void applyFilter29( Bitmap bitmap ) { applyColorMatrix(bitmap, 1.2f, 0, 0, 0, -10, 0, 1.05f, 0, 0, 0, 0, 0, 0.8f, 0, 30, 0, 0, 0, 1, 0); }

    private static void applyFilter30( Bitmap bitmap ) { grade(bitmap, 1f, 1.6f, 0, 0, 0); }

    private static void applyFilter31( Bitmap bitmap ) { grade(bitmap, 0.8f, 0.9f, 25, -15, 45); }

    private static void applyFilter32( Bitmap bitmap ) { applyColorMatrix(bitmap, -0.3f, -0.59f, -0.11f, 0, 255, -0.3f, -0.59f, -0.11f, 0, 255, -0.3f, -0.59f, -0.11f, 0, 255, 0, 0, 0, 1, 0); }

    private static void applyFilter33( Bitmap bitmap ) { grade(bitmap, 0.3f, 0.85f, 35, 30, -10); }


    /**
     * Apply the effect based on the effect id
     * @param effectId - 1 to 33, other values apply nothing
     * @param bitmap - bitmap to modify
     */
    public static void applyEffectById( int effectId, Bitmap bitmap )
    {
        // Ids from 34 up are not handled here
        if ( effectId >= 34 ) {
            // Mapping to 0 makes the decrement below land on -1, the no-effect value.
            effectId = 0 ;
        }
    
        // Map the effect ids to indexes 0 ... n - 1
        effectId-- ;

        // Return if there is no effect or API level  == 7
        if ( Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1  || effectId == -1 ) {
            return ;
        }

        // After the decrement, id 1 is grayscale, id 2 sepia, and ids 3 to 33 run the applyFilter
        // method with the same number. Negative ids drop below -1, match no branch and apply
        // nothing.
        if ( effectId == 0 ) {
            applyGrayscale(bitmap) ;
        }
        else if( effectId == 1 ) {
            applySepia(bitmap);
        }
        else if( effectId == 2 ) {
            applyFilter03(bitmap);
        }
        else if( effectId == 3 ) {
            applyFilter04(bitmap);
        }
        else if( effectId == 4 ) {
            applyFilter05(bitmap);
        }
        else if( effectId == 5 ) {
            applyFilter06(bitmap);
        }
        else if( effectId == 6 ) {
            applyFilter07(bitmap);
        }
        else if( effectId == 7 ) {
            applyFilter08(bitmap);
        }
        else if( effectId == 8 ) {
            applyFilter09(bitmap);
        }
        else if( effectId == 9 ) {
            applyFilter10(bitmap);
        }
        else if( effectId == 10 ) {
            applyFilter11(bitmap);
        }
        else if( effectId == 11 ) {
            applyFilter12(bitmap);
        }
        else if( effectId == 12 ) {
            applyFilter13(bitmap);
        }
        else if( effectId == 13 ) {
            applyFilter14(bitmap);
        }
        else if( effectId == 14 ) {
            applyFilter15(bitmap);
        }
        else if( effectId == 15 ) {
            applyFilter16(bitmap);
        }
        else if( effectId == 16 ) {
            applyFilter17(bitmap);
        }
        else if( effectId == 17 ) {
            applyFilter18(bitmap);
        }
        else if( effectId == 18 ) {
            applyFilter19(bitmap);
        }
        else if( effectId == 19 ) {
            applyFilter20(bitmap);
        }
        else if( effectId == 20 ) {
            applyFilter21(bitmap);
        }
        else if( effectId == 21 ) {
            applyFilter22(bitmap);
        }
        else if( effectId == 22 ) {
            applyFilter23(bitmap);
        }
        else if( effectId == 23 ) {
            applyFilter24(bitmap);
        }
        else if( effectId == 24 ) {
            applyFilter25(bitmap);
        }
        else if( effectId == 25 ) {
            applyFilter26(bitmap);
        }
        else if( effectId == 26 ) {
            applyFilter27(bitmap);
        }
        else if( effectId == 27 ) {
            applyFilter28(bitmap);
        }
        else if( effectId == 28 ) {
            applyFilter29(bitmap);
        }
        else if( effectId == 29 ) {
            applyFilter30(bitmap);
        }
        else if( effectId == 30 ) {
            applyFilter31(bitmap);
        }
        else if( effectId == 31 ) {
            applyFilter32(bitmap);
        }
        else if( effectId == 32 ) {
            applyFilter33(bitmap);
        }

    }

    /**
     * Apply one of the light effects
     * @param sourceBitmap - the bitmap object to modify
     * @param effectId - the light effect index
     */
    static public void applyLightFilter( Bitmap sourceBitmap, int effectId )
    {
        // Each effect is a gradient of light screened over the image; 3 darkens the corners.
        int w = sourceBitmap.getWidth(), h = sourceBitmap.getHeight();
        android.graphics.Shader.TileMode clamp = android.graphics.Shader.TileMode.CLAMP;
        PorterDuff.Mode mode = PorterDuff.Mode.SCREEN;
        android.graphics.Shader shader;
        if ( effectId == 1 ) {
            shader = new android.graphics.RadialGradient(0, 0, Math.max(w, h), 0xFFFF9800, 0, clamp);
        } else if ( effectId == 2 ) {
            shader = new android.graphics.LinearGradient(w, 0, w / 2f, 0, 0xFFE91E63, 0, clamp);
        } else if ( effectId == 3 ) {
            shader = new android.graphics.RadialGradient(w / 2f, h / 2f, Math.max(w, h) * 0.7f, 0, 0xE0000000, clamp);
            mode = PorterDuff.Mode.SRC_OVER;
        } else if ( effectId == 4 ) {
            shader = new android.graphics.RadialGradient(w / 2f, h / 2f, Math.min(w, h) / 2f, 0xFFFFFFFF, 0, clamp);
        } else if ( effectId == 5 ) {
            shader = new android.graphics.LinearGradient(0, h, 0, h / 2f, 0xFF2196F3, 0, clamp);
        } else if ( effectId == 6 ) {
            shader = new android.graphics.LinearGradient(0, 0, w, h, new int[] { 0x80FF0000, 0x8000FF00, 0x800000FF }, null, clamp);
        } else {
            return ;
        }
        Paint paint = new Paint();
        paint.setShader(shader);
        paint.setXfermode(new PorterDuffXfermode(mode));
        new Canvas(sourceBitmap).drawRect(0, 0, w, h, paint);
    }

    /**
     * Compute the automatic adjustment statistics of the bitmap into the array
     */
    public static void computeAutoParams( Bitmap bitmap, float[] result )
    {
        int w = bitmap.getWidth(), h = bitmap.getHeight(), n = w * h;
        int[] pixels = new int[n];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        double saturation = 0, luminance = 0, squares = 0, red = 0, blue = 0;
        for (int c : pixels) {
            int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
            int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
            saturation += max == 0 ? 0 : (max - min) / (double) max;
            double l = (0.299 * r + 0.587 * g + 0.114 * b) / 255;
            luminance += l;
            squares += l * l;
            red += r;
            blue += b;
        }
        double mean = luminance / n;
        // Slots: 0 mean saturation, 1 twice the luminance deviation, 2 mean luminance (all 0 to
        // 1), 3 mean red + 1 over mean blue + 1.
        result[0] = (float) (saturation / n);
        result[1] = (float) (2 * Math.sqrt(Math.max(0, squares / n - mean * mean)));
        result[2] = (float) mean;
        result[3] = (float) ((red + n) / (blue + n));
    }


    /**
     * Rebuilds both static paints. onActivityCreated calls this on every creation, so all instances share
     * the latest pair.
     */
    public static void initPaints() {

        // set up the sepia color matrix
        sepiaPaint = new Paint() ;
        android.graphics.ColorMatrix sepiaMatrix = new android.graphics.ColorMatrix() ;
        sepiaMatrix.set( new float[]
                {
                        0.393f, 0.769f, 0.189f, 0, 0,
                        0.349f, 0.686f, 0.168f, 0, 0,
                        0.272f, 0.534f, 0.131f, 0, 0,
                        0, 0, 0, 1, 0,
                        0, 0, 0, 0, 1
                }
        ) ;
        sepiaPaint.setColorFilter( new android.graphics.ColorMatrixColorFilter(sepiaMatrix)) ;


        // Set up the gray scale paint
        grayscalePaint = new Paint() ;
        android.graphics.ColorMatrix grayscaleMatrix = new android.graphics.ColorMatrix() ;
        // Saturation 0 maps each pixel to its luminance, giving gray.
        grayscaleMatrix.setSaturation(0);
        grayscalePaint.setColorFilter(new android.graphics.ColorMatrixColorFilter(grayscaleMatrix));
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        thumbSize = (int) getResources().getDimension( R.dimen.lib_thumb_save_size );

        View rootView = layoutInflater.inflate( R.layout.layout_horizontal_fragment, viewGroup, false );

        rootView.findViewById(R.id.ll_fragment_effect_navigation).setVisibility(navigationVisible ? View.VISIBLE : View.GONE);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = getActivity() ;
        this.activity = getActivity() ;
    }

    public String getButtonLabel(int index)
    {
        final String kDefaultName = "Effect" ;
        // Needs effectButtons filled by updateButtonLabel. Negative indexes give the default name,
        // and indexes above 13 fall outside the array.
        return  index >= 0 ? effectButtons[index].getText().toString() : kDefaultName ;
    }

    @Override
    public void onActivityCreated( final Bundle savedInstanceState   )
    {
        super.onActivityCreated(savedInstanceState);

        // Saved state wins over the arguments; with neither, default parameters are used. params
        // must exist before setupAdapters reads its indexes.
        if (savedInstanceState == null) {

            if ( getArguments() != null ) {
                Bundle arguments = getArguments() ;
                this.params = arguments.getParcelable( getString(R.string.effect_parameter_bundle_name ) ) ;
            }
            
        } else {

            this.params = savedInstanceState.getParcelable(getString(R.string.effect_parameter_bundle_name ));
        }

        if ( this.params == null ) {

            this.params = new EffectParams() ;
        }

        context = getActivity() ;
        activity = getActivity() ;

        // Initialize the paints used when drawing bitmaps
        initPaints();

        // Setup the horizontal scrolling thumbnail button adapters
        setupAdapters();

        // Set up the viewflipper controls

        viewSwitcher = getView().findViewById(R.id.viewswitcher);

        controlFlipper = getView().findViewById(R.id.control_container) ;

        slideInLeft = AnimationUtils.loadAnimation(activity, R.anim.anim_slide_in_left);
        slideOutLeft = AnimationUtils.loadAnimation(activity, R.anim.anim_slide_out_left);
        slideInRight = AnimationUtils.loadAnimation(activity, R.anim.anim_slide_in_right);
        slideOutRight = AnimationUtils.loadAnimation(activity, R.anim.anim_slide_out_right);

        currentLabel = getView().findViewById(R.id.lib_current_adjustmen_label) ;

        // showPanel switches to the panel view and the next line returns to the main view, so the
        // fragment opens on the main view with the panel for selectedEffect already prepared.
        showPanel(selectedEffect);

        viewSwitcher.setDisplayedChild(1);

        updateButtonLabel( selectedEffect );

        // Call the loaded interface, if set
        if ( patternLoadListener != null ) {
            patternLoadListener.onPatternsLoaded() ;
        }

        // Call the data loaded interface, if set
        if ( patternCompletionListener != null ) {
            patternCompletionListener.onPatternsReady() ;
        }

        // Add the listener for seekbar changes
        adjustmentSeekBar = getView().findViewById(R.id.seek_bar_adjustment);
        adjustmentSeekBar.setOnSeekBarChangeListener(seekBarListener);
        
        lightFilterHelper = new LightFilterHelper( context ) ;
        // Set last, so showPanel calls from here on notify effectChangeListener.
        initializing = false ;
    }

    private boolean navigationVisible;

    public void setNavigationVisible(boolean visible) {
        navigationVisible = visible;
    }

    /**
     * Update the current label
     * @param index identifies the button
     */
    private void updateButtonLabel(int index)
    {
        if ( effectButtons == null ) {


            // Slots follow panel ids, with 5 temperature and 6 contrast; getButtonLabel and
            // showPanel index into this array.
            effectButtons = new Button[14] ;

            effectButtons[0] = getView().findViewById( R.id.button_fx ) ;
            effectButtons[1] = getView().findViewById(R.id.button_frame);
            effectButtons[2] = getView().findViewById(R.id.button_light);
            effectButtons[3] = getView().findViewById(R.id.button_texture);
            effectButtons[4] = getView().findViewById(R.id.button_brightness);
            effectButtons[6] = getView().findViewById(R.id.button_contrast);
            effectButtons[5] = getView().findViewById(R.id.button_temperature);
            effectButtons[7] = getView().findViewById(R.id.button_saturation);
            effectButtons[8] = getView().findViewById(R.id.button_tint);
            effectButtons[9] = getView().findViewById(R.id.button_sharpen);
            effectButtons[10] = getView().findViewById(R.id.button_blur);
            effectButtons[11] = getView().findViewById(R.id.button_highlights);
            effectButtons[12] = getView().findViewById(R.id.button_shadows);
            effectButtons[13] = getView().findViewById(R.id.button_tilt_shift);

        }

        // A negative index, as passed for tilt shift, leaves the label unchanged.
        if ( index >= 0 )
        {
            currentLabel.setText( effectButtons[index].getText() );
        }

    }

    /**
     *  Load the overlay pattern bitmap for the index, rotated to match the image orientation
     * @param index
     * @return the pattern bitmap or null
     */
      Bitmap loadPatternBitmap(int index) 
     {
         if ( !isAdded() ) {
             return null ;
         }

         BitmapFactory.Options options = new BitmapFactory.Options() ;
         options.inPreferredConfig = Bitmap.Config.ARGB_8888 ;

         // Set the sample size for the resource to load based on device memory.
         options.inSampleSize = PatternAssets.getTotalMemory() > 1.024e7 ? 1 : 2 ;

         // Index 0 means no overlay; negative or too large indexes also give null.
         if ( index <= 0 || index >= PatternAssets.overlayIds.length  ) {
             return null ;
         }

         // An inSampleSize of 2 decodes at half width and height, a quarter of the pixels.
         Bitmap patternBitmap = BitmapFactory.decodeResource(getResources(), PatternAssets.overlayIds[index], options);
         // Other configs are copied to ARGB_8888, and the decoded original is recycled when the
         // copy is a distinct bitmap.
         if ( patternBitmap.getConfig() != Bitmap.Config.ARGB_8888 ) {

             Bitmap ARGB8888Copy = patternBitmap.copy(Bitmap.Config.ARGB_8888, false);

             if (ARGB8888Copy != patternBitmap) {
                 patternBitmap.recycle();
             }
             patternBitmap = ARGB8888Copy;
         }

         // Rotate the pattern if its orientation differs from the image
                 if ( ( imageHeight > imageWidth && patternBitmap.getHeight() < patternBitmap.getWidth() )  ||
                         ( imageHeight < imageWidth && patternBitmap.getHeight() > patternBitmap.getWidth() )  ) {
             
             // Rotates only when image and pattern differ in orientation; square sizes never
             // rotate. Example: a 1080 x 1920 image with a 2000 x 1500 pattern gives 1500 x 2000.
             // imageWidth and imageHeight come from setSourceBitmap. The later draw scales x and y
             // separately, so rotation matches orientation, not aspect ratio.
             Matrix matrix = new Matrix();
             matrix.postRotate(90);
             

             Bitmap rotatedBitmap = Bitmap.createBitmap(
                     patternBitmap,
                     0,
                     0,
                     patternBitmap.getWidth(),
                     patternBitmap.getHeight(),
                     matrix, 
                     true);
             
             if ( rotatedBitmap != patternBitmap ){
                 patternBitmap.recycle();
             }
             patternBitmap = rotatedBitmap ;
         }
         return patternBitmap ;

     }


      void applyLightBlur(Bitmap sourceBitmap)
     {

         final float kUnblurredAreaFraction = 0.1F ;
         final int kBlurLevel = 18 ;
         
         applyBlur(sourceBitmap, kBlurLevel, kUnblurredAreaFraction) ;
         
     }

     /**
      * Update the selected effect panel
      * @param effectId - the panel index ( 0 to 13 )
      */
     public void setSelectedEffect(int effectId)
     {
         // set instance variable for effect value
         if ( !( effectId < 0 || effectId >= 14 )) {

             // Ids outside 0 to 13 are ignored. When getView() is null, onActivityCreated shows the panel later
             // from selectedEffect.
             selectedEffect = effectId ;

             if ( getView() != null ) {
                 showPanel( selectedEffect) ;
             }
         }
         
     }
     
     @Override
     public void onCreate(Bundle bundle) {

         super.onCreate(bundle);

         // Release all cached resources if we have set the cache release flag
                 if ( releaseCacheOnDestroy ) {
             // releaseCacheOnDestroy is static, so setting it affects every instance.
             PatternAssets.releaseCache( getActivity() );
         }

         progressDialog = null;
     }
     

     /* slide animation*/
	private Animation slideInLeft;
	private Animation slideOutLeft;
	private Animation slideInRight;
	private Animation slideOutRight;
	int selectedEffect = 0;

	TextView currentLabel;

	Button [] effectButtons ;

	private boolean initializing = true;
    public ProgressDialog progressDialog;
    ViewFlipper controlFlipper;
    private ViewSwitcher viewSwitcher;

	void showPanel(final int effectId) {

    // initializing stays true until the end of onActivityCreated, so the panel shown during setup is not
    // reported to effectChangeListener.
    if (!initializing&&effectChangeListener!=null) {
      effectChangeListener.onEffectChanged(effectId);
    }
	    // viewSwitcher child 0 holds the panels and child 1 the main view; goBackToMain relies on
	    // this.
	    viewSwitcher.setDisplayedChild(0);
	    if (autoSetView==null) {
	      autoSetView=getView().findViewById(R.id.button_auto_set_parameters);
      }
	    // Hidden for every panel here; only the adjustment panels show it again below.
	    autoSetView.setVisibility(View.INVISIBLE);
        // Flipper children: 0 filter, 1 border, 2 light, 3 texture, 4 the shared adjustment
        // seekbar, 5 tilt shift. For panels 0 to 3, moving to a lower child slides in from the
        // left, otherwise from the right.
        int displayedChild = controlFlipper.getDisplayedChild();
        final int filter = 0;
        if ( effectId == filter ) {

              updateButtonLabel(filter) ;
            // Return if we are already showing the effect control
            if ( displayedChild  == 0 ){
                 return  ;
            }

            controlFlipper.setInAnimation(slideInLeft);
            controlFlipper.setOutAnimation(slideOutRight);
            controlFlipper.setDisplayedChild(0);
        }

		final int border = 1;
		if ( effectId == border) {

            updateButtonLabel(border);
            
		    // Return if we are already showing the border control
		    if (displayedChild == 1) {
                return  ;
            }

			if (displayedChild == 0) {

				controlFlipper.setInAnimation(slideInRight);
				controlFlipper.setOutAnimation(slideOutLeft);
			}else{
				controlFlipper.setInAnimation(slideInLeft);
				controlFlipper.setOutAnimation(slideOutRight);
			}
            controlFlipper.setDisplayedChild(1);
		}

        final int overlay = 2;
        if ( effectId == overlay ) {
            updateButtonLabel(overlay);
            // Return if we are already showing this control
                if ( displayedChild == 2 ) {
                 return  ;
            }

            if ( displayedChild == 3 || displayedChild == 4 ) {

                controlFlipper.setInAnimation(slideInLeft);
                controlFlipper.setOutAnimation(slideOutRight);
            }
            else {
                controlFlipper.setInAnimation(slideInRight);
                controlFlipper.setOutAnimation(slideOutLeft);
            }
            controlFlipper.setDisplayedChild(2);
        }

        final int texture = 3;
        if ( effectId == texture ) {
            updateButtonLabel(texture);
            // Return if we are already showing this control
            if ( displayedChild == 3 ) {
                return  ;
            }

            if ( displayedChild == 4 ) {
                controlFlipper.setInAnimation(slideInLeft);
                controlFlipper.setOutAnimation(slideOutRight);
            }
            else {
                controlFlipper.setInAnimation(slideInRight);
                controlFlipper.setOutAnimation(slideOutLeft);
            }
            controlFlipper.setDisplayedChild(3);

        }

      // The adjustment panels share the seekbar control
      if (effectId==4
          ||effectId==6
          ||effectId==7
          ||effectId==5
          ||effectId==8
          ||effectId==9
          ||effectId==10
          ||effectId==11
          ||effectId==12) {

        // Panel ids 4 to 12 are effectButtons indexes, so the label matches the pressed
        // adjustment.
        updateButtonLabel(effectId);
            autoSetView.setVisibility(View.VISIBLE);
            if (displayedChild != 4) {
          controlFlipper.setInAnimation(slideInRight);
          controlFlipper.setOutAnimation(slideOutLeft);
          controlFlipper.setDisplayedChild(4);
        }

      }

    }


    /**
	 * Persist the effect parameters
	 * @param bundle
	 */
	@Override
	public void onSaveInstanceState( final Bundle bundle ) {

        // Save parameters
        bundle.putParcelable( getString(R.string.effect_parameter_bundle_name ), params ) ;

		// params is written before super.onSaveInstanceState, under the same key onActivityCreated reads.
		super.onSaveInstanceState(bundle);

	}


    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /** The size of the source image */
    int imageWidth, imageHeight ;
    
	/** Bounds of the seekbar hint text */
	Rect textBounds = new Rect() ;
    
    
    /**
     * Whether all automatic image statistics have been computed
     * @return
     */
     boolean hasAutoParams()
    {
        if ( autoParams == null ) {
            return false ;
        }

        for( int i = 0 ; i < autoParamCount ; i++ ) {
            if ( autoParams [ i ] <= 0 ) {
                return false ;
            }
        }

        return true ;
    }

    /**
     * Compute the image statistics if needed and derive the adjustment values from them
     */
    void autoSetParameters()
    {
        // The statistics in autoParams are reused while hasAutoParams holds. Any value at or below
        // zero counts as missing, so such an image is analysed again on every call.
        if ( !hasAutoParams() ) {
            this.autoParams = new float[autoParamCount] ;
            int width = sourceBitmap.getWidth() ;
            int height = sourceBitmap.getHeight() ;
            int pixelCount = sourceBitmap.getWidth() * sourceBitmap.getHeight() ;

            // Downscale large images before analysing them
            int sampleSize ;
            // Example: 3000 x 2000 is 6,000,000 pixels, so sampleSize 4 analyses a 750 x 500 copy,
            // while 900 x 800 (720,000 pixels) is analysed at full size.
            if ( pixelCount < 810000 ) {
                sampleSize = 1 ;
            }
            else if ( pixelCount < 4000000 ) {
                sampleSize = 2 ;
            }
            else {
                sampleSize = 4 ;
            }

            Bitmap bitmap ;
            if ( sampleSize > 1 ) {
                bitmap = Bitmap.createScaledBitmap(sourceBitmap, width / sampleSize, height / sampleSize, false) ;
                if ( bitmap.getConfig().compareTo(Bitmap.Config.ARGB_8888) != 0 ) {
                    Bitmap ARGB8888Copy = bitmap.copy(Bitmap.Config.ARGB_8888, false) ;
                    // Both branches hand computeAutoParams an ARGB_8888 bitmap.
                    bitmap.recycle() ;
                    bitmap = ARGB8888Copy ;
                }
            }
            else {
                // This is a copy even at sample size 1, so the recycle below frees only the
                // analysis bitmap and never sourceBitmap.
                bitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, false) ;
            }
            computeAutoParams(bitmap, this.autoParams) ;
            bitmap.recycle() ;
        }

        if ( autoParams != null && autoParams.length >= autoParamCount ) {
            // Array slots: 0 saturation, 1 contrast, 2 brightness, 3 temperature.
            float saturationLevel = autoParams[0] ;
            float contrastLevel = autoParams[1] ;
            float brightnessLevel = autoParams[2] ;
            float temperatureLevel = autoParams[3] ;

            int brightness ;
            // Written as two negated tests, so a NaN level also gives 50. Outside 0.46 to 0.54, a
            // level of 0.3 gives (0.5 - 0.3) * 45 + 50 = 59 and 0.7 gives 41, so darker images are
            // pushed above 50.
            if ( !(brightnessLevel < 0.46) && !(brightnessLevel > 0.54) ) {
                brightness = 50 ;
            }
            else {
                brightness = (int) ((0.5 - brightnessLevel) * 45.0 + 50.0) ;
            }

            // Example: a saturation level of 0.5 gives 60; 0.1 or less stays 50.
            int saturation = saturationLevel > 0.1 ? (int) (saturationLevel * 20.0F + 50.0F) : 50 ;
            // The contrast term is weighted by brightnessLevel when that is below 4, otherwise by
            // 1. Example: brightness 0.5 and contrast 0.4 give 0.5 * 0.4 * 25 + 50 = 55.
            int contrast = contrastLevel > 0.17 ? (int) ((brightnessLevel < 4.0F ? brightnessLevel : 1.0F) * contrastLevel * 25.0F + 50.0F) : 50 ;

            // Clamping to 2 caps the lowest result at (1 - 2) * 10 + 50 = 40.
            if ( temperatureLevel > 2.0F ) {
                temperatureLevel = 2.0F ;
            }
            // Levels from 0.9 to 1.1 stay at 50; a level of 0.5 gives 55.
            int temperature = temperatureLevel < 0.9 || temperatureLevel > 1.1 ? (int) ((1.0F - temperatureLevel) * 10.0F + 50.0F) : 50 ;

            // This also sets tint to 50 and starts a render.
            setAdjustmentValues(brightness, saturation, contrast, temperature) ;
        }
    }
    

    class PreviewRenderTask extends BackgroundTask<Void, Void, Void>
    {
        int    lastIndex = -1;

        Bitmap scaledBitmap;
        Matrix scaleMatrix = new Matrix();
        Paint  paint       = new Paint( Paint.FILTER_BITMAP_FLAG );

        /**
         * Return a copy of the source scaled to 40% with the light filter for the index applied
         * @param index - the light filter index
         * @return the cached scaled bitmap
         */
        public Bitmap getScaledBitmap( int index ){

            // Each startRender creates a new PreviewRenderTask, so this cache lasts for one render
            // only.
            if(lastIndex == index && scaledBitmap!=null){
                return scaledBitmap ;
            }

            if(scaledBitmap == null){

                // Scale our source image for faster processing
                int scaledWidth = Math.round(sourceBitmap.getWidth() * 0.4f);
                int scaledHeight = Math.round(sourceBitmap.getHeight() * 0.4f);

                // Each side is rounded to the nearest pixel and then up to an even number: a 1003
                // px width gives round(401.2) = 401, stored as 402.
                if ((scaledWidth % 2 == 1)) {
                    scaledWidth++;
                }

                if ((scaledHeight % 2 == 1)) {
                    scaledHeight++;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, scaledWidth, scaledHeight, false);
                } else {
                    scaledBitmap = BitmapScaler.createScaledBitmap(sourceBitmap,scaledWidth, scaledHeight, false);
                }
            }
            else {

                // A reused bitmap keeps its first size. The source is redrawn into it at 0.4
                // before the light filter runs again, so a filter is never applied on top of an
                // already filtered image.
                Canvas canvas = new Canvas(scaledBitmap);
                scaleMatrix.reset();
                scaleMatrix.postScale(0.4f, 0.4f);
                canvas.drawBitmap(sourceBitmap, scaleMatrix, paint);
            }

            applyLightFilter(scaledBitmap, index);

            lastIndex = index;
            return scaledBitmap;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            if ( EffectAdjustFragment.this.isAdded() ) {

                // previewBitmap is reused between renders and reset to the source first, so
                // effects never accumulate across renders. setSourceBitmap nulls it so that a new
                // image size gets a new bitmap. The copy is mutable because every later step draws
                // into it.
                if ( previewBitmap == null ) {
                    previewBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                }
                else {
                    Canvas canvas = new Canvas(previewBitmap);
                    canvas.drawBitmap(sourceBitmap, 0f, 0f,new Paint());
                }
                Canvas dstCanvas = new Canvas(previewBitmap);
                dstCanvas.drawBitmap(sourceBitmap, 0f, 0f,new Paint());

                // Apply the light filter if we have a filter id set
                if ( params.lightIndex > 0 ) {

                    // The light filter is rendered at 40% size, scale it back up when drawing
                    Bitmap scaledBitmap = getScaledBitmap(params.lightIndex);
                    Canvas canvas = new Canvas(previewBitmap);

                    scaleMatrix.reset();
                    // 2.5 is 1 / 0.4 and undoes the reduction in getScaledBitmap, e.g. 400 px back
                    // to 1000. The 2f keeps the division in floating point; 5 / 2 would give 2.
                    scaleMatrix.postScale(5 /2f , 5/2f);
                    canvas.drawBitmap(scaledBitmap, scaleMatrix, paint);
                }

                // Create the tilt shift overlay image if necessary
                if ( params.tiltParams != null && params.tiltParams.mode != TiltShiftParams.TiltMode.NONE ) {
                    // The blurred overlay is built only when a tilt mode is active, and it is kept
                    // until recycleOverlay clears it.
                    if ( overlayBitmap == null ) {
                        loadOverlayBitmap( EffectAdjustFragment.this.getActivity() ) ;
                    }
                }

                // Render the tilt shift image if necessary
                if (  params.tiltParams != null && overlayBitmap != null && params.tiltParams.mode != TiltShiftParams.TiltMode.NONE ) {

                	TiltShiftRenderer.draw( dstCanvas, overlayBitmap, previewBitmap.getWidth(), previewBitmap.getHeight(), params.tiltParams) ;

                    // Apply the blur
                    applyLightBlur(previewBitmap);

                }

                if ( EffectAdjustFragment.this.isAdded() ) {
                    // Apply all remaining effects
                    applyAllEffects(previewBitmap);
                    return null;
                }

                // We are no longer attached
                cancel(true);
            }

            // Reached only when applyAllEffects did not run: either isAdded() failed at the start, or
            // the task cancelled itself.
            renderInProgress = false ;
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            renderInProgress = false ;

            try {
                // progressDialog can be null after onCreate clears it; the empty catch lets the
                // listener below still be called.
                progressDialog.dismiss();
            }catch (Exception e){}

            // resultListener must be set before a render completes while isAdded() holds, since it is
            // called here without a null check.
            if ( !EffectAdjustFragment.this.isAdded() ) {
                return ;
            }
            // send the rendered bitmap back to the callback
            resultListener.onBitmapReady(previewBitmap);

        }

        /**
         * Set flag to indicate rendering is in progress and show the spinner
         */
        @Override
        protected void onPreExecute() {

            renderInProgress = true ;

            try {

                // The dialog is created on first use and reused by later renders.
                if ( progressDialog == null ) {
                    progressDialog = new ProgressDialog( context );
                }
                progressDialog.show();
            }
            catch( Exception e ) {}
        }



        /**
         * Apply the filter, adjustments, overlay, texture and border to the passed bitmap
         * @param bm - the bitmap to modify
         */
        void applyAllEffects( Bitmap bm ) {

            // -----------------------
            // Apply the filter
            // -----------------------
            if ( params.filterIndex <= 33 ) {
                applyEffectById( params.filterIndex, bm );
            }

            else {

                if ( lightFilterHelper == null )
                {
                    lightFilterHelper = new LightFilterHelper( context );
                }
                // Filter ids 0 to 33 go to applyEffectById; from 34 on they index the
                // LightFilterHelper set, so filterIndex 34 is helper filter 0.
                lightFilterHelper.applyFilter(bm, params.filterIndex -34 );

            }

            // Check we have tonal adjustments to apply
            if ( params.brightness != 0 ||  params.contrast != 0 || params.getTemperature() != 0 ||
                    params.getSaturation() != 1f || params.getTint() != 0 || params.shadows != 0 ||params.highlights != 0   ) {
                applyTonalPreview(bm );
            }

            // Apply the blur
            if ( params.blurAmount > 0 ) {
                applyBlur(bm, 18, params.blurAmount ) ;
            }

            // Apply the sharpening, slider 100 pushes pixels twice their distance from the blur
            if ( params.getSharpenProgress() > 0 ) {
                applySharpen(bm, params.getSharpenProgress() / 50f);
            }

            // --------------------------------
         	// Apply the overlay pattern
            // --------------------------------

            Bitmap overlayBitmap = loadPatternBitmap( params.overlayIndex );
            		
            // A null result, for overlay index 0 or an index out of range, skips the overlay.
            if ( overlayBitmap != null && !overlayBitmap.isRecycled() )
            {
                // Use the framework blend modes above API 10
                if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 && resolveBlendMode( overlayAdapter.getSelectedIndex() ) == 0  ) {
                    mixBitmaps( overlayBitmap, bm , resolveBlendMode( params.overlayIndex ) );
                }
                else {
                    // resolveBlendMode gives 2 for overlay index 2, which is drawn with no
                    // transfer mode, and 1 for all others, which are drawn with SCREEN.
                    drawOverlay(overlayBitmap, bm, resolveBlendMode(params.overlayIndex) );
                }
                // Decoded afresh for each render, so it is freed once drawn.
                overlayBitmap.recycle();
            }
            
            // ----------------------------
            // Apply the texture blend mode
            // ----------------------------
             drawBlendLayer(bm, params.textureIndex, false ) ;

             // -----------------------------------------------------------------
             // Draw the frame on the main canvas ( unless we are using the listener)
             // ------------------------------------------------------------------
             if ( adapterSelectionListener == null ) {
            	 
                 // Draw the framing border if the user has selected one
                 drawBorder(bm, params.borderIndex, false ) ;
             }

            Canvas canvas = new Canvas(bm);
            if(params.filterIndex < 2)
                canvas.drawBitmap(bm, 0, 0, new Paint());
        }


         void applyTonalPreview(  Bitmap bm  ) {

            applyTonalAdjustments(
                    bm ,
                    params.brightness,
                    params.contrast,
                    params.getTemperature(),
                    params.getSaturation(),
                    params.getTint(),
                    params.shadows,
                    params.highlights
            ) ;

        }



    }

    /** Start rendering the preview unless a render is already running */
    public void startRender() {

        // Return if a render job is in progress
        if ( renderTask != null && renderTask.getStatus() == BackgroundTask.Status.RUNNING  ) {
            // Requests made while a render runs are dropped, not queued, so a change made
            // mid-render shows only after the next startRender call.
            return ;
        }

        renderTask = new PreviewRenderTask() ;

        try {

            // Run the render in the background
            renderTask.execute();

        }
        catch( Exception e ){}

    }


    /**
     * Set the original source bitmap to begin editing
     * @param bitmap - the source bitmap
     */
    public void setSourceBitmap(  Bitmap bitmap  ) {

        this.sourceBitmap = bitmap;

        // Store the original source image size
        imageWidth = sourceBitmap.getWidth();
        imageHeight = sourceBitmap.getHeight();


        // Clear the preview
        previewBitmap = null ;


    }

    public boolean onBackPressed() {
        // The tilt fragment handles back first when tiltFragment.isVisible() is true; otherwise back goes
        // to goBackToMain.
        if ( tiltFragment != null ){

            if ( tiltFragment.isVisible() ) {
                tiltFragment.onBackPressed() ;
                removeTiltFragment();
                startRender();
                return true ;

            }
        }
        return goBackToMain();
    }

    public boolean goBackToMain() {
        // Returns false when the main view is already shown, leaving the back press to the caller.
        // Otherwise restoreLastParams discards the edits made since the last snapshot.
        if (viewSwitcher.getDisplayedChild() != 0) {
            return false;
        }

        restoreLastParams();
        viewSwitcher.setDisplayedChild(1);
        return true;
    }

    public int getDisplayedChildIndex(){
        if (controlFlipper != null ) {
            return  controlFlipper.getDisplayedChild() ;
        }

        return -1 ;
    }

    public void drawBorder( Bitmap in, int patternIndex, boolean fullWidth ){


        synchronized (this) {

            // Index 0 is no border
            if ( isAdded() && patternIndex != 0 && PatternAssets.borderIds.length > patternIndex ) {

                // Indexes past the end of borderIds draw nothing as well.
                Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );

                // Use multiply mode for the border alpha layer
                if ( borderBlendMode(patternIndex) == 1 ) {
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
                }

                Matrix matrix = new Matrix();

                // Pick the pattern resource set by flag
                Bitmap patternBitmap = fullWidth ? BitmapFactory.decodeResource(getResources(), PatternAssets.borderThumbIds[patternIndex] ) :
                        BitmapFactory.decodeResource(getResources(), PatternAssets.borderIds[patternIndex] );

                // x and y are scaled separately so the pattern fills the bitmap even when aspect
                // ratios differ: a 1000 x 800 bitmap over a 500 x 500 pattern gives 2.0 and 1.6.
                float xMult = (float)in.getWidth() / patternBitmap.getWidth() ;
                float yMult = (float) in.getHeight() / patternBitmap.getHeight();

                matrix.reset();
                Canvas resampled = new Canvas( in );

                // Scale the pattern to the bitmap size
                matrix.postScale(xMult, yMult);

                // Draw the resampled pattern on the canvas
                resampled.drawBitmap(patternBitmap,matrix, paint) ;

                // Recycle the pattern bitmap
                if ( patternBitmap != null && in != patternBitmap ) {
                    patternBitmap.recycle();
                }
            }
        }
    }

    @SuppressLint("NewApi")
    public void drawOverlay( Bitmap paintBitmap, Bitmap canvasBitmap, int mode    ){

        Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );

        paint.setFilterBitmap(true);


        // Mode 0 selects OVERLAY, mode 2 draws with no transfer mode (plain source-over), and any
        // other mode uses SCREEN.
        PorterDuff.Mode pmode = PorterDuff.Mode.SCREEN;

        // mode 0 is overlay
        if (  mode == 0 ) {
            pmode = PorterDuff.Mode.OVERLAY;
        }

        PorterDuffXfermode xferMode = new PorterDuffXfermode(pmode);

        // Mode 2 draws without a transfer mode
         paint.setXfermode(  mode ==  2 ? null : xferMode);

        Matrix matrix = new Matrix();

        // The X scale factor
        float xMult = (float)canvasBitmap.getWidth() / paintBitmap.getWidth() ;

        // The Y scale factor
        float yMult = (float) canvasBitmap.getHeight() / paintBitmap.getHeight();

        matrix.reset();
        Canvas drawCanvas = new Canvas( canvasBitmap );

        matrix.postScale(xMult, yMult);


        // Draw the scaled overlay bitmap on the main canvas
        drawCanvas.drawBitmap(paintBitmap,matrix, paint) ;

    }


	private View autoSetView;


  public void refreshPreview() {
    startRender();
  }

  public void loadOverlayBitmap(Context context) {
    // The blurred copy is rebuilt only when it is missing or recycled; recycleOverlay clears it
    // when the source changes.
    if (overlayBitmap==null||overlayBitmap.isRecycled()) {
      if (bitmapScaler==null) {
        bitmapScaler=new BitmapScaler();
      }
      // scale = 15 * width / 2048, with a floor of 1.5: width 2048 gives 15, 1024 gives 7.5, and
      // 200 gives 1.46, which is raised to 1.5. Only the width is used, and the int cast
      // truncates, so 7.5 becomes 7 and 1.5 becomes 1.
      float filterDimSqrd = sourceBitmap.getWidth()*sourceBitmap.getWidth()/4194304f;
      float scale=15f* (float) Math.sqrt(filterDimSqrd);
      if (scale<1.5) {
        scale=1.5f;
      }
      overlayBitmap=bitmapScaler.blur(context,sourceBitmap,(int) scale);
    }
  }

  BitmapScaler bitmapScaler;

  Bitmap overlayBitmap;

  public void commitAndShowMain() {
    restoreLastParams();
    viewSwitcher.setDisplayedChild(1);
  }

  public void recycleOverlay(Bitmap bitmap) {
    // The new source is stored first, so clearing the blurred copy makes the next tilt render
    // rebuild it from this source.
    setSourceBitmap(bitmap);
    if (overlayBitmap!=null&&!overlayBitmap.isRecycled()) {
      overlayBitmap.recycle();
    }
    overlayBitmap=null;
  }

  public void resetToLastParams() {
		// Copies params into lastParams, so the current values become the restore point and a
		// later restoreLastParams keeps them.
		lastParams.set(params);
    viewSwitcher.setDisplayedChild(1);
  }

  void resetFilters() {
	  params.reset() ;
	  updateAll();
  }

  void resetSelections() {
	  // Unlike resetFilters, this starts no render.
	  params.reset() ;
	  syncAdapterSelections() ;
	  syncSeekBarProgress() ;
  }

  public void onEffectButtonClick(int id) {

    // Every button except cancel snapshots params into lastParams. Cancel, back and
    // commitAndShowMain then restore the state from the last button press, while ok keeps the
    // edits until the next snapshot.
    if(id != R.id.button_lib_cancel)
      lastParams.set(params);

    if(id == R.id.button_fx) {

      showPanel(0) ;
    }
    else if ( id == R.id.button_frame) {

      showPanel(1) ;
    }
    else if ( id == R.id.button_light) {

      showPanel(2) ;
    }
    else if ( id == R.id.button_texture) {

      showPanel(3) ;
    }
    else if ( id == R.id.button_filter_reset) {
	    resetFilters() ;
    }
    else if ( id == R.id.button_brightness) {

      showPanel(4) ;
      params.adjustmentMode = 0;
      // adjustmentMode is set before syncSeekBarProgress because setProgress, when the value
      // changes, reaches AdjustSeekListener.onProgressChanged. That listener stores the value into
      // whichever parameter adjustmentMode names, so syncing first would write the new slider
      // position into the previous mode's parameter.
      syncSeekBarProgress() ;
    }
    else if ( id == R.id.button_contrast) {

      showPanel(6) ;
      params.adjustmentMode = 1;
      syncSeekBarProgress() ;
    }
    else if ( id == R.id.button_temperature) {

      showPanel(5) ;
      params.adjustmentMode = 2;
      syncSeekBarProgress() ;
    }
    else if ( id == R.id.button_saturation) {

      showPanel(7) ;
      params.adjustmentMode = 3;
      syncSeekBarProgress() ;
    }
    else if ( id == R.id.button_tint) {

      showPanel(8) ;
      params.adjustmentMode = 4;
      syncSeekBarProgress() ;
    }
    else if ( id == R.id.button_sharpen) {

      showPanel(9) ;
      params.adjustmentMode = 5;
      syncSeekBarProgress() ;
    }
    else if ( id == R.id.button_blur) {

      showPanel(10) ;
      params.adjustmentMode = 6;
      syncSeekBarProgress() ;
    }
    else if ( id == R.id.button_highlights) {

      showPanel(11) ;
      params.adjustmentMode = 7;
      syncSeekBarProgress() ;
    }
    else if ( id == R.id.button_shadows) {

      showPanel(12) ;
      params.adjustmentMode = 8;
      syncSeekBarProgress() ;
    }
    else if ( id == R.id.button_tilt_shift) {

      // A running render draws into previewBitmap, which the tilt screen reuses: the tap is dropped
      // until it ends, like a render asked for during one.
      if ( renderTask != null && renderTask.getStatus() == BackgroundTask.Status.RUNNING ) {
          return;
      }
    	
      // Child 5 holds the tilt fragment container; index -1 leaves the label unchanged.
      controlFlipper.setDisplayedChild(5) ;
      viewSwitcher.setDisplayedChild(0);
      
      updateButtonLabel(-1);

      final android.support.v4.app.FragmentManager fm =	getFragmentManager();

      // Get an existing tilt fragment from the fragment manager
      tiltFragment = ( TiltShiftFragment ) fm.findFragmentByTag( "my_tilt_fragment" );

      // Create the fragment if it does not exist yet
      if( tiltFragment == null ) {
          
          // A fragment found by tag is reused, so the setup below runs only for a new one.
          tiltFragment = new TiltShiftFragment();

          // Copy the source image into the preview bitmap
          if ( previewBitmap == null )
          {
              // previewBitmap is reset to the source and given the light blur before being handed
              // to the fragment.
              previewBitmap = sourceBitmap.copy( Bitmap.Config.ARGB_8888, true );
          }
          else {
              Canvas canvas = new Canvas(previewBitmap);
              canvas.drawBitmap(sourceBitmap, 0f, 0f,new Paint());
          }
          
          // Load the overlay bitmap
          loadOverlayBitmap( getActivity() );

          applyLightBlur(previewBitmap);
          
          tiltFragment.setBitmaps( previewBitmap, overlayBitmap );

          // Pass the current tilt shift settings
                  tiltFragment.setParams( params.tiltParams );
          
                  tiltFragment.setListener( new TiltShiftFragment.TiltShiftListener() {
              
              @Override
              public void onApply( TiltShiftParams result) {

                  if ( fragmentCallback != null) {
                      // Both apply and cancel report true to fragmentCallback and then start a
                      // render.
                      fragmentCallback.onProcessing(true);
                  }

                  // Store the new tilt shift settings
                          params.tiltParams = result ;
                          
                          // Remove the tilt fragment instance
                          FragmentTransaction transaction = fm.beginTransaction() ;
                  transaction.remove( tiltFragment ) ;
                  transaction.commit();

                  // Render the preview
                          startRender();
                  
              }

              @Override
              public void onCancel() {

                  if ( fragmentCallback != null) {
                      fragmentCallback.onProcessing(true);
                  }

                  removeTiltFragment();
                  
                  // Render the preview
                          startRender();
                  
              } 
              
          });

          // Add the fragment instance to its container
           FragmentTransaction transaction = fm.beginTransaction() ;

          transaction.add(
                  R.id.lyrebird_lib_tilt_fragment_container,
                          tiltFragment,
                 "my_tilt_fragment" );

          transaction.commit();
      }

      // Show the previously created fragment again
      else  {

          // A reused fragment receives only the bitmaps it lacks; bitmaps it already holds are
          // kept.
          if ( overlayBitmap == null ) {
              loadOverlayBitmap( getActivity() ) ;
          }

          // Fill in bitmaps the fragment does not have yet
          if ( tiltFragment.imageBitmap == null ) {

              tiltFragment.imageBitmap = previewBitmap;
          }
          if ( tiltFragment.blurBitmap == null ) {

              tiltFragment.blurBitmap = overlayBitmap ;
          }

                  getFragmentManager()
                  .beginTransaction()
                  .show(tiltFragment)
                  .commit();
          
      }

    } else if ( id == R.id.button_auto_set_parameters) {
      autoSetParameters() ;
    }
    else if ( id == R.id.button_lib_cancel) {

      // Restore the saved parameters and return to the main view
      restoreLastParams() ;
      viewSwitcher.setDisplayedChild(1);
    }
    else if ( id == R.id.button_lib_ok) {

      viewSwitcher.setDisplayedChild(1);
    }
  }

  public void setParams(EffectParams newParams) {
    params.set(newParams);
    updateAll();
  }

  public void setFragmentCallback(FullEffectFragment.FragmentCallback callback) {
    this.fragmentCallback=callback;
  }

  public void setEffectChangeListener(FullEffectFragment.EffectChangeListener listener) {
    this.effectChangeListener=listener;
  }


  FullEffectFragment.FragmentCallback fragmentCallback;

  FullEffectFragment.EffectChangeListener effectChangeListener;

  LightFilterHelper lightFilterHelper;


  /**
   * Synchronize the seekbar and the adapters with the effect parameters and render
   */
  void updateAll()
  {
	  syncSeekBarProgress() ;
	  syncAdapterSelections() ;
	  startRender() ;
  }

  /**
   * Synchronize the Adapter last selected indexes with the effect parameters
   */
  void syncAdapterSelections()
  {
      textureAdapter.setSelectedIndex(params.textureIndex);
      borderAdapter.setSelectedIndex(params.borderIndex);
      overlayAdapter.setSelectedIndex(params.overlayIndex);
      filterAdapter.setSelectedIndex(params.filterIndex);
  }

  void onAdapterSelectionChanged()
  {
      // Any apply re-reads all four indexes from the adapters and then starts one render.
      params.filterIndex = filterAdapter.getSelectedIndex() ;
      params.borderIndex = borderAdapter.getSelectedIndex() ;
      params.textureIndex = textureAdapter.getSelectedIndex() ;
      params.overlayIndex = overlayAdapter.getSelectedIndex() ;
      startRender() ;
  }

  /**
   * Uses the same mode numbering as updateParams; a mode outside 0 to 8 puts the slider at 50.
   */
  void syncSeekBarProgress() {
	  if ( params.adjustmentMode == 0 ) {
	        adjustmentSeekBar.setProgress(params.getBrightnessProgress());
	  }
	  
	  else if ( params.adjustmentMode == 1 ) {
	        adjustmentSeekBar.setProgress(params.getContrastProgress());
	  }
	  
	  else if ( params.adjustmentMode == 2 ) {
	        adjustmentSeekBar.setProgress(params.getTemperatureProgress());
	  }
	  
	  else if ( params.adjustmentMode == 3 ) {
	        adjustmentSeekBar.setProgress(params.saturationProgress);
	  }
	  
	  else if ( params.adjustmentMode == 4 ) {
	        adjustmentSeekBar.setProgress(params.getTintProgress());
	  }
	  
	  else if ( params.adjustmentMode == 5 ) {
	        adjustmentSeekBar.setProgress(params.getSharpenProgress());
	  }
	  
	  else if ( params.adjustmentMode == 6 ) {
	        adjustmentSeekBar.setProgress(params.getBlurProgress());
	  }
	  
	  else if ( params.adjustmentMode == 7 ) {
	        adjustmentSeekBar.setProgress(params.getHighlightsProgress());
	  }
	  
	  else if ( params.adjustmentMode == 8 ) {
	        adjustmentSeekBar.setProgress(params.getShadowsProgress());
	  }
	  
	  else {
	        adjustmentSeekBar.setProgress(50);
	  }

  }

    /**
     * Draw a texture pattern from PatternAssets onto the bitmap
     * using the blend mode set for that pattern
     * @param bitmap - the bitmap to draw on
     * @param patternIndex - the index into PatternAssets
     * @param fullWidth - selects the alternative pattern resource set
     */
    @SuppressLint("NewApi")
    public void drawBlendLayer( Bitmap bitmap, int patternIndex, boolean fullWidth ){

        // Index 0 is no texture
        if (patternIndex == 0 || !isAdded()){
            return;
        }

        Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );

        // SCREEN by default, MULTIPLY or OVERLAY depending on the pattern blend mode
        PorterDuff.Mode mode = PorterDuff.Mode.SCREEN;

        // PorterDuff.Mode.OVERLAY exists only from API 11, so BLEND_OVERLAY patterns fall back to
        // MULTIPLY on API 10 and below; other blend values keep SCREEN.
        if ( PatternAssets.textureBlendModes[patternIndex] == PatternAssets.BLEND_MULTIPLY ) {
            mode = PorterDuff.Mode.MULTIPLY;
        }
        else if( PatternAssets.textureBlendModes[patternIndex] == PatternAssets.BLEND_OVERLAY && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1  ){
            mode = PorterDuff.Mode.OVERLAY;
        }
        else if( PatternAssets.textureBlendModes[patternIndex] == PatternAssets.BLEND_OVERLAY && Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1   ){
            mode = PorterDuff.Mode.MULTIPLY;
        }
       

        paint.setXfermode(new PorterDuffXfermode(mode)) ;

        Matrix matrix = new Matrix();

        Bitmap patternBitmap;

        if ( fullWidth ) {
            patternBitmap = BitmapFactory.decodeResource(getResources(), PatternAssets.textureThumbIds[patternIndex] );
        }
        else {

            BitmapFactory.Options options = new BitmapFactory.Options() ;
            // Only the non-fullWidth resource gets the memory-based sample size.
            options.inSampleSize = PatternAssets.getTotalMemory() > 1.024e7  ? 1 : 2 ;


            patternBitmap = BitmapFactory.decodeResource(getResources(), PatternAssets.textureIds[patternIndex], options);
        }

        // The X scale factor
        float xMult = (float)bitmap.getWidth() / patternBitmap.getWidth() ;

        // The Y scale factor
        float yMult = (float) bitmap.getHeight() / patternBitmap.getHeight();

        matrix.reset();

        Canvas drawCanvas = new Canvas( bitmap );

        // Scale the pattern to the bitmap size
                matrix.postScale(xMult, yMult);

        drawCanvas.drawBitmap(patternBitmap,matrix, paint) ;

        // Recycle the pattern bitmap
        if ( patternBitmap != null && bitmap != patternBitmap ) {
            patternBitmap.recycle();
        }
    }

}
