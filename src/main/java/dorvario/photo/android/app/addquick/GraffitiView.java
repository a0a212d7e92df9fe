/*
 * Shows a photo as two stacked layers, the loaded source bitmap drawn through a color-matrix
 * filter and a same-size toned copy whose opacity is set on its own, and lets the user pan,
 * pinch-zoom, rotate, flip and place a radial highlight by touch. The constructor reads bounding
 * sizes from preferences, initPaints builds the paints, matrices and first color filter, then
 * setImage loads and resizes the bitmap and layoutImage fits it and calls updateMatrices; each
 * step reads what the one before built. Most color setters store a field and call
 * applyColorMatrix, while geometry changes adjust scale, offsets, rotation or flip signs and call
 * updateMatrices, and both then invalidate so onDraw repaints through imageMatrix. Geometry is
 * kept in maskBitmap units, half the source size, while getSaveImg renders at source resolution.
 * The host Context is cast to AEdit, so it must be one.
 */
package dorvario.photo.android.app.addquick;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import dorvario.photo.android.app.addquick.activity.AEdit;

import common.AppUtils;
import common.ImageLoader;
import common.StringRes;
import util.PreferenceUtils;

public class GraffitiView extends View implements View.OnTouchListener {
    /**
     * Pinch and drag baselines captured when a gesture starts: the scale, the finger distance, and
     * the offset minus the touch point, so later moves are computed relative to them.
     */
    private float startScale;
    private float startDistance;
    private float startOffsetX;
    private float startOffsetY;
    /**
     * Current touch point for one finger, or the midpoint of both fingers while pinching.
     */
    private float touchCenterX;
    private float touchCenterY;
    private float savedRotation;
    /**
     * Live transform in view pixels: translation, zoom relative to maskBitmap size, and rotation
     * in degrees about the scaled image centre.
     */
    private float offsetX = 0f;
    private float offsetY = 0f;
    private float scale = 1.0f;
    private float rotation = 0.0f;
    /**
     * Transform from the last fit in layoutImage or rotateImage; resetView returns to it and
     * getSaveImg derives the output resolution from fitScale.
     */
    private float fitOffsetX = 0f;
    private float fitOffsetY = 0f;
    private float fitScale = 1.0f;
    /**
     * Last settled rotation in right-angle steps; flip offsets, setFlip and rotateImage key on
     * this rather than on the live rotation.
     */
    private float angle = 0.0f;
    /**
     * Cleared whenever two fingers are down, so a finger left on the screen after a pinch does not
     * make the image jump; only a fresh ACTION_DOWN sets it again.
     */
    private boolean moved = true;
    /**
     * Target of drawHighlight, sized like maskBitmap and wiped when the finger lifts in blur mode.
     */
    private Canvas overlayCanvas;
    private Bitmap overlayBitmap;
    private Bitmap sourceBitmap;
    /**
     * Tone layer at full source size, filled by nativeToneCurve from sourceBitmap and drawn over
     * the source with tonePaint.
     */
    private Bitmap toneBitmap;
    private Bitmap drawingCache;
    private Bitmap snapshotBitmap;
    /**
     * Half the source size; its width and height become imageWidth and imageHeight, the units
     * every transform here uses.
     */
    private Bitmap maskBitmap;
    private ColorMatrixColorFilter colorFilter;
    private ColorMatrix colorMatrix;
    // luminance weights
    private float lumaRed = 0.212671f;
    private float lumaGreen = 0.715160f;
    private float lumaBlue = 0.072169f;
    private float brightness = 0.0f;
    private int filterMode = 1; // 0 saves the source only, otherwise the toned layer too
    /**
     * Written into entry 18 of the tone layer's color matrix, which in Android's 4x5 layout scales
     * alpha by alpha, so 0 hides the tone layer and 1 shows it fully.
     */
    private float alpha = 0.0f;
    private float contrast = 1.0f;
    private float saturation = 1.0f;
    private float warmthRed = 0.0f;

    private float warmthGreen = 0.0f;
    private float warmthBlue = 0.0f;
    private float hue = 0.0f;
    float[] lastPoint;

    private boolean needsRefresh = false;
    private boolean selectedImgFlag = true;
    private Context context;
    private Paint tonePaint;
    private Paint imagePaint;
    private boolean saveTime = false;
    private boolean outOfMemory = false;
    /**
     * Together with maxHeight, the box read from preferences (default 300) that the image is
     * fitted into.
     */
    private float maxWidth;
    private float imageHeight;
    private Matrix imageMatrix;
    /**
     * Highlight centre in scaled-image coordinates; starts at the image centre and is shifted by
     * each finished drag or pinch in blur mode.
     */
    private float pivotX;
    private float pivotY;
    private CoordMapper coordMapper;
    /**
     * Highlight radius in mask pixels; baseRadius keeps the value from the start of a pinch so
     * that pinching grows or shrinks from it.
     */
    float radius;
    float baseRadius;
    private float viewHeight;
    private float maxHeight;
    private float prefSize;
    private float imageWidth;
    private boolean touchMoveMode = false;
    private boolean blurMode = false;
    private boolean compareMode = true;
    float downX;
    float downY;
    private float touchStartX;
    private float touchStartY;
    private boolean menuGone = true;
    private float viewWidth;
    private Matrix viewMatrix;
    private boolean flippedH = false;
    private boolean flippedV = false;
    /**
     * Either 1 or -1, multiplied into the matrix scale to mirror the image along that axis;
     * toggled by the flip methods.
     */
    private int scaleSignX = 1;
    private int scaleSignY = 1;

    /**
     * True for any multiple of 90, including 0 and negatives, because the float remainder is then
     * zero.
     */
    private boolean isAxisAligned() {
        return rotation % 90 == 0;
    }

