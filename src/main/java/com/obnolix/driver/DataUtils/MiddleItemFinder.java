/*
 * Finds the item a list has settled on. On each scroll-state change that matches controlState, it
 * measures every attached child along the layout's orientation and passes the nearest child's
 * adapter position to the callback. Only children currently laid out are compared, so the reported
 * item is always one on screen.
 */
package com.obnolix.driver.DataUtils;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * When the list's scroll state becomes controlState (e.g. RecyclerView.SCROLL_STATE_IDLE, 0),
 * reports the adapter position of the child whose centre is nearest the list's centre.
 */
public class MiddleItemFinder extends RecyclerView.OnScrollListener {

    private LinearLayoutManager layoutManager;
    private MiddleItemCallback callback;
    private int controlState;

    public interface MiddleItemCallback {
        void scrollFinished(int middleElement);
    }

    public MiddleItemFinder(Context context, LinearLayoutManager layoutManager, MiddleItemCallback callback, int controlState) {
        this.layoutManager = layoutManager;
        this.callback = callback;
        this.controlState = controlState;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if (newState != controlState)
            return;
        boolean horizontal = layoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL;
        // Centres are measured in the list's own coordinates, as the child edges are; a 1000 px
        // wide list has its centre at 500.
        int centre = (horizontal ? recyclerView.getWidth() : recyclerView.getHeight()) / 2;
        int middle = RecyclerView.NO_POSITION;
        int nearest = Integer.MAX_VALUE;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            int childCentre = horizontal ? (child.getLeft() + child.getRight()) / 2 : (child.getTop() + child.getBottom()) / 2;
            // The strict < keeps the first child on a tie. In that 1000 px list, centres 300 and
            // 700 both lie 200 away, so the lower child index wins.
            if (Math.abs(childCentre - centre) < nearest) {
                nearest = Math.abs(childCentre - centre);
                middle = layoutManager.getPosition(child);
            }
        }
        // With no attached children, nothing is reported.
        if (middle != RecyclerView.NO_POSITION)
            callback.scrollFinished(middle);
    }
}
