/*
 * A RecyclerView that clears its adapter whenever it is detached from its window, so the view
 * stops referencing the adapter once it is off screen.
 */
package com.cydevia.lagudmasiv;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

@SuppressWarnings("unused")
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the item views currently shown.
        swapAdapter(null, true);
    }
}