    // saturation, brightness and warmth, then contrast, then hue
    private ColorMatrix buildColorMatrix(int filterMode, float brightness, float contrast, float warmthRed, float warmthGreen, float warmthBlue, float saturation, float hue) {
        ColorMatrix result;
        ColorMatrix saturationMatrix;
        result = new ColorMatrix();
        saturationMatrix = new ColorMatrix();
        ColorMatrix hueMatrix = new ColorMatrix();


        // The offset keeps mid-grey fixed while contrast stretches around it. For example,
        // contrast 1.5 gives contrastOffset = -63.75, and 127.5 * 1.5 - 63.75 = 127.5.
        float contrastOffset = (-0.5f * contrast + 0.5f) * 255.f;


        // Standard luminance-preserving saturation: at 1 the luma terms vanish and the matrix is
        // identity, at 0 every channel becomes the weighted grey. At 0.5 the red row is 0.606,
        // 0.358, 0.036; each row sums to 1, so greys stay grey.
        float lumaScale = 1 - saturation;
        float R = lumaRed * lumaScale;
        float G = lumaGreen * lumaScale;
        float B = lumaBlue * lumaScale;
        // Brightness and the warmth shifts go in the translation column, adding a fixed amount in
        // 0 to 255 units to every pixel of that channel.
        saturationMatrix.set(new float[]{
                R + saturation, G, B, 0, brightness + warmthRed,
                R, G + saturation, B, 0, brightness + warmthGreen,
                R, G, B + saturation, 0, brightness + warmthBlue,
                0, 0, 0, 1, 0
        });


        // Three cosines 120 degrees apart, clamped at zero, give the mixing weights. Hue 0 gives
        // 1, 0, 0, an identity matrix; hue 60 gives 0.5, 0.5, 0, so each output channel averages
        // two input channels.
        float red = (float)Math.max(0,Math.cos(hue / 360 * 2f*Math.PI));
        float green = (float)Math.max(0,Math.cos((hue-120) / 360 * 2f*Math.PI));
        float blue = (float)Math.max(0,Math.cos((hue-240) / 360 * 2f*Math.PI));

        // Three cosines spaced 120 degrees apart sum to zero, so the largest is at least 0.5 and
        // this sum is positive for any hue.
        float sum=red+green+blue;

        float[] hueMatrixArr = new float[] {
                1, 0, 0, 0, 0,
                0, 1, 0, 0, 0,
                0, 0, 1, 0, 0,
                0, 0, 0, 1, 0
        };

        // The weights form a circulant: the rows become r,g,b then b,r,g then g,b,r, so each row
        // sums to 1 and grey input stays grey.
        hueMatrixArr[12]=red/sum;
        hueMatrixArr[6]=red/sum;
        hueMatrixArr[0]=red/sum;

        hueMatrixArr[10]=green/sum;
        hueMatrixArr[7]=green/sum;
        hueMatrixArr[1]=green/sum;


        hueMatrixArr[11]=blue/sum;
        hueMatrixArr[5]=blue/sum;
        hueMatrixArr[2]=blue/sum;

        hueMatrix.set(hueMatrixArr);
        ColorMatrix contrastMatrix=new ColorMatrix();
        contrastMatrix.set(new float[]{
                contrast, 0, 0, 0, contrastOffset,
                0, contrast, 0, 0, contrastOffset,
                0, 0, contrast, 0, contrastOffset,
                0, 0, 0, 1, 0
        });

        // Each postConcat applies its matrix after those already in result, so contrast scales the
        // brightness shift too: brightness 20 with contrast 1.5 lands as +30.
        result.reset();
        result.postConcat(saturationMatrix);
        result.postConcat(contrastMatrix);
        result.postConcat(hueMatrix);


        return result;
    }

    /**
     * Paints and matrices must exist before the resets; resetWarmth must come before resetTint
     * because its applyColorMatrix call is what creates colorMatrix, which resetTint reads.
     */
    private void initPaints() {
        viewMatrix = new Matrix();
        imageMatrix = new Matrix();
        imagePaint = new Paint();
        imagePaint.setDither(true);
        imagePaint.setFilterBitmap(true);
        imagePaint.setAntiAlias(true);
        tonePaint = new Paint();
        tonePaint.setDither(true);
        tonePaint.setFilterBitmap(true);
        tonePaint.setAntiAlias(true);
        resetWarmth();
        resetTint();
        resetBrightness();
        resetContrast();
        setFilterMode(filterMode);
    }

    /**
     * Frees a bitmap's pixels unless it is null or already recycled, so the caller must not draw
     * it afterwards; the gc call is only a request and is made even when nothing was freed.
     */
    private void recycleBitmap(Bitmap image) {
        if (image != null && !image.isRecycled()) {
            image.recycle();
        }
        System.gc();
    }

    /**
     * Fallback for getSaveImg: captures what the view shows, at view resolution rather than source
     * resolution, or returns null when no drawing cache can be built.
     */
    private Bitmap getViewSnapshot() {
        invalidate();
        recycleBitmap(drawingCache);

        setDrawingCacheEnabled(true);
        if ((drawingCache = getDrawingCache()) == null) {
            return null;
        }

        // A copy is taken because the cache belongs to the view and is released when caching is
        // switched off just below.
        snapshotBitmap = Bitmap.createBitmap(drawingCache);
        setDrawingCacheEnabled(false);
        return snapshotBitmap;
    }

    /**
     * Replaces maskBitmap with a new bitmap of the same size filled by a radial gradient centred
     * at the given mask coordinates.
     */
    private void drawVignette(float centerX, float centerY, float radius) {
        Paint paint = new Paint();
        // With null positions the five stops are evenly spaced, so alpha is zero over the inner
        // half of the radius and rises over the outer half; CLAMP carries the last stop beyond the
        // radius, and SRC writes the gradient pixels as they are instead of blending.
        paint.setShader(new RadialGradient(centerX, centerY, radius, new int[]{0x00ffffff, 0x00ffffff, 0x00ffffff, 0x40ffffff, 0x80ffffff}, null, Shader.TileMode.CLAMP));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        Bitmap tempBitmap = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(tempBitmap);
        tempCanvas.drawRect(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight(), paint);
        maskBitmap = tempBitmap.copy(Bitmap.Config.ARGB_8888, true);
    }


