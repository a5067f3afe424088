/*
 * Shows a cracked-screen effect at a random spot. startAnimation makes it visible and can play a
 * crack sound, and when the fade-in ends, frame stepping passes to AnimatedSprite. Each
 * crack-stage bitmap is offset so that every stage lines up inside the frame of the largest crack.
 * When the frames finish, onAnimationEnd holds the last crack in STATE_WAIT_FOR_TAP until
 * endAnimation starts a one-second fade-out, after which reset hides it and picks a new spot.
 * update drives this every frame and rebuilds matrix, while resetPosition and resetOffsets keep
 * left, top, width and height in line with the current frame for hit testing.
 */
package com.syvavo.livewallpaper.marvel_avengers;

import android.content.Context;
import android.graphics.Canvas;
import android.view.animation.Animation;

import com.syvavo.livewallpaper.sound_engine.SoundManager2;
import com.syvavo.livewallpaper.tools.Utils;

import java.util.Random;

public class ScreenCrack extends AnimatedSprite {

    // Offsets on largest crack
    private static final float[] LEFT_OFFSETS = { 0.41746032f, 0.26904762f, 0.03809524f, 0.0f };
    // Offsets on largest crack
    private static final float[] TOP_OFFSETS = { 0.41147542f, 0.2581967f, 0.0f, 0.0f };
    /**
     * Size of the largest crack image before scaling; the offset tables are fractions of this
     * size.
     */
    private static final float LARGEST_CRACK_WIDTH = 1260;
    private static final float LARGEST_CRACK_HEIGHT = 1220;
    /**
     * Static and assigned in every constructor from ResourceManager.scaleDownTo, so all instances
     * share the most recent value.
     */
    private static float SCALED_LARGEST_CRACK_WIDTH;
    private static float SCALED_LARGEST_CRACK_HEIGHT;

    private static final float MIN_SHAKE_OFFSET = 4;
    private static final float MAX_SHAKE_OFFSET = 16;

    private static final boolean ENABLE_SHAKING = false;

    // Available screencrack machine states
    private static final int STATE_INVALID = -1;
    private static final int STATE_FADE_IN = 0;
    private static final int STATE_ANIMATING = 1;
    private static final int STATE_WAIT_FOR_TAP = 2;
    private static final int STATE_FADE_OUT = 3;

    // Timings
    private static final int ALPHA_FADE_IN_MS = 0;
    private static final int ALPHA_FADE_OUT_MS = 1000;

    /**
     * Number of crack bitmaps, also used as the frame count, so the offset tables need at least
     * this many entries to keep index in range.
     */
    private int numCracks;

    // Interpolation variables
    private float percentFadeInDone;
    private float percentFadeOutDone;
    private long alphaFadeInStartTime;
    private long alphaFadeInMs;
    private long alphaFadeOutStartTime;

    // Screencrack variables
    private int state;
    private float alpha;
    /**
     * Top-left of the largest crack's frame, placed so that the frame is centred on a random
     * screen point; each stage adds its own offset to it.
     */
    private float xRandomizedBase;
    private float yRandomizedBase;
    private float xShakeOffset;
    private float yShakeOffset;

    // Used for shaking
    private boolean reverseShake;

    public ScreenCrack(Context _context, ResourceManager _rm, Random _seedGen) {
        super(_context, _rm, _seedGen);

        reverseShake = false;
        numCracks = rm.screenCrackBitmaps.length;
        // These must be set before reset() below, because randomizeBase reads them.
        SCALED_LARGEST_CRACK_WIDTH = LARGEST_CRACK_WIDTH * ResourceManager.scaleDownTo;
        SCALED_LARGEST_CRACK_HEIGHT = LARGEST_CRACK_HEIGHT * ResourceManager.scaleDownTo;
        state = STATE_INVALID;
        animated = false;
        animationFps = 100;
        numFrames = numCracks;

        visible = false; // not visible on startup
        reset();
    }

