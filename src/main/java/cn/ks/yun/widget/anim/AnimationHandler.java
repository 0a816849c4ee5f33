/*
 * Loads an animation resource, plays it on a view and relays the animation's start and end events
 * to callbacks held in fields; repeat events are ignored. The fields are read only when each event
 * fires, so a callback set after startAnimation but before the animation ends is still called.
 */
package cn.ks.yun.widget.anim;

import android.support.annotation.AnimRes;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import cn.ks.yun.android.util.Callback;

/**
 * Starts a view animation and forwards its start and end events to callbacks.
 */
public class AnimationHandler implements Animation.AnimationListener {
    
    private Callback mEndCallback;
    private Callback mStartCallback;
    
    /**
     * Registers this object as the listener before the animation starts, so the start event
     * reaches onAnimationStart. Returns this so setEndCallback can be chained after it.
     */
    public AnimationHandler startAnimation(View view, @AnimRes int animationResource) {
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), animationResource);
        animation.setAnimationListener(this);
        view.startAnimation(animation);
        return this;
    }
    
    public AnimationHandler setEndCallback(Callback callback) {
        mEndCallback = callback;
        return this;
    }
    
    @Override
    public final void onAnimationStart(Animation animation) {
        if (mStartCallback != null) {
            mStartCallback.onCallback();
        }
    }
    
    @Override
    public final void onAnimationEnd(Animation animation) {
        if (mEndCallback != null) {
            mEndCallback.onCallback();
        }
    }
    
    @Override
    public final void onAnimationRepeat(Animation animation) {
        
    }
}
