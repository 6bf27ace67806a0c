/*
 * A horizontally scrolling row of text tabs for the debug viewer. setTabs rebuilds one column per
 * title, with a label over a 2 dp underline. A tap, or a direct call to select, recolors every tab
 * so that only the chosen one uses the selected color, then scrolls that tab into view. The
 * selected index is held in mSelected and reset to -1 whenever the tabs are rebuilt, so nothing is
 * highlighted until select runs.
 */
package com.king.abm.internal.debugviewer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@Keep
class DebugViewerTabStrip extends HorizontalScrollView {

    public interface OnTabSelected { void onTabSelected(int index); }

    private final LinearLayout mRow;
    private final List<LinearLayout> mTabs = new ArrayList<>();
    private final DebugViewerColors mColors;
    private final float mDensity;
    /**
     * -1 means no tab is highlighted; select stores whatever int it gets, even one out of range.
     */
    private int mSelected = -1;
    private OnTabSelected mListener;

    public DebugViewerTabStrip(Context context) {
        super(context);
        mColors = DebugViewerColors.from(context);
        mDensity = context.getResources().getDisplayMetrics().density;
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        mRow = new LinearLayout(context);
        mRow.setOrientation(LinearLayout.HORIZONTAL);
        addView(mRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setTabs(String[] titles, OnTabSelected listener) {
        mListener = listener;
        mRow.removeAllViews();
        mTabs.clear();
        mSelected = -1;
        for (int i = 0; i < titles.length; i++) {
            LinearLayout tab = new LinearLayout(getContext());
            tab.setOrientation(LinearLayout.VERTICAL);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(dp(14), 0, dp(14), 0);

            TextView text = new TextView(getContext());
            text.setText(titles[i]);
            text.setTextSize(14f);
            text.setTypeface(null, Typeface.BOLD);
            text.setSingleLine(true);
            text.setGravity(Gravity.CENTER);
            text.setTextColor(mColors.textSecondary);
            // A height of 0 with weight 1 lets the label fill all the vertical space above the
            // fixed 2 dp indicator.
            tab.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1f));

            View indicator = new View(getContext());
            indicator.setBackgroundColor(Color.TRANSPARENT);
            tab.addView(indicator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(2)));

            final int index = i;
            // Selection is applied before the listener runs, so the listener already sees
            // selected() equal to index.
            tab.setOnClickListener(v -> {
                select(index);
                if (mListener != null) mListener.onTabSelected(index);
            });
            // Weight 1 with setFillViewport(true) shares spare width among the tabs when together
            // they are narrower than the strip; otherwise the row scrolls.
            mRow.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
            mTabs.add(tab);
        }
    }

    public void select(int index) {
        mSelected = index;
        for (int i = 0; i < mTabs.size(); i++) {
            LinearLayout tab = mTabs.get(i);
            // Relies on the child order built in setTabs: the label at 0, the indicator at 1.
            TextView text = (TextView) tab.getChildAt(0);
            View indicator = tab.getChildAt(1);
            boolean selected = i == index;
            text.setTextColor(selected ? mColors.tabSelectedText : mColors.textSecondary);
            indicator.setBackgroundColor(selected ? mColors.tabSelectedText : Color.TRANSPARENT);
        }
        
        // An out-of-range index such as -1 clears every highlight and skips scrolling.
        if (index >= 0 && index < mTabs.size()) {
            final View target = mTabs.get(index);
            // Posted so the tab bounds are read after layout, which may not have run yet right
            // after setTabs.
            post(() -> {
                int left = target.getLeft();
                int right = target.getRight();
                int scrollX = getScrollX();
                if (left < scrollX) {
                    smoothScrollTo(left, 0);
                } else if (right > scrollX + getWidth()) {
                    smoothScrollTo(right - getWidth(), 0);
                }
            });
        }
    }

    public int selected() { return mSelected; }

    private int dp(int v) {
        // For example, 14 at density 2.75 gives 38.5, which rounds to 39 px.
        return Math.round(v * mDensity);
    }
}