    @Override
    public void draw(Canvas canvas, float xOffset) {
        if (!visible) {
            return;
        }

        // index selects the current crack-stage bitmap.
        canvas.drawBitmap(rm.screenCrackBitmaps[index], matrix, paint);
    }

    @Override
    public void resetPosition(float _parentLeft, float _parentTop) {
        this.baseLeft = _parentLeft;
        this.baseTop = _parentTop;

        // Place this object where update() draws it: its randomized base plus the crack offset
        left = xRandomizedBase + getCrackOffsetWidth();
        top = yRandomizedBase + getCrackOffsetHeight();
    }

    private void resetOffsets() {
        // Called on every frame change, so width and height, and with them the hit box, follow the
        // current crack bitmap.
        width = rm.screenCrackBitmaps[index].getWidth();
        height = rm.screenCrackBitmaps[index].getHeight();
        resetPosition(baseLeft, baseTop);
    }

    private void randomizeShakeOffsets() {
        // Retrigger random offsets for shake
        xShakeOffset = Utils.getRandomFloat(MIN_SHAKE_OFFSET, MAX_SHAKE_OFFSET) * ResourceManager.scale;
        yShakeOffset = Utils.getRandomFloat(MIN_SHAKE_OFFSET, MAX_SHAKE_OFFSET) * ResourceManager.scale;
    }

    private void resetShakeOffsets() {
        xShakeOffset = 0;
        yShakeOffset = 0;
    }

    @Override
    public void update(float xOffset) {
        if (state == STATE_INVALID) // don't do anything if we are not
                                    // "initialized"
            return;

        super.update(xOffset);

        // STATE_WAIT_FOR_TAP has no case here, so alpha stays at 1 and the last crack stays on
        // screen until endAnimation.
        switch (state) {
        case STATE_FADE_IN:
            percentFadeInDone = Utils.getPercentDone(alphaFadeInStartTime, alphaFadeInMs);
            alpha = percentFadeInDone;
            // Once the fade-in completes, animated and savedTime are set so that the inherited
            // frame stepping starts from this frame.
            if (percentFadeInDone >= 1.0f) {
                animated = true;
                savedTime = LiveWallpaperService.currentFrameStartTime;
                alpha = 1.0f;
                state = STATE_ANIMATING;
            }
            break;
        case STATE_ANIMATING:
            // reverseShake flips every frame. On the flip to true, fresh positive offsets are
            // drawn and then negated, and on the next frame they are negated back, giving a -r
            // then +r pattern.
            reverseShake = !reverseShake;

            // Toggle between real offset and negative offset to create
            // shaking every second frame
            if (reverseShake) {
                // Retrigger random offsets for shake
                randomizeShakeOffsets();
            }

            xShakeOffset = -xShakeOffset;
            yShakeOffset = -yShakeOffset;
            break;
        case STATE_FADE_OUT:
            percentFadeOutDone = Utils.getPercentDone(alphaFadeOutStartTime, ALPHA_FADE_OUT_MS);
            alpha = 1.0f - percentFadeOutDone;
            // reset hides the sprite and returns to STATE_INVALID, so later update calls do
            // nothing until startAnimation runs.
            if (percentFadeOutDone >= 1.0f) {
                reset();
            }
            break;
        }

        updateAlpha();
        // Position is the randomized base plus the current stage's offset, set afresh each frame.
        matrix.setTranslate(getCrackOffsetWidth() + xRandomizedBase, getCrackOffsetHeight() + yRandomizedBase);
    }

    private void updateAlpha() {
        paint.setAlpha((int) (255.0f * alpha));
    }

