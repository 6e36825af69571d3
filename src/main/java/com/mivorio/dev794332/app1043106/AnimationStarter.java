package com.mivorio.dev794332.app1043106;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * A simple {@link Runnable} which starts an animation on a view.
 * The target view is stored as a weak reference.
 */
final class AnimationStarter implements Runnable {

    private final WeakReference<View> viewRef;
    private final Animation animation;

    /**
     * Instantiates a new animation starter. The view is stored as a weak reference.
     *
     * @param view      the view to start the animation on
     * @param animation the animation to start
     */
    public AnimationStarter(View view, Animation animation) {

        // The weak reference lets the view be collected if this runnable outlives it; run then
        // does nothing.
        viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View v = viewRef.get();
        Animation a = animation;
        if (null != v && null != a) {
            // A GONE view is skipped, but an INVISIBLE view is still animated.
            if (v.getVisibility() == View.GONE) {
                return;
            }
            v.startAnimation(a);
        }
    }
}
