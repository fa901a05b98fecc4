/*
 * Draws a row of circular avatar images taken from ImageSourceBase wrappers, and keeps the cache
 * and display counts of the RecyclingBitmapDrawables it shows. setImageWrappers stores the sources
 * and callback id and calls getAndSetImages. When every source returns a drawable at once,
 * getAndSetImages builds the shaders straight away. Otherwise it loads on a background thread,
 * fills gaps with a placeholder and schedules a retry one second later. ImageCacheManager calls
 * onImageReady, which reloads when the id still matches. bitmapShaders, currentDrawables and
 * currentDrawablesReleased are shared under LOCK, and loadGeneration lets stale background loads
 * and retries drop out.
 */
package views;

import app.image.ImageCacheManager;
import app.image.ImageOwner;
import app.image.ImageSourceBase;
import loading.Identifiable;
import app.image2.RecyclingBitmapDrawable;
import app.db.BitmapUtils;
import app.db.CompatUtils;
import app.db.ThreadUtils;
import app.resources.Dimens;
import app.resources.DrawableIds;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import im.twogo.godroid.GoApp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/********************************
 * class TinyImageCirclesView   *
 *                              *
 * A component used to          *
 * represent a collection of    *
 * TinyImages (Namely Avatars)  *
 * as a row of circles.         *
 ********************************/

public class TinyImageCirclesView extends View implements ImageOwner{

    /**
     * Delay in milliseconds before reloading a row that had to show placeholders.
     */
    private static final long HANDLER_DELAY_TIME = 1000;

    // Lock to synchronize concurrent modifications
    private final Object LOCK;

    // Paint & Height Guide
    private Paint paint;

    // Drawing Components
    private BitmapShader[] bitmapShaders;
    /**
     * Drawables whose cache counts this view currently holds, index-aligned with bitmapShaders;
     * the placeholder may fill several slots.
     */
    private final List<RecyclingBitmapDrawable> currentDrawables;

    // Error Drawables
    private RecyclingBitmapDrawable placeHolderDrawable;

    // For Attribute Checks
    private volatile boolean isLayoutRightToLeft;
    private volatile int contentHeight;
    private volatile int contentWidth;
    /**
     * Stays 0 until onSizeChanged runs, so onDraw draws no circles before the first size change.
     */
    private volatile int maxNumCircles;
    private volatile int circlePadding;
    /**
     * Circle diameter in pixels, taken from the tiny image dimension resource and used for both
     * measuring and drawing.
     */
    private final int expectedImageHeightPixels;

    // Image Data
    protected volatile String callbackIdentifier;
    /**
     * Copy-on-write, so getAndSetImages can take a snapshot while setImageWrappers replaces the
     * contents.
     */
    protected final List<ImageSourceBase> imageWrappers;
    private final Handler mainHandler;
    // Raised by every load, clear and detach; a background load or retry from an older value does nothing.
    private final AtomicInteger loadGeneration = new AtomicInteger();
    // Guarded by LOCK. True while detaching has already released the counts held by currentDrawables.
    private boolean currentDrawablesReleased;

    // Unique Identifiers
    private final String uniqueId;
    /**
     * Key used to register with ImageCacheManager; it takes its own counter value, so it differs
     * from the number inside uniqueId.
     */
    private final int viewRegistrationIdentifier;

    public TinyImageCirclesView(Context context){
        this(context, null);
    }

    public TinyImageCirclesView(Context context, AttributeSet attrs){
        super(context, attrs);
        uniqueId = "TinyImageCirclesView_" + Identifiable.idCounter.getAndIncrement();
        viewRegistrationIdentifier = Identifiable.idCounter.getAndIncrement();
        mainHandler = new Handler(Looper.getMainLooper());
        imageWrappers = new CopyOnWriteArrayList<>();
        maxNumCircles = 0;
        circlePadding = 0;
        LOCK = new Object();
        currentDrawables = new CopyOnWriteArrayList<>();
        expectedImageHeightPixels = getResources().getDimensionPixelSize(Dimens.ImageSizeTypeTinyDimensions);
        // Also reads the layout direction, once, at construction.
        initialisePain();
        initialisePlaceHolderDrawable();
    }

