/*
 * Draws a tappable store badge near the top-right of the wallpaper, plus a caption bitmap outside
 * phase 1, and spins it in step with the home-screen scroll position. startAnimation begins a
 * fade-in. update, called every frame, then walks a fade-in, normal and fade-out state machine
 * timed from LiveWallpaperService.currentFrameStartTime. The fade-out starts once the offset has
 * stopped changing for two seconds, and any drag during the fade-out turns it back into a fade-in
 * from the current alpha. draw relies on update having set the paint alpha and both matrices, and
 * onTouchEvent sends taps to a storefront screen.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.syvavo.billing.InAppUtils;
import com.syvavo.livewallpaper.sound_engine.StorefrontActivityPhase1;
import com.syvavo.livewallpaper.tools.FlurryUtils;
import com.syvavo.livewallpaper.tools.Utils;

import java.util.Random;

public class Record extends Sprite {
    private static final int STATE_INVALID = -1;
    private static final int STATE_FADE_IN = 0;
    private static final int STATE_NORMAL = 1;
    private static final int STATE_FADE_OUT = 2;
    private static final int ALPHA_FADE_IN_MS = 1000;
    private static final int ALPHA_FADE_OUT_DELAY_MS = 2000;
    private static final int ALPHA_FADE_OUT_MS = 1000;

    // Interpolation variables
    private float percentFadeInDone;
    /**
     * Fraction of the two-second idle wait that has passed; reaching 1.0 starts the fade-out.
     */
    private float percentFadeOutDelayDone;
    private float percentFadeOutDone;
    private long alphaFadeInStartTime;
    /**
     * Fade-in length in ms: ALPHA_FADE_IN_MS for a fresh start, or ALPHA_FADE_OUT_MS when a
     * cancelled fade-out is reversed.
     */
    private long alphaFadeInMs;
    private long alphaFadeOutStartTime;
    /**
     * Long.MAX_VALUE means no idle wait is running; any other value is the frame time at which the
     * wait began.
     */
    private long alphaFadeOutDelayStartTime;
    
    private int state;

    private float alpha;
    private boolean autoPanEnabled;
    /**
     * Set by startAnimation and cleared when the fade-out completes; while false the badge is
     * neither drawn nor tappable.
     */
    public boolean animating;
    
    /**
     * Places the caption bitmap directly below the badge; unlike matrix it is never rotated.
     */
    private Matrix textMatrix = new Matrix();
    /**
     * Holds offset as it was before super.update, so offsetsChanged can compare it with the value
     * afterwards.
     */
    private double previousOffset = 0;
    private float maxRotation;
    private boolean isSpinning = false;
    
    public Record(Context _context, ResourceManager _rm, Random _seedGen) {
        super(_context, _rm, _seedGen);

        width = rm.storeLinkBitmap.getWidth();
        height = rm.storeLinkBitmap.getHeight();

        state = STATE_INVALID;     
        animationFps = 100;
        animating = false;

        reset();
        handlePrefs();
        
        // Bitmap filtering smooths the badge's edges while it is drawn rotated.
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
    }

    @Override
    public void draw(Canvas canvas, float xOffset) {
        if (!visible || !animating) {
            return;
        }

        canvas.drawBitmap(rm.storeLinkBitmap, matrix, paint);

        if (!Prefs.isPhase1()) // Phase 1 does not have the text
            canvas.drawBitmap(rm.storeLinkTextBitmap, textMatrix, paint);

    }

    @Override
    public void resetPosition(float _baseLeft, float _baseTop) {
    }

    /**
     * The right edge sits 5 scaled pixels in from the screen edge, and the top is 200 scaled
     * pixels down when a search bar is likely on the home screen, otherwise 65.
     */
    public void resetPosition(float _baseLeft, float _baseTop, boolean homescreenProbablyHasGoogleSearchBar) {
        // Top right of screen with padding
        left = ResourceManager.screenWidth - width - (5 * ResourceManager.scaleDownTo);
        if (homescreenProbablyHasGoogleSearchBar)
            top = 200 * ResourceManager.scaleDownTo;
        else
            top = 65 * ResourceManager.scaleDownTo;
    }

    @Override
    public void update(float xOffset, boolean _autoPanEnabled) {
        autoPanEnabled = _autoPanEnabled;
        // Snapshot the offset before super.update can move it, so offsetsChanged detects a drag
        // made in this frame; with auto pan on, the snapshot is skipped because offsetsChanged
        // always reports no change then.
        if (_autoPanEnabled == false)
            previousOffset = offset;
        
        super.update(xOffset, false);

        switch (state) {
        case STATE_FADE_IN:
            percentFadeInDone = Utils.getPercentDone(alphaFadeInStartTime, alphaFadeInMs);
            // Alpha follows the elapsed fraction directly, so a fade-in resumed with a back-dated
            // start time begins at the alpha where the fade-out was interrupted.
            alpha = percentFadeInDone;
            if (percentFadeInDone >= 1.0f) {
                alpha = 1.0f;
                state = STATE_NORMAL;
            }
            break;
        case STATE_NORMAL:
            // If user has not dragged (offset is not changeing) then start
            // delay
            if (offsetsChanged() || alphaFadeOutDelayStartTime == Long.MAX_VALUE) {
                // A drag clears any pending wait, a still frame with no wait pending starts one,
                // and a still frame with a wait already pending leaves it running.
                if (!offsetsChanged() && alphaFadeOutDelayStartTime == Long.MAX_VALUE)
                    alphaFadeOutDelayStartTime = LiveWallpaperService.currentFrameStartTime;
                else if (offsetsChanged()) {
                    alphaFadeOutDelayStartTime = Long.MAX_VALUE;
                }
            }

            if (alphaFadeOutDelayStartTime != Long.MAX_VALUE) {
                // After 2000 ms without dragging, the fade-out starts at this frame's time and the
                // wait marker goes back to Long.MAX_VALUE.
                percentFadeOutDelayDone = Utils.getPercentDone(alphaFadeOutDelayStartTime, ALPHA_FADE_OUT_DELAY_MS);
                if (percentFadeOutDelayDone >= 1.0f) {
                    state = STATE_FADE_OUT;
                    alphaFadeOutStartTime = LiveWallpaperService.currentFrameStartTime;
                    alphaFadeOutDelayStartTime = Long.MAX_VALUE;
                }
            }
            break;
        case STATE_FADE_OUT:
            percentFadeOutDone = Utils.getPercentDone(alphaFadeOutStartTime, ALPHA_FADE_OUT_MS);
            alpha = 1.0f - percentFadeOutDone;
            if (offsetsChanged()) {
                // start fade in again from cancelled fade out position
                alphaFadeInMs = ALPHA_FADE_OUT_MS;
                // Back-date the start so the fade-in resumes at the current alpha: with alpha 0.4
                // and 1000 ms, the start is 400 ms before this frame, so the next fraction is
                // about 0.4 rather than 0.
                alphaFadeInStartTime = LiveWallpaperService.currentFrameStartTime - (long) (alpha * alphaFadeInMs);
                state = STATE_FADE_IN;
            }
            else if (percentFadeOutDone >= 1.0f) {
                // Fade-out finished: stop drawing, rewind the frame index and return to
                // STATE_INVALID until startAnimation runs again.
                index = 0;
                animating = false;
                alpha = 0.0f;
                reset();
            }
            break;
        }

        // Both run in every state, so the paint and the matrices match this frame's alpha and
        // rotation before draw.
        updateAlpha();
        updateSpin();
    }

    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
            int xPixelOffset, int yPixelOffset, boolean isPreview) {
        if (isPreview)
            return;

        // One full turn per home-screen page: xOffsetStep 0.25 gives 4 pages and maxRotation 1440,
        // so xOffset 0.5 gives rotation 720; a zero step gives rotation 0.
        float maxOffset = xOffsetStep > 0 ? 1 / xOffsetStep : 0;
        maxRotation = 360 * maxOffset;
        rotation = maxRotation * xOffset;

        // Negative or extreme results fall back to no rotation.
        if (rotation < 0 || rotation == Float.POSITIVE_INFINITY || rotation == Float.NEGATIVE_INFINITY || rotation == Float.MAX_VALUE
                || rotation == Float.MIN_VALUE)
            rotation = 0;
    }

    private boolean offsetsChanged() {
        // Offsets never count as changed while auto pan is enabled
        if (autoPanEnabled)
            return false;
        // isSpinning keeps the result of the latest comparison.
        isSpinning = previousOffset != offset;
        return isSpinning;
    }

    private void updateAlpha() {
        paint.setAlpha((int) (255.0f * alpha));
    }

    private void updateSpin() {
        // Rebuilt from scratch each frame by translating to (left, top) and then rotating about
        // the badge centre, so rotation never builds up across frames.
        matrix.setTranslate(left, top);
        textMatrix.setTranslate(left, top + height);
        matrix.postRotate(rotation, left + width / 2.0f, top + height / 2.0f);
    }
    
    private void reset() {
        state = STATE_INVALID;
        // Long.MAX_VALUE marks each timer as not started.
        alphaFadeInStartTime = Long.MAX_VALUE;
        alphaFadeOutStartTime = Long.MAX_VALUE;
        alphaFadeOutDelayStartTime = Long.MAX_VALUE;
        rotation = 0;
    }

    @Override
    public void onPreferenceChanged(String pref) {
        // Handle preferences
        handlePrefs();
    }

    public void startAnimation() {
        // Ignored while already animating, so repeated calls do not restart a fade in progress.
        if (!animating) {
            state = STATE_FADE_IN;
            alphaFadeInMs = ALPHA_FADE_IN_MS;
            animating = true;
            rotation = 0;
            alphaFadeInStartTime = LiveWallpaperService.currentFrameStartTime;
        }

    }

    public boolean isWithinBoundsNoOffset(float x, float y) {
        // The hit box is the badge rectangle at parentLeft + baseLeft + left (and the same sum for
        // top), all multiplied by scale and widened by withinBoundsPadding on every side; points
        // exactly on an edge do not count.
        return ((x > parentLeft * scale + baseLeft * scale + left * scale - withinBoundsPadding) && (x < parentLeft * scale + baseLeft
                * scale + left * scale + width * scale + withinBoundsPadding) && (y > parentTop * scale + baseTop * scale + top * scale
                - withinBoundsPadding) && (y < parentTop * scale + baseTop * scale + top * scale + height * scale + withinBoundsPadding));
    }

    public boolean onTouchEvent(int x, int y) {
        if (!visible || !animating || !isWithinBoundsNoOffset(x, y)) {
            return false;
        }

        // Phase 1 opens the new storefront; otherwise users with no purchases get the
        // purchase-type dialog and everyone else gets the regular storefront.
        if (Prefs.isPhase1()) {
        FlurryUtils.logEvent("a_store_logo_pressed");
        Prefs.openNewStorefrontActivity(context);
        }
        else {
            if (!InAppUtils.isAnythingPurchased())
                Prefs.openStorefrontActivityPhase1(context, StorefrontActivityPhase1.DIALOG_ID_CHOOSE_PURCHASE_TYPE, false);
            else
                Prefs.openStorefrontActivity(context);	
        }
        
        // Returning true tells the caller that the touch was consumed.
        return true;

    }

    /**
     * 
     * Manage your settings here
     * 
     */
    private void handlePrefs() {
        // Hiding only clears visible; the fade state still advances in update.
        visible = Prefs.getSceneStoreLinkEnabled();
    }

}