    private void reset() {
        this.index = 0;
        visible = false;
        alpha = 0.0f;
        // A new random rotation between 0 and 359 is picked on every reset.
        rotation = Utils.getRandomFloat(0, 359);

        // Reset screencrack state
        state = STATE_INVALID;
        alphaFadeInStartTime = Long.MAX_VALUE;
        alphaFadeOutStartTime = Long.MAX_VALUE;

        // Reset location and shake offsets (rendering will use random base +
        // crack offset
        randomizeBase();
        // resetOffsets runs after randomizeBase and after index is set to 0, so left and top use
        // the new base and the first stage.
        randomizeShakeOffsets();
        resetOffsets();
    }

    private void randomizeBase() {
        // Example: on a 1080 by 1920 screen with scaleDownTo 0.5, midX 540 gives xRandomizedBase
        // 540 - 315 = 225, centring the 630-pixel-wide frame there; a centre near an edge leaves
        // part of the crack off-screen.
        float midX = Utils.getRandomFloat(0, ResourceManager.screenWidth);
        float midY = Utils.getRandomFloat(0, ResourceManager.screenHeight);

        xRandomizedBase = midX - SCALED_LARGEST_CRACK_WIDTH / 2;
        yRandomizedBase = midY - SCALED_LARGEST_CRACK_HEIGHT / 2;
    }

    private void resetBase() {
        xRandomizedBase = (ResourceManager.screenWidth / 2.0f) - SCALED_LARGEST_CRACK_WIDTH / 2;
        yRandomizedBase = (ResourceManager.screenHeight / 2.0f) - SCALED_LARGEST_CRACK_HEIGHT / 2;
    }

    @Override
    public void onPreferenceChanged(String pref) {
    }

    public void startAnimation() {
        // Ignored while already visible, so a crack in progress is not restarted and its sound is
        // not replayed.
        if (!visible) {
            state = STATE_FADE_IN;
            alphaFadeInMs = ALPHA_FADE_IN_MS;
            visible = true;
            alphaFadeInStartTime = LiveWallpaperService.currentFrameStartTime;

            // Play sound?
            if (Prefs.getScreenCrackSoundEnabled())
                SoundManager2.playCrack(true);

        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Freezes on the last stage (index numCracks - 1), stops frame stepping and zeroes the
        // shake.
        state = STATE_WAIT_FOR_TAP;
        index = numCracks - 1;
        animated = false;
        resetShakeOffsets();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationNextFrame() {
        // Each new stage has its own size and offset.
        resetOffsets();
    }

    public boolean isWaitingForTap() {
        return state == STATE_WAIT_FOR_TAP;
    }

    private float getCrackOffsetWidth() {
        // Example: with scaleDownTo 1, index 0 offsets the first stage about 526 px across and, in
        // the height method below, about 502 px down inside the 1260 by 1220 frame.
        return LEFT_OFFSETS[index] * SCALED_LARGEST_CRACK_WIDTH;
    }

    private float getCrackOffsetHeight() {
        return TOP_OFFSETS[index] * SCALED_LARGEST_CRACK_HEIGHT;
    }

    public void endAnimation() {
        // Nothing restricts the current state; the fade is timed from this frame.
        state = STATE_FADE_OUT;
        alphaFadeOutStartTime = LiveWallpaperService.currentFrameStartTime;
    }

    public boolean isWithinBoundsNoOffset(float x, float y) {
        // The hit box is the sum of parentLeft, baseLeft and left (likewise for top), all
        // multiplied by scale and widened by withinBoundsPadding; points exactly on an edge do not
        // count.
        return ((x > parentLeft * scale + baseLeft * scale + left * scale - withinBoundsPadding)
                && (x < parentLeft * scale + baseLeft * scale + left * scale + width * scale + withinBoundsPadding)
                && (y > parentTop * scale + baseTop * scale + top * scale - withinBoundsPadding) && (y < parentTop * scale + baseTop
                * scale + top * scale + height * scale + withinBoundsPadding));
    }

    public boolean onTouchEvent(int x, int y) {
        if (!visible || !isWithinBoundsNoOffset(x, y)) {
            return false;
        }

        // Only reports the tap as consumed; no state changes here.
        return true;
    }

}