    @Override
    public void onAttachedToWindow() {

        // Register with the Image Cache Manager
        ImageCacheManager.getInstance().addImageListener(viewRegistrationIdentifier, this);

        // Cancel any pending reloads
        mainHandler.removeCallbacksAndMessages(null);

        // Detaching lowered the placeholder's display count, so it may have been recycled; it is
        // rebuilt if it is no longer alive.
        initialisePlaceHolderDrawable();

        // Check if we were unloaded from the window, and now are not!
        synchronized (LOCK){
            if(bitmapShaders != null){
                int numDrawables = Math.min(currentDrawables.size(), bitmapShaders.length);
                for(int i = 0; i < numDrawables; i++) {
                    // A shader over a drawable that is no longer alive would point at a recycled
                    // bitmap, so that slot is switched to the placeholder before the next draw.
                    if (!currentDrawables.get(i).isAlive() && placeHolderDrawable != null && placeHolderDrawable.isAlive()) {
                        bitmapShaders[i] = safeCreateShader(placeHolderDrawable);
                    }
                }
            }
        }

        // Reloads every image; this also consumes the currentDrawablesReleased flag set on detach.
        getAndSetImages();

        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {

        // De-Register from the Image Manager
        ImageCacheManager.getInstance().removeImageListener(viewRegistrationIdentifier, this);

        // Cancel all callbacks, and unload all bitmaps
        mainHandler.removeCallbacksAndMessages(null);

        // Mark ourselves as NO LONGER DISPLAYED -> CAN CAUSE RECYCLING OF IMAGES
        if(placeHolderDrawable!=null){
            placeHolderDrawable.updateDisplayCount(false);
        }
        synchronized (LOCK){
            markCurrentRecyclingDrawablesAsNotDisplayed();
            // Makes the next markCurrentRecyclingDrawablesAsNotDisplayed skip this list, so its
            // counts are not lowered twice.
            currentDrawablesReleased = true;
            // A load still in flight and its retry are dropped; attaching starts a new load.
            loadGeneration.incrementAndGet();
        }

        super.onDetachedFromWindow();
    }

    private void initialisePain(){
        paint = new Paint();
        paint.setAntiAlias(true);
        isLayoutRightToLeft = CompatUtils.isRightToLeft();
    }

    /**
     * Only builds a placeholder when there is none or the old one is dead. The 24 by 24 decode is
     * then bounded to the tiny image size, and its display count is raised once here.
     */
    private void initialisePlaceHolderDrawable(){
        if(placeHolderDrawable==null || !placeHolderDrawable.isAlive()) {
            int pixelDimensions = getResources().getDimensionPixelSize(Dimens.ImageSizeTypeTinyDimensions);
            Bitmap defaultAvatar = BitmapUtils.createBitmapFromResource(getContext(), DrawableIds.genderless_avatar_thumbnail, 24, 24);
            if(defaultAvatar!=null){
                placeHolderDrawable = new RecyclingBitmapDrawable(GoApp.getInstance().getResources(), defaultAvatar, 0);
                placeHolderDrawable.setBounds(0, 0, pixelDimensions, pixelDimensions);
                placeHolderDrawable.roundFully(0);
                placeHolderDrawable.updateDisplayCount(true);
            }
        }
    }

    /**
     * Width comes from the spec size whatever its mode; height is always the image height plus
     * padding, so a 30 px image with 4 px padding top and bottom measures 38.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (width < getSuggestedMinimumWidth()) {
            width = getSuggestedMinimumWidth();
        }
        contentWidth = Math.max(width - horizontalPadding, 0);

        contentHeight = expectedImageHeightPixels;
        int height = contentHeight + verticalPadding;

        if (height < getSuggestedMinimumHeight()) {
            height = getSuggestedMinimumHeight();
        }

        setMeasuredDimension(width, height);

    }

    @Override
    public void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        //work out and set contentWidth and contentHeight.
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        contentWidth = Math.max(w - horizontalPadding, 0);
        contentHeight = Math.max(h - verticalPadding, 0);

        // A third of the diameter: for a 30 px image, 10 px between circles.
        circlePadding = (int) ((this.expectedImageHeightPixels) / 3.0f);
        // Uses the full width, padding included; a 200 px wide view with 30 px images fits 200 /
        // (30 + 10) = 5 circles.
        maxNumCircles = getWidth() / (this.expectedImageHeightPixels + circlePadding);
    }

    /**
     * Holds LOCK so a background load cannot replace the shader array mid-draw. Each circle is a
     * round rectangle whose corner radius is its full size. A null shader entry clears the shader,
     * so that slot is painted in the paint's plain colour. Extra images beyond maxNumCircles are
     * not drawn.
     */
    @Override
    public void onDraw(Canvas canvas) {
        synchronized (LOCK){
            if(bitmapShaders!=null && bitmapShaders.length != 0){
                // In right-to-left layout the row starts at the left edge and steps right;
                // otherwise it starts at the right edge and steps left.
                if(isLayoutRightToLeft) {
                    RectF r = new RectF(0, 0, expectedImageHeightPixels, expectedImageHeightPixels);
                    canvas.save();
                    for (int i = 0; i < Math.min(bitmapShaders.length, maxNumCircles); i++) {
                        paint.setShader(bitmapShaders[i]);
                        paint.setFilterBitmap(true);
                        canvas.drawRoundRect(r, expectedImageHeightPixels, expectedImageHeightPixels, paint);
                        canvas.translate((expectedImageHeightPixels + circlePadding), 0);
                    }
                    canvas.restore();
                }else{
                    RectF r = new RectF(0, 0, expectedImageHeightPixels, expectedImageHeightPixels);
                    canvas.save();
                    // With a 200 px width and 30 px circles, the first circle sits at x 170, the
                    // next at 130, then 90.
                    canvas.translate(getWidth() - expectedImageHeightPixels, 0);
                    for (int i = 0; i < Math.min(bitmapShaders.length, maxNumCircles); i++) {
                        paint.setShader(bitmapShaders[i]);
                        paint.setFilterBitmap(true);
                        canvas.drawRoundRect(r, expectedImageHeightPixels, expectedImageHeightPixels, paint);
                        canvas.translate(-(expectedImageHeightPixels + circlePadding), 0);
                    }
                    canvas.restore();
                }
            }else{
                super.onDraw(canvas);
            }
        }
    }

    /**
     * Fills bitmapShaders and currentDrawables from the current wrappers, through one of two
     * paths. The fast path runs in place when every source has a drawable ready. Otherwise the
     * work is redone on a background thread with getImageForKind, which registers this view as the
     * owner.
     */
    private void getAndSetImages(){
        mainHandler.removeCallbacksAndMessages(null);
        // Taking a new generation makes any earlier background load or pending retry return
        // without touching state.
        final int thisLoadGeneration = loadGeneration.incrementAndGet();
        final List<ImageSourceBase> locallyRetrievedImageWrappers = new ArrayList<>(imageWrappers);
        // With no wrappers or no callback id nothing is rebuilt and the previous shaders stay on
        // screen.
        if(!locallyRetrievedImageWrappers.isEmpty() && callbackIdentifier!=null){
            final int newDrawableCount = locallyRetrievedImageWrappers.size();
            final RecyclingBitmapDrawable[] newDrawables = new RecyclingBitmapDrawable[newDrawableCount];

            // Are there any which are not immediately available?
            boolean haveAllDrawables = true;
            for(int i=0; i<locallyRetrievedImageWrappers.size(); i++){
                ImageSourceBase sourceBase = locallyRetrievedImageWrappers.get(i);
                // The first missing drawable stops the check, and the partly filled array is
                // discarded.
                RecyclingBitmapDrawable recyclingBitmapDrawable = sourceBase.loadImageForIndex(3);
                if(recyclingBitmapDrawable==null){
                    haveAllDrawables = false;
                    break;
                }else{
                    newDrawables[i] = recyclingBitmapDrawable;
                }
            }


            if(!haveAllDrawables){

                ThreadUtils.runOffMainThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (LOCK) {
                            // A newer load, clear or detach has happened since this one started,
                            // so its results would be stale.
                            if (thisLoadGeneration != loadGeneration.get()) {
                                return;
                            }
                            // Releases the counts held for the previous images before the lists
                            // are replaced.
                            markCurrentRecyclingDrawablesAsNotDisplayed();
                            currentDrawables.clear();
                            bitmapShaders = new BitmapShader[locallyRetrievedImageWrappers.size()];
                            boolean usingDefaults = false;
                            int i = 0;
                            for (ImageSourceBase sourceBase : locallyRetrievedImageWrappers) {
                                RecyclingBitmapDrawable recyclingBitmapDrawable = sourceBase.getImageForKind(TinyImageCirclesView.this, 3);
                                if (recyclingBitmapDrawable != null) {
                                    currentDrawables.add(recyclingBitmapDrawable);
                                    recyclingBitmapDrawable.updateCacheCount(true);
                                    bitmapShaders[i] = safeCreateShader(recyclingBitmapDrawable);
                                } else {
                                    // The placeholder's cache count is raised per slot, so
                                    // releasing the list later lowers it the same number of times.
                                    currentDrawables.add(placeHolderDrawable);
                                    usingDefaults = true;
                                    placeHolderDrawable.updateCacheCount(true);
                                    bitmapShaders[i] = safeCreateShader(placeHolderDrawable);
                                }
                                i++;
                            }

                            if(usingDefaults){
                                // Trigger a reload in 1 second
                                final String thisCallbackIdentifier = callbackIdentifier;
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(thisLoadGeneration == loadGeneration.get() && thisCallbackIdentifier != null && thisCallbackIdentifier.equals(getCallbackIdentifier())){
                                            // Reload 1 second later to update potential missed default drawables
                                            getAndSetImages();
                                        }
                                    }
                                }, HANDLER_DELAY_TIME);
                            }
                        }
                        // Runs only after a rebuild, because a stale generation returns from run
                        // before reaching this; invalidate is posted since this thread is not the
                        // main one.
                        ThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                invalidate();
                            }
                        });
                    }
                });


            }else{

                // Every drawable was already available, so the lists are rebuilt synchronously and
                // the view redrawn at once.
                synchronized (LOCK) {
                    markCurrentRecyclingDrawablesAsNotDisplayed();
                    currentDrawables.clear();
                    bitmapShaders = new BitmapShader[locallyRetrievedImageWrappers.size()];
                    for (int i=0; i<newDrawableCount; i++) {
                        currentDrawables.add(newDrawables[i]);
                        newDrawables[i].updateCacheCount(true);
                        bitmapShaders[i] = safeCreateShader(newDrawables[i]);
                    }
                }


                invalidate();

            }
        }
    }

    /**
     * Callers hold LOCK. Lowers the cache count of each current drawable, up to the number of
     * shader slots. When updateCacheCount(false) returns true, that slot's shader is replaced by
     * one over the placeholder, rebuilding the placeholder first if it is gone.
     */
    private void markCurrentRecyclingDrawablesAsNotDisplayed(){
        // The flag is consumed once, so only the first release after a detach is skipped.
        if(currentDrawablesReleased){
            // Detaching already released these counts.
            currentDrawablesReleased = false;
            return;
        }
        List<RecyclingBitmapDrawable> currentList = new ArrayList<>(currentDrawables);
        int numDrawables = currentList.size();
        // Make sure we don't crash later by removing our reference to owned shaders
        // When we should actually be recycling
        if(bitmapShaders!=null){
            numDrawables = Math.min(numDrawables, bitmapShaders.length);
        }
        for(int i=0; i<numDrawables; i++){
            RecyclingBitmapDrawable recyclingBitmapDrawable = currentList.get(i);
            if(recyclingBitmapDrawable.updateCacheCount(false) && bitmapShaders!=null){
                if(placeHolderDrawable==null || !placeHolderDrawable.isAlive()){
                    // Re-create it, if its not alive!
                    placeHolderDrawable = null;
                    initialisePlaceHolderDrawable();
                }
                if(placeHolderDrawable!=null && placeHolderDrawable.isAlive()){
                    bitmapShaders[i] = safeCreateShader(placeHolderDrawable);
                }
            }
        }
    }

    /**
     * Returns null when the drawable is null or dead, or its bitmap is missing or recycled; CLAMP
     * is used on both axes.
     */
    private static BitmapShader safeCreateShader(RecyclingBitmapDrawable recyclingBitmapDrawable){
        if(recyclingBitmapDrawable!=null && recyclingBitmapDrawable.isAlive()){
            Bitmap bitmap = recyclingBitmapDrawable.getBitmap();
            if(bitmap!=null && !bitmap.isRecycled()){
                return new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            }else{
                return null;
            }
        }else{
            return null;
        }
    }

    /**
     * imageType is not used; the old wrappers are replaced, not merged.
     */
    @Override
    public void setImageWrappers(List<ImageSourceBase> imageWrappers, String callbackIdentifier, int imageType) {

        this.imageWrappers.clear();
        this.imageWrappers.addAll(imageWrappers);
        this.callbackIdentifier = callbackIdentifier;
        getAndSetImages();
    }

    @Override
    public void setImageWrapper(ImageSourceBase imageSourceBase, String callbackIdentifier, int imageType) {

        // NOT IMPLEMENTED

    }

    public void setOnImageLoadedListener(Identifiable.ImageLoadListener imageLoadListener){

        // NOT IMPLEMENTED

    }

    @Override
    public String getUniqueStringId() {
        return uniqueId;
    }

    /**
     * Nulling the shaders makes onDraw fall back to super.onDraw. The generation bump and cleared
     * handler stop any load or retry in flight.
     */
    public void clearImages(){
        synchronized (LOCK){
            bitmapShaders = null;
            imageWrappers.clear();
            callbackIdentifier = null;
            loadGeneration.incrementAndGet();
            mainHandler.removeCallbacksAndMessages(null);
            markCurrentRecyclingDrawablesAsNotDisplayed();
            currentDrawables.clear();
        }
        invalidate();
    }

    public String getCallbackIdentifier(){
        return callbackIdentifier;
    }

    /**
     * Only acts when the context is an Activity. The id is compared on the UI thread, so a view
     * reassigned to other images in the meantime ignores the event.
     */
    @Override
    public void onImageReady(final String callbackIdentifier) {
        Context context = getContext();
        if(context instanceof Activity){
            Activity activity = (Activity) context;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(callbackIdentifier.equals(getCallbackIdentifier())){
                        getAndSetImages();
                    }
                }
            });
        }
    }

}