    /**
     * Rebuilds both matrices from scale, rotation, offsets and flip signs; call it after any of
     * these change, since onDraw only reads imageMatrix.
     */
    private void updateMatrices() {


        float flipOffsetX = 0.f;
        float flipOffsetY = 0.f;

        // A negative scale mirrors the image about the origin into negative coordinates, so it is
        // shifted back by its scaled extent along the axis that side faces after rotation. At
        // angle 0, a 400-wide mask at scale 0.5 gets flipOffsetX 200. Angles other than the four
        // right angles get no shift.
        if (scaleSignX == -1) {
            if (angle == 0.f) {
                flipOffsetX = imageWidth * scale;
            }else if (angle == 90.f){
                flipOffsetX = 0.f;
                flipOffsetY = imageWidth * scale;
            } else if (angle == 180.f) {
                flipOffsetX = -imageWidth * scale;
                flipOffsetY = 0.f;
            } else if (angle == 270.f) {
                flipOffsetX = 0.f;
                flipOffsetY = -imageWidth * scale;
            }
        }

        if (scaleSignY == -1) {
            if (angle == 0.f) {
                flipOffsetY = imageHeight * scale;
            }else if (angle == 90.f){
                flipOffsetX = -imageHeight * scale;
            } else if (angle == 180.f) {
                flipOffsetY = -imageHeight * scale;
            } else if (angle == 270.f) {
                flipOffsetX = imageHeight * scale;
            }
        }
        // preScale runs before preRotate in the composed matrix, so points are scaled first, then
        // rotated about the centre of the scaled image, then translated by the offsets.
        if (viewMatrix != null) {
            viewMatrix.reset();
            viewMatrix.preRotate(rotation, imageWidth * scale / 2, imageHeight * scale / 2);
            viewMatrix.preScale(scaleSignX * scale, scaleSignY * scale);

            viewMatrix.postTranslate(offsetX + flipOffsetX, offsetY + flipOffsetY);
        }
        if (imageMatrix != null) {
            // the mask is half the source size, so the source is drawn at half the scale
            float scaledImgScale = scale / 2;
            imageMatrix.reset();
            // Since the source is twice the mask size, 2 * imageWidth * scale / 4 equals
            // imageWidth * scale / 2, the same pivot as viewMatrix. For a 400-wide mask at scale
            // 0.5, the 800-wide source drawn at 0.25 also covers 200 pixels.
            imageMatrix.preRotate(rotation, 2 * imageWidth * scaledImgScale / 2, 2 * imageHeight * scaledImgScale / 2);
            imageMatrix.preScale(scaleSignX * scaledImgScale, scaleSignY * scaledImgScale);

            imageMatrix.postTranslate(offsetX + flipOffsetX, offsetY + flipOffsetY);
        }
    }

