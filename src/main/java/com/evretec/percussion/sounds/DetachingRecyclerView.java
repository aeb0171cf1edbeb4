package com.evretec.percussion.sounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * DetachingRecyclerView is a RecyclerView that clears its Adapter when it is detached from window.
 */
public class DetachingRecyclerView extends RecyclerView {
    /**
     * Construct a DetachingRecyclerView in the specified context.
     *
     * @param context is the context for the new DetachingRecyclerView.
     */
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    /**
     * Construct a DetachingRecyclerView in the specified context from attributes
     * specified in the given AttributeSet.
     *
     * @param context is the context for the new DetachingRecyclerView.
     * @param attrs contains the attributes for the new DetachingRecyclerView.
     */
    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Construct a DetachingRecyclerView in the specified context from attributes
     * specified in the given AttributeSet.
     *
     * @param context is the context for the new DetachingRecyclerView.
     * @param attrs contains the attributes for the new DetachingRecyclerView.
     * @param defaultStyle specifies the default style for the new DetachingRecyclerView.
     */
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    /**
     * Clears the adapter on every detach, so a reattached view shows nothing until an adapter is
     * set again.
     */
    @Override
    public void onDetachedFromWindow() {
        // The base class finishes its own detach work before the adapter is removed.
        super.onDetachedFromWindow();
        // Passing true removes the current item views and recycles them rather than leaving them
        // attached.
        swapAdapter(null, true);
    }
}
