/*
 * Runs a two-phase card flip between two views with property animators: the outgoing view turns
 * about its X axis to edge-on while scaling, then the incoming view turns from edge-on back to
 * flat while scaling to full size. startFlipIn and startFlipOut each build a new sequential set
 * and store it in a field. isFlipInStarted, isFlipOutStarted, stopFlipIn and stopFlipOut act on
 * that most recent set. The two directions mirror each other: flip-in turns the outgoing view to
 * +90 and brings the incoming one from -90, and flip-out does the reverse. prepare clears what a
 * flip leaves on a view.
 */
package com.calmedor.android.app.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

@TargetApi(11)
class StickerDetailsFragment$HCFlipAnimationCompatImpl extends StickerDetailsFragment$BaseFlipAnimationCompatImpl {
    /**
     * The empty sets made in the constructor give the query and stop methods something to act on
     * before any flip has been started.
     */
    private AnimatorSet mFlipOutSet;
    private AnimatorSet mFlipInSet;

    public StickerDetailsFragment$HCFlipAnimationCompatImpl() {
        super();
        this.mFlipOutSet = new AnimatorSet();
        this.mFlipInSet = new AnimatorSet();
    }

    @Override
    public boolean isFlipInStarted() {
        // The stored set runs both phases in sequence, so this stays true until the incoming phase
        // ends.
        return this.mFlipInSet.isRunning();
    }

    @Override
    public boolean isFlipOutStarted() {
        return this.mFlipOutSet.isRunning();
    }

    @Override
    public void startFlipIn(View inView, View outView) {
        float newInViewScale;
        ObjectAnimator outX;
        ObjectAnimator outY;
        ObjectAnimator outRotation;
        AnimatorSet outFlip;
        AnimatorSet inFlip;
        ObjectAnimator inX;
        ObjectAnimator inY;
        ObjectAnimator inRotation;
        // Scale for the outgoing view to shrink to, capped at 1.0; e.g. an incoming width of 200
        // against an outgoing width of 400 gives 0.5, while a wider incoming view gives 1.0.
        newInViewScale = Math.min(1.0f, inView.getWidth() / (float) outView.getWidth());
        outX = ObjectAnimator.ofFloat(outView, "scaleX", outView.getScaleX(), newInViewScale);
        outY = ObjectAnimator.ofFloat(outView, "scaleY", outView.getScaleY(), newInViewScale);
        // Starting from the current rotation and scale lets a view that is already part-turned
        // continue from where it is.
        outRotation = ObjectAnimator.ofFloat(outView, "rotationX", outView.getRotationX(), 90.0f);
        outFlip = new AnimatorSet();
        outFlip.setInterpolator(new AccelerateInterpolator());
        outFlip.play(outRotation).with(outX).with(outY);
        inX = ObjectAnimator.ofFloat(inView, "scaleX", 0.9f, 1.0f);
        inY = ObjectAnimator.ofFloat(inView, "scaleY", 0.9f, 1.0f);
        // The incoming view enters from the opposite edge to the one the outgoing view left at, so
        // the turn looks continuous.
        inRotation = ObjectAnimator.ofFloat(inView, "rotationX", -90.0f, 0.0f);
        inFlip = new AnimatorSet();
        inFlip.setInterpolator(new DecelerateInterpolator());
        inFlip.addListener(new StickerDetailsFragment$HCFlipAnimationCompatImpl$1(this, outView, inView));
        inFlip.play(inRotation).with(inX).with(inY);
        mFlipInSet = new AnimatorSet();
        // before() holds the incoming phase until the outgoing one has finished, so the listener
        // on inFlip fires only after both phases.
        mFlipInSet.play(outFlip).before(inFlip);
        mFlipInSet.start();
    }

    @Override
    public void startFlipOut(View outView, View inView) {
        float newInViewScale;
        ObjectAnimator inX;
        ObjectAnimator inY;
        ObjectAnimator inRotation;
        ObjectAnimator outX;
        ObjectAnimator outY;
        ObjectAnimator outRotation;
        AnimatorSet outFlip;
        AnimatorSet inFlip;
        outX = ObjectAnimator.ofFloat(outView, "scaleX", outView.getScaleX(), 0.9f);
        outY = ObjectAnimator.ofFloat(outView, "scaleY", outView.getScaleY(), 0.9f);
        outRotation = ObjectAnimator.ofFloat(outView, "rotationX", outView.getRotationX(), -90.0f);
        outFlip = new AnimatorSet();
        outFlip.setInterpolator(new AccelerateInterpolator());
        outFlip.play(outRotation).with(outX).with(outY);
        // The ratio is inverted from startFlipIn so the incoming view grows from about the
        // outgoing width; e.g. an outgoing width of 200 and an incoming width of 400 start it at
        // 0.5.
        newInViewScale = Math.min(1.0f, outView.getWidth() / (float) inView.getWidth());
        inX = ObjectAnimator.ofFloat(inView, "scaleX", newInViewScale, 1.0f);
        inY = ObjectAnimator.ofFloat(inView, "scaleY", newInViewScale, 1.0f);
        inRotation = ObjectAnimator.ofFloat(inView, "rotationX", 90.0f, 0.0f);
        inFlip = new AnimatorSet();
        inFlip.setInterpolator(new DecelerateInterpolator());
        inFlip.addListener(new StickerDetailsFragment$HCFlipAnimationCompatImpl$2(this, outView, inView));
        inFlip.play(inRotation).with(inX).with(inY);
        mFlipOutSet = new AnimatorSet();
        mFlipOutSet.play(outFlip).before(inFlip);
        mFlipOutSet.start();
    }

    @Override
    public void stopFlipIn() {
        // Only the set from the latest startFlipIn is reachable here.
        mFlipInSet.cancel();
    }

    @Override
    public void stopFlipOut() {
        mFlipOutSet.cancel();
    }

    @Override
    public void prepare(View targetView) {
        // Resets the rotation and scale a flip may leave, such as 90 or 0.5, so the view shows
        // flat and at full size.
        targetView.setRotationX(0.0f);
        targetView.setScaleX(1.0f);
        targetView.setScaleY(1.0f);
    }
}