    /**
     * Fits the mask-sized image into the max box with no rotation, resets the highlight and the
     * coordinate mapper, and recreates the overlay; it needs maskBitmap from setImage.
     */
    private void layoutImage() {
        imageWidth = maskBitmap.getWidth();
        imageHeight = maskBitmap.getHeight();

        pivotX = scale * (imageWidth / 2);
        pivotY = scale * (imageHeight / 2);

        // One fifth of the longer mask side: a 1000 by 750 mask gives a radius of 200.
        radius = Math.max(maskBitmap.getWidth(), maskBitmap.getHeight()) / 5.0f >= 0
                ? Math.max(maskBitmap.getWidth(), maskBitmap.getHeight()) / 5.0f
                : 10;
        baseRadius = radius;

        coordMapper = new CoordMapper(imageWidth, imageHeight);

        rotation = 0.0f;
        // The smaller ratio keeps both sides inside the box: mask 1000 by 750 in a 300 by 300 box
        // gives min(0.3, 0.4) = 0.3 and a 300 by 225 view, with both offsets 0.
        scale = Math.min(maxWidth / imageWidth, maxHeight / imageHeight);
        viewWidth = imageWidth * scale;
        viewHeight = imageHeight * scale;
        offsetX = (viewWidth - (imageWidth * scale)) / 2;
        offsetY = (viewHeight - (imageHeight * scale)) / 2;
        angle = rotation;
        // Stored before the fit-mode check so that resetView returns to the centred fit.
        fitScale = scale;
        fitOffsetX = offsetX;
        fitOffsetY = offsetY;
        if (!AppUtils.isFitMode(context)) {
            offsetX = (viewWidth - (maxWidth * (imageWidth * scale))) / 2;
            offsetY = (viewHeight - (maxHeight * (imageHeight * scale))) / 2;
        }
        updateMatrices();
        // The overlay is recreated to match the new mask size, which drawHighlight relies on.
        recycleBitmap(overlayBitmap);
        try {
            overlayBitmap = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (final java.lang.OutOfMemoryError e) {
            outOfMemory = true;
        }
        overlayCanvas = null;
        overlayCanvas = new Canvas(overlayBitmap);
        overlayCanvas.drawColor(Color.argb(0, 0, 0, 0));
        invalidate();
    }

    private void setImage(Uri uri) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        // shrink the target resolution until it fits in 40% of the memory class
        int imageBudgetBytes = activityManager.getMemoryClass() * 1024
                * 1024 / 100 * 40;
        float resEstimate = 3000;

        // Each pass shrinks the target side by 10% until side squared times 32 fits the budget.
        // With a memory class of 256 the budget is 107374160 bytes, and 3000 shrinks through 2700,
        // 2430, 2187 and 1968 to about 1771.
        while (true) {
            float bytesAllocatedForRes = resEstimate * resEstimate * 4 * 8;
            if (bytesAllocatedForRes <= imageBudgetBytes) {
                break;
            }
            resEstimate = resEstimate * .9f;
        }
        recycleBitmap(sourceBitmap);
        System.gc();
        savedRotation = rotation;
        if (lastPoint != null) {
            lastPoint = null;
        }
        lastPoint = new float[]{0, 0};
        // The host activity decides the source: its fromCrop field selects the cropped image
        // instead of the uri.
        if (((AEdit) context).fromCrop) {
            sourceBitmap = ImageLoader.loadCroppedImage(((AEdit) context),
                    resEstimate);
        } else {
            sourceBitmap = ImageLoader.loadImage(((AEdit) context), uri,
                    resEstimate);
        }


        // On load failure the activity is told and the view keeps no bitmaps, which onDraw checks
        // for before drawing.
        if (sourceBitmap == null) {
            ((AEdit) context).leaveIfNotLoading();
            return;
        } else {
            int w = sourceBitmap.getWidth();
            int h = sourceBitmap.getHeight();
            // Small images are scaled up so the shorter side reaches minres, the smaller of 740
            // and the memory limit. A 600 by 400 image gives sw 1.23 and sh 1.85, so sf is 1.85
            // and the result is 1110 by 740.
            float minres = resEstimate > 740 ? 740 : resEstimate;
            if (Math.max(w, h) < minres) {
                float sw = minres / Math.max(w, h);
                float sh = minres / Math.min(w, h);
                final float sf = Math.max(sw, sh);
                sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap,
                        (int) (w * sf), (int) (h * sf), true);
            }
            // Both layers and the saved output are ARGB_8888, so any other config is converted to
            // a mutable copy.
            if (sourceBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                sourceBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888,
                        true);
            }
        }

        // Mask dimensions are half the source's, truncated to whole pixels when cast to int below.
        imageWidth = sourceBitmap.getWidth() / 2.0f;
        imageHeight = sourceBitmap.getHeight() / 2.0f;

        try {
            maskBitmap = Bitmap.createBitmap((int) imageWidth,
                    (int) imageHeight, Bitmap.Config.ARGB_8888);
        } catch (java.lang.OutOfMemoryError e) {
        }

        try {
            // The tone layer matches the source size so both layers can be drawn with the same
            // imageMatrix.
            toneBitmap = Bitmap.createBitmap(
                    sourceBitmap.getWidth(),
                    sourceBitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            nativeToneCurve(toneBitmap, sourceBitmap, 1, 0);
        } catch (java.lang.OutOfMemoryError e) {
        }
        layoutImage();
    }

    /**
     * Fills the whole overlay with a radial gradient at the given mask coordinates; SRC replaces
     * the overlay pixels instead of blending with earlier highlights.
     */
    private void drawHighlight(float centerX, float centerY, float radius) {
        Paint paint = new Paint();
        paint.reset();
        paint.setShader(new RadialGradient(centerX, centerY, radius, new int[]{0x00eeeeee, 0x00eeeeee, 0x00eeeeee, 0x40eeeeee, 0x99eeeeee}, null, Shader.TileMode.CLAMP));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        overlayCanvas.drawRect(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight(), paint);
    }

    /**
     * Recycles every bitmap and drops the references; afterwards onDraw draws nothing because
     * maskBitmap and sourceBitmap are null.
     */
    public void release() {
        context = null;
        overlayCanvas = null;
        recycleBitmap(overlayBitmap);
        overlayBitmap = null;
        recycleBitmap(maskBitmap);
        maskBitmap = null;
        recycleBitmap(snapshotBitmap);
        snapshotBitmap = null;
        recycleBitmap(sourceBitmap);
        sourceBitmap = null;
        recycleBitmap(toneBitmap);
        toneBitmap = null;
        recycleBitmap(drawingCache);
        drawingCache = null;
        colorFilter = null;
        colorMatrix = null;
        overlayCanvas = null;
    }

    /**
     * Turns the image 90 degrees clockwise from angle, wrapping 360 to 0, refits it into the max
     * box with the new orientation and tells the activity the new view size.
     */
    public void rotateImage() {
        imageWidth = maskBitmap.getWidth();
        imageHeight = maskBitmap.getHeight();
        if (imageWidth == imageHeight) {
            snapRotation();
            updateMatrices();
        }
        coordMapper = new CoordMapper(imageWidth, imageHeight);
        // Taken when angle is 0 or rotation is 180, turning the image sideways, so the fit swaps
        // the bounds. Mask 1000 by 750 in a 300 by 300 box: scale 0.3, view 225 by 300, offsets
        // -37.5 and 37.5, which move the rotated 225 by 300 image back to the view origin.
        if (angle == 0.0f || rotation == 180.0f) {
            rotation = angle + 90.0f;
            if (rotation == 360.0f) {
                rotation = 0.f;
            }
            scale = Math.min(maxHeight / imageWidth, maxWidth / imageHeight);
            viewHeight = imageWidth * scale;
            viewWidth = imageHeight * scale;
            offsetX = (viewWidth - (imageWidth * scale)) / 2;
            offsetY = (viewHeight - (imageHeight * scale)) / 2;
            ((AEdit) context).setEditViewSize(
                    (int) viewWidth, (int) viewHeight);
        } else {
            // Here the turn brings the image back upright or upside down, so the fit uses the
            // unswapped bounds as layoutImage does.
            rotation = angle + 90.0f;
            if (rotation == 360.0f) {
                rotation = 0.f;
            }
            scale = Math.min(maxWidth / imageWidth, maxHeight / imageHeight);
            viewWidth = imageWidth * scale;
            viewHeight = imageHeight * scale;
            offsetX = (viewWidth - (imageWidth * scale)) / 2;
            offsetY = (viewHeight - (imageHeight * scale)) / 2;
            ((AEdit) context).setEditViewSize(
                    (int) viewWidth, (int) viewHeight);
        }
        ((AEdit) context).setEditViewSize((int) viewWidth, (int) viewHeight);
        // Settles angle and the fit values on the new orientation, for the flip methods and
        // resetView.
        angle = rotation;
        fitScale = scale;
        fitOffsetX = offsetX;
        fitOffsetY = offsetY;
        updateMatrices();
    }

    /**
     * Hides the tone layer by zeroing its alpha multiplier; only tonePaint gets the changed
     * matrix, so imagePaint keeps its filter.
     */
    public void resetTint() {
        float[] arr = colorMatrix.getArray();
        alpha = 0.0f;
        arr[18] = alpha;
        colorMatrix.set(arr);
        colorFilter = new ColorMatrixColorFilter(colorMatrix);
        tonePaint.setColorFilter(colorFilter);
        invalidate();
    }

    public boolean getFlagSelectedImg() {
        return selectedImgFlag;
    }

    /**
     * Renders the edit at source resolution instead of view resolution. When a bitmap cannot be
     * allocated, it falls back to a view snapshot, which may be null.
     */
    public Bitmap getSaveImg() {
        Bitmap saveBitmap;
        try {
            float scaledImgScale = fitScale / 2;
            // Dividing by half the fit scale undoes the fit: a 300 by 225 view with fitScale 0.3
            // gives 0.15 and a 2000 by 1500 output, the size of a source behind a 1000 by 750
            // mask.
            saveBitmap = Bitmap.createBitmap(Math.round(viewWidth / scaledImgScale), Math.round(viewHeight / scaledImgScale), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(saveBitmap);
            float translateX = 0;
            float translateY = 0;

            // Ratio of the live scale to the output scale; at the fit it is 2, so the pivot lands
            // at half the source width and height.
            float pivotScale = scale / scaledImgScale;
            if (scaleSignX == -1) {
                if (angle == 0.f) {
                    translateX = imageWidth;
                } else if (angle == 90.f) {
                    translateX = 0.f;
                    translateY = imageWidth;
                } else if (angle == 180.f) {
                    translateX = -imageWidth;
                    translateY = 0.f;
                } else if (angle == 270.f) {
                    translateX = 0.f;
                    translateY = -imageWidth;
                }
            }
            if (scaleSignY == -1) {
                if (angle == 0.f) {
                    translateY = imageHeight;
                } else if (angle == 90.f) {
                    translateX = -imageHeight;
                } else if (angle == 180.f) {
                    translateY = -imageHeight;
                } else if (angle == 270.f) {
                    translateX = imageHeight;
                }
            }
            // Flip shifts are computed in mask units as in updateMatrices and doubled to source
            // units.
            translateX *= 2;
            translateY *= 2;

            Matrix saveMatrix = new Matrix();
            saveMatrix.preRotate(rotation, imageWidth * pivotScale / 2, imageHeight * pivotScale / 2);
            // At the fit this is 0.3 / 2 / 0.15 = 1, so the source is drawn pixel for pixel; extra
            // zoom enlarges it past the output edges.
            saveMatrix.preScale(scaleSignX * scale / 2 / scaledImgScale, scaleSignY * scale / 2 / scaledImgScale);

            // View-pixel offsets are divided by the output scale to become output pixels.
            saveMatrix.postTranslate(offsetX / scaledImgScale + translateX, offsetY / scaledImgScale + translateY);
            if (maskBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                maskBitmap = maskBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            // Mode 0 exports the source without any color filter or tone layer; other modes draw
            // both layers with the on-screen paints.
            if (filterMode == 0) {
                Paint filteredPaint = new Paint();
                filteredPaint.setFilterBitmap(true);
                filteredPaint.setAntiAlias(true);
                canvas.drawBitmap(sourceBitmap, saveMatrix, filteredPaint);
            } else {
                saveBitmap = Bitmap.createBitmap(Math.round(viewWidth / scaledImgScale), Math.round(viewHeight / scaledImgScale), Bitmap.Config.ARGB_8888);
                Canvas altered = new Canvas(saveBitmap);

                altered.drawBitmap(sourceBitmap, saveMatrix, imagePaint);
                altered.drawBitmap(toneBitmap, saveMatrix, tonePaint);
            }
        } catch (OutOfMemoryError ex) {
            saveBitmap = getViewSnapshot();
        }
        return saveBitmap;
    }

    public float getViewH() {
        return viewHeight;
    }

    public float getViewW() {
        return viewWidth;
    }

    public void resetBrightness() {
        brightness = 0.0f;
        applyColorMatrix(filterMode, brightness, contrast, warmthRed, warmthGreen, warmthBlue, saturation, hue);
        invalidate();
    }

    /**
     * Returns 0, because 255 * (contrast - 1) is zero once contrast is 1.
     */
    public int resetContrast() {
        contrast = 1.0f;
        applyColorMatrix(filterMode, brightness, contrast, warmthRed, warmthGreen, warmthBlue, saturation, hue);
        invalidate();
        return (int) (255 * (contrast - 1.0f));
    }

    public void resetWarmth() {
        warmthRed = 0;
        warmthGreen = 0;
        warmthBlue = 0;

        applyColorMatrix(filterMode, brightness, contrast, warmthRed, warmthGreen, warmthBlue, saturation, hue);

    }

    /**
     * Rebuilds the color matrix from the given values and gives it to both paints; the tone
     * paint's copy additionally carries the current tone alpha.
     */
    public void applyColorMatrix(int filterMode, float brightness, float contrast, float warmthRed, float warmthGreen, float warmthBlue, float saturation, float hue) {
        if (colorMatrix != null) {
            colorMatrix.reset();
        }
        colorMatrix = buildColorMatrix(filterMode, brightness, contrast, warmthRed, warmthGreen, warmthBlue, saturation, hue);
        colorFilter = new ColorMatrixColorFilter(colorMatrix);
        imagePaint.setColorFilter(colorFilter);
        // The full filter goes to imagePaint before entry 18 is overwritten, so the source layer
        // keeps its own alpha and only the tone layer gets alpha.
        float[] arr = colorMatrix.getArray();
        arr[18] = alpha;
        colorMatrix.set(arr);
        colorFilter = new ColorMatrixColorFilter(colorMatrix);
        tonePaint.setColorFilter(colorFilter);
    }

    /**
     * Returns contrast expressed on a 0 to 255 offset scale, e.g. 127 for contrast 1.5.
     */
    public int setFilterMode(int mode) {
        filterMode = mode;
        applyColorMatrix(filterMode, brightness, contrast, warmthRed, warmthGreen, warmthBlue, saturation, hue);

        invalidate();

        return (int) (255 * (contrast - 1.0f));
    }

    /**
     * Toggles vertical mirroring; updateMatrices adds the matching shift for the current angle.
     */
    public void flipVertical() {
        flippedV = !flippedV;
        if (flippedV) {
            scaleSignY = -1;
        } else {
            scaleSignY = 1;
        }
        updateMatrices();
        invalidate();
    }

    public void flipHorizontal() {
        flippedH = !flippedH;
        if (flippedH) {
            scaleSignX = -1;
        } else {
            scaleSignX = 1;
        }
        updateMatrices();
        invalidate();
    }

    static {
        // Loads the native library that provides nativeToneCurve; a static initializer runs when
        // the class loads, before any call.
        System.loadLibrary("DorvaRio");
    }

    public native void nativeToneCurve(Bitmap outputBmp,
                                       Bitmap bitmap, int colorMode, int useGrain);

    /**
     * Reads the box size, builds paints, loads the image and starts the highlight at the image
     * centre, in that order.
     */
    public GraffitiView(Context context, Uri uri) {
        super(context);
        this.context = context;
        Resources res = context.getResources();
        final SharedPreferences sharedPrefs = PreferenceUtils.getPreferences(this.context);
        // Width and height preferences set both the fit box and the first measured size.
        maxWidth = sharedPrefs.getInt(res.getString(StringRes.key_width), 300);
        maxHeight = sharedPrefs.getInt(res.getString(StringRes.key_height), 300);
        viewWidth = sharedPrefs.getInt(res.getString(StringRes.key_width), 300);
        viewHeight = sharedPrefs.getInt(res.getString(StringRes.key_height), 300);
        prefSize = sharedPrefs.getInt(res.getString(StringRes.key_height), 300);
        // initPaints must run before setImage, because layoutImage calls updateMatrices, which
        // writes into the matrices initPaints creates.
        initPaints();
        setImage(uri);
        // Uses the displayed extent, swapping width and height for a non-zero angle, to place the
        // first highlight centre.
        float imgW = angle == 0.0f ? imageWidth : imageHeight;
        float imgH = angle == 0.0f ? imageHeight : imageWidth;
        downX = imgW * scale / 2.f;
        downY = imgH * scale / 2.f;
        setOnTouchListener(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (maskBitmap != null && sourceBitmap != null) {
                // While the original is shown, the source is drawn with a plain Paint, without
                // color filter or tone layer.
                if (seeOriginal) {
                    canvas.drawBitmap(sourceBitmap, imageMatrix, new Paint());
                } else {
                    canvas.drawBitmap(sourceBitmap, imageMatrix, imagePaint);
                    canvas.drawBitmap(toneBitmap, imageMatrix, tonePaint);
                }
            }

        } catch (Exception ex) {
        }
        super.onDraw(canvas);
    }

    private boolean seeOriginal;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Reports the fitted image size whatever the parent offers, so the view wraps the image
        // exactly.
        setMeasuredDimension((int) viewWidth, (int) viewHeight);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The masked action is needed to see ACTION_POINTER_DOWN and ACTION_POINTER_UP with two
        // fingers; with one finger getAction gives the same value.
        int action = event.getActionMasked();
        int fingerCount = event.getPointerCount();
        int activePointer = event.getActionIndex();
        if (fingerCount == 1) {
            action = event.getAction();
            // Modes are checked in priority order: menu gone, then compare, then move and zoom,
            // then highlight. While the menu is gone, taps only go to the activity.
            if (menuGone) {
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        ((AEdit) context).onImageTouch(true);

                        break;
                    case MotionEvent.ACTION_UP:
                        ((AEdit) context).onImageTouch(false);

                        break;
                }
                return true;
            }
            // Compare mode shows the unfiltered source while a finger is down.
            if (this.compareMode) {
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        seeOriginal = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        seeOriginal = false;
                        break;
                }
                invalidate();
                return true;
            }
            if (this.touchMoveMode) {
                touchCenterX = event.getX();
                touchCenterY = event.getY();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        seeOriginal = true;
                        moved = true;
                        touchStartX = event.getX();
                        touchStartY = event.getY();
                        // Stores offset minus touch point, so the move below reduces to offset =
                        // finger + startOffset. Offset 10 and a down at 100 give -90; at 150 the
                        // offset becomes 60, following the finger by 50.
                        startOffsetX = offsetX - touchStartX;
                        startOffsetY = offsetY - touchStartY;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // After a pinch, a remaining finger is ignored until a fresh ACTION_DOWN.
                        if (!moved) {
                            return false;
                        }
                        offsetX = touchStartX - (touchStartX - touchCenterX) + startOffsetX;
                        offsetY = touchStartY - (touchStartY - touchCenterY) + startOffsetY;
                        updateMatrices();
                        break;
                    case MotionEvent.ACTION_UP:
                        seeOriginal = false;
                        if (moved) {
                            touchStartX = event.getX() - offsetX;
                            touchStartY = event.getY() - offsetY;
                        }
                        return false;
                    default:
                        return false;
                }
            } else if (this.blurMode) {
                downX = event.getX();
                downY = event.getY();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        invalidate();
                        moved = true;
                        touchStartX = event.getX();
                        touchStartY = event.getY();
                        // mapPoint turns the scaled, rotated view point into mask coordinates,
                        // where the overlay is drawn.
                        coordMapper.mapPoint(rotation, pivotX - (touchStartX - downX) * scaleSignX, pivotY - (touchStartY - downY) * scaleSignY, scale);
                        drawHighlight(coordMapper.mappedX, coordMapper.mappedY, radius > 0 ? radius : 10);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        coordMapper.mapPoint(rotation, pivotX - (touchStartX - downX) * scaleSignX, pivotY - (touchStartY - downY) * scaleSignY, scale);
                        drawHighlight(coordMapper.mappedX, coordMapper.mappedY, radius > 0 ? radius : 10);
                        break;
                    // On lift the final highlight becomes the vignette mask, the drag is folded
                    // into the pivot so the next drag starts from there, and the overlay is wiped.
                    case MotionEvent.ACTION_UP:
                        seeOriginal = false;
                        invalidate();
                        if (moved) {
                            coordMapper.mapPoint(rotation, pivotX - (touchStartX - downX) * scaleSignX, pivotY - (touchStartY - downY) * scaleSignY, scale);
                            drawVignette(coordMapper.mappedX, coordMapper.mappedY, radius > 0 ? radius : 10);
                            invalidate();
                            pivotX -= (touchStartX - downX) * scaleSignX;
                            pivotY -= (touchStartY - downY) * scaleSignY;
                        }
                        overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        return false;
                    default:
                        return false;
                }
            } else {
                return false;
            }
        } else if (fingerCount == 2) {
            // Pinch zoom: ACTION_POINTER_DOWN records the baseline and each move scales from it.
            if (touchMoveMode) {
                moved = false;
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);
                float dist = (float) Math.sqrt(x * x + y * y);
                touchCenterX = (event.getX(0) + event.getX(1)) / 2.f;
                touchCenterY = (event.getY(0) + event.getY(1)) / 2.f;

                switch (action) {
                    case MotionEvent.ACTION_MOVE:
                        if (dist > 0 && startDistance > 0) {
                            // Scaling startOffset by the distance ratio keeps the point under the
                            // pinch midpoint fixed. Start scale 0.3, distance 200 to 300: diff
                            // 1.5, scale 0.45, and a startOffset of -100 becomes -150 from the
                            // midpoint.
                            float diff = dist / startDistance;
                            scale = startScale * diff;
                            offsetX = touchStartX - (touchStartX - touchCenterX) + startOffsetX * diff;
                            offsetY = touchStartY - (touchStartY - touchCenterY) + startOffsetY * diff;
                        }
                        updateMatrices();
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        touchStartX = (event.getX(0) + event.getX(1)) / 2.f;
                        touchStartY = (event.getY(0) + event.getY(1)) / 2.f;
                        startScale = scale;
                        startDistance = dist;
                        startOffsetX = (offsetX - touchStartX);
                        startOffsetY = (offsetY - touchStartY);
                        return false;
                    // The finger that stays is the one not lifting, and its position relative to
                    // the offset is stored.
                    case MotionEvent.ACTION_POINTER_UP:
                        seeOriginal = false;
                        activePointer = activePointer == 0 ? 1 : 0;
                        touchStartX = event.getX(activePointer) - offsetX;
                        touchStartY = event.getY(activePointer) - offsetY;
                        savedRotation = 0;
                        break;
                    default:
                        return false;
                }
            } else if (blurMode) {
                moved = false;
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);
                float dist = (float) Math.sqrt(x * x + y * y);
                float centerX = (event.getX(0) + event.getX(1)) / 2.f;
                float centerY = (event.getY(0) + event.getY(1)) / 2.f;
                // On a flipped axis the midpoint is mirrored across the scaled image so movement
                // matches the mirrored picture.
                centerX = flippedH ? imageWidth * scale - centerX : centerX;
                centerY = flippedV ? imageHeight * scale - centerY : centerY;
                switch (action) {
                    case MotionEvent.ACTION_MOVE:
                        if (dist > 0 && startDistance > 0) {
                            // One of the two branches below always assigns, so radius ends as
                            // baseRadius + (dist - startDistance): base 200, pinch from 150 to 250
                            // gives 300.
                            radius = startDistance - dist - baseRadius;
                        }
                        if (dist >= startDistance) {
                            radius = baseRadius + (dist - startDistance);
                        } else if (dist <= startDistance) {
                            radius = baseRadius - (startDistance - dist);
                        }
                        coordMapper.mapPoint(rotation, pivotX - (touchStartX - centerX), pivotY - (touchStartY - centerY), scale);
                        drawHighlight(coordMapper.mappedX, coordMapper.mappedY, radius > 0 ? radius : 1);
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        touchStartX = (event.getX(0) + event.getX(1)) / 2.f;
                        touchStartY = (event.getY(0) + event.getY(1)) / 2.f;
                        touchStartX = flippedH ? imageWidth * scale - touchStartX : touchStartX;
                        touchStartY = flippedV ? imageHeight * scale - touchStartY : touchStartY;
                        startScale = scale;
                        startDistance = dist;
                        startOffsetX = (offsetX - touchStartX);
                        startOffsetY = (offsetY - touchStartY);
                        return false;
                    case MotionEvent.ACTION_POINTER_UP:
                        seeOriginal = false;
                        // Keeps the new radius as the base for the next pinch and folds the
                        // midpoint shift into the pivot.
                        baseRadius = radius;
                        coordMapper.mapPoint(rotation, pivotX - (touchStartX - centerX), pivotY - (touchStartY - centerY), scale);
                        drawVignette(coordMapper.mappedX, coordMapper.mappedY, radius > 0 ? radius : 10);
                        invalidate();
                        pivotX -= (touchStartX - centerX);
                        pivotY -= (touchStartY - centerY);
                        break;
                    default:
                        return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        invalidate();
        return false;
    }

    /**
     * A multiple of 360 is first reset to 0. An axis-aligned rotation then moves ahead 90;
     * otherwise it rounds to the nearest right angle, with exactly 45 rounding down: 130 goes to
     * 90, 140 to 180, -30 to 0.
     */
    public void snapRotation() {
        if (rotation % 360.0f == 0.0f) {
            rotation = 0.0f;
        }
        if (isAxisAligned()) {
            rotation = rotation + 90;
        } else {
            float rot = rotation % 90;
            if(!(rot > 45.0f) ) {
                rotation = rotation - rot;
            }else {
                rotation = rotation + (90.0f - rot);
            }
        }
        invalidate();
    }

    /**
     * Restores the fitted scale and offsets; rotation is put back to angle only when it is off the
     * right angles.
     */
    public void resetView() {
        if (!isAxisAligned()) {
            rotation = angle;
        }
        scale = fitScale;
        offsetX = fitOffsetX;
        offsetY = fitOffsetY;
        updateMatrices();
        invalidate();
    }

    public void setBlurMode(boolean blur) {
        blurMode = blur;
    }

    @SuppressLint("NewApi")
    public void setBrightPaint(float val) {
        // The slider value is doubled into the translation column: 10 adds 20 of 255 to each
        // channel.
        brightness = val * 2;
        applyColorMatrix(filterMode, brightness, contrast, warmthRed, warmthGreen, warmthBlue, saturation, hue);
        invalidate();
    }

    public void setCompareMode(boolean compare) {
        compareMode = compare;
    }

    public void setContrast(float val) {
        // Maps 0 to 100 onto 0.5 to 1.5; the 50 case gives the same 1.0 the formula does.
        contrast = val == 50.0f ? 1.0f : (val / 100) + .5f;
        applyColorMatrix(filterMode, brightness, contrast, warmthRed, warmthGreen, warmthBlue, saturation, hue);
        invalidate();
    }

    public void setFlag_seeOriginal(boolean seeOriginal) {
        this.seeOriginal = seeOriginal;
        invalidate();
    }

    /**
     * Type 1 flips along the screen's horizontal axis and type 2 along its vertical; when the
     * angle is sideways the image's own axes are swapped, so the other flip is used. Other types
     * do nothing.
     */
    public void setFlip(int type) {
        switch (type) {
            case 1:
                if (angle % 180.0f == 0.0f) {
                    flipHorizontal();
                }
                else {
                    flipVertical();
                }
                break;
            case 2:
                if (angle % 180.0f != 0.0f) {
                    flipHorizontal();
                }
                else {
                    flipVertical();
                }
                break;
        }
    }

    public void setHue(float val) {
        hue = val;
        applyColorMatrix(filterMode, brightness, contrast, warmthRed, warmthGreen, warmthBlue, saturation, hue);
        invalidate();
    }

    public void setMenuGone(boolean b) {
        menuGone = b;
    }

    /**
     * Zooms about the centre of the shown image by shifting the offset by half the size change:
     * width 1000 at scale 0.3 and val 1.2 grows by 60, so offsetX drops by 30.
     */
    public void setMoveZoom(float val) {
        float imgW = imageWidth;
        float offsetXDiff = imgW * (scale * val) - imgW * scale;
        float imgH = imageHeight;
        float offsetYDiff = imgH * (scale * val) - imgH * scale;
        scale *= val;
        offsetX -= offsetXDiff / 2;
        offsetY -= offsetYDiff / 2;
        updateMatrices();
        invalidate();
    }

    /**
     * Maps 0 to 255 onto the tone layer's alpha, e.g. 128 gives 0.502; only tonePaint gets the
     * changed matrix.
     */
    public void setPaintAlpha(int val) {
        float[] arr = colorMatrix.getArray();

        alpha = val / 255.f;
        arr[18] = alpha;
        colorMatrix.set(arr);

        colorFilter = new ColorMatrixColorFilter(colorMatrix);
        tonePaint.setColorFilter(colorFilter);
        invalidate();
    }

    /**
     * Maps 50 to 1.0 and 25 to 0.5; above 1.1, that is above 55, (val - 50) / 50 is added, so 100
     * gives 2 + 1 = 3.
     */
    public void setSaturation(float val) {
        if (val == 0) {
            saturation = val;
        } else {
            saturation = val * 2 / 100;
        }
        if (saturation > 1.1f) {
            saturation = saturation + (val - 50) / 50;
        }
        applyColorMatrix(filterMode, brightness, contrast, warmthRed, warmthGreen, warmthBlue, saturation, hue);

        invalidate();
    }

    public void setSaveTime(boolean isTimeStamped) {
        saveTime = isTimeStamped;
    }

    public void setTouchMove(boolean move) {
        touchMoveMode = move;
    }

    /**
     * 127 is neutral and the offset is normalised to about -1 to 1. At 254: red +40, green +10,
     * blue -40. At 0: red -40, blue +40, and green is again +10 because its absolute value is
     * taken.
     */
    public void setWarmth(float val) {
        float tmpWarmth = val - 127;
        if (tmpWarmth == 0) {
            warmthRed = 0;
            warmthGreen = 0;
            warmthBlue = 0;
        } else {

            tmpWarmth = tmpWarmth / 127;
            float red = 40 * tmpWarmth, green = 10 * tmpWarmth, blue = -40 * tmpWarmth;
            if (tmpWarmth > 0) {
                warmthRed = red;
                warmthGreen = green;
                warmthBlue = blue;
            } else {
                red = -1 * Math.abs(red);
                green = Math.abs(green);
                blue = Math.abs(blue);
                warmthRed = red;
                warmthGreen = green;
                warmthBlue = blue;
            }
        }
        applyColorMatrix(filterMode, brightness, contrast, warmthRed, warmthGreen, warmthBlue, saturation, hue);

        invalidate();
    }

    /**
     * Converts view points into mask pixels using the mask size it was built with, so layoutImage
     * and rotateImage recreate it after a size change.
     */
    class CoordMapper {
        float viewWidth;
        float viewHeight;
        float mappedOffsetX;
        float mappedOffsetY;
        float mappedX;
        float mappedY;

        CoordMapper(float viewW, float viewH) {
            viewWidth = viewW;
            viewHeight = viewH;
        }

        // maps a view point back into bitmap coordinates, undoing rotation and scale
        void mapPoint(double degrees, float x, float y, float scale) {
            // Centre of the scaled image, about which the rotation is undone.
            this.mappedOffsetX = (viewWidth * scale) / 2;
            this.mappedOffsetY = (viewHeight * scale) / 2;

            double originX = x - this.mappedOffsetX;
            double originY = y - this.mappedOffsetY;

            // The inverse rotation is 360 minus the angle, normalised to -180 through 180: 90
            // becomes 270 and then -90.
            degrees = degrees != 0.0 ? 360 - degrees : degrees;

            if (degrees < -180.0) {
                degrees += 360.0;
            } else if (degrees > 180.0) {
                degrees -= 360.0;
            }

            // Results go into mappedX and mappedY, which callers read right after this call. With
            // rotation 0 and scale 0.5, point (100, 40) maps to (200, 80).
            mappedX = (float) Math.round((Math.cos(Math.toRadians(degrees)) * originX
                    - Math.sin(Math.toRadians(degrees)) * originY + mappedOffsetX ) / scale);
            mappedY = (float) Math.round((Math.sin(Math.toRadians(degrees)) * originX
                    + Math.cos(Math.toRadians(degrees)) * originY + mappedOffsetY ) / scale);
        }
    }
}
