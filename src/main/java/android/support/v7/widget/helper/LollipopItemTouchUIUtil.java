/*
 * Raises an item above its siblings while a swipe or drag is active and restores its elevation
 * when the item is cleared, moving the view by translation on every API level. onDraw saves the
 * original elevation in a view tag the first time it sees an active touch, and clearView reads
 * that tag back and removes it. Because the saved value lives only in that tag, clearView has to
 * run after the drawing calls for the same view to undo the raise.
 */
package android.support.v7.widget.helper;

import android.graphics.Canvas;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v7.recyclerview.R;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Lollipop implementation of {@link ItemTouchUIUtil}. Sets item elevation based
 * on the swipe/drag state and restores the original elevation when the state
 * clears.
 * <p>
 * The elevation of the view is set by looking at other views' elevations and
 * choosing a bigger value.
 * <p>
 * This implementation does not change the {@link View#setTranslationZ(float)}.
 */
class LollipopItemTouchUIUtil implements ItemTouchUIUtil {

    static final ItemTouchUIUtil INSTANCE = new LollipopItemTouchUIUtil();

    /**
     * Returns the largest elevation among the RecyclerView's children, skipping the item itself,
     * or 0 when there are no other children. Example: siblings at 2 and 4 give 4, so onDraw sets
     * the item to 5.
     */
    private static float findMaxElevation(RecyclerView recyclerView, View itemView) {
        final int childCount = recyclerView.getChildCount();
        float max = 0;
        for (int i = 0; i < childCount; i++) {
            final View child = recyclerView.getChildAt(i);
            if (child == itemView) {
                continue;
            }
            final float elevation = ViewCompat.getElevation(child);
            if (elevation > max) {
                max = elevation;
            }
        }
        return max;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView recyclerView, View view,
            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isCurrentlyActive) {
                Object originalElevation = view.getTag(R.id.item_touch_helper_previous_elevation);
                // The tag also acts as a flag: onDraw runs every frame, but the raise is computed
                // and stored only on the first active frame of a gesture.
                if (originalElevation == null) {
                    originalElevation = ViewCompat.getElevation(view);
                    final float newElevation = 1f + findMaxElevation(recyclerView, view);
                    ViewCompat.setElevation(view, newElevation);
                    view.setTag(R.id.item_touch_helper_previous_elevation, originalElevation);
                }
            }
        }
        // The translation is applied on every frame and API level, whether or not the touch is
        // active.
        view.setTranslationX(dX);
        view.setTranslationY(dY);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView recyclerView,
            View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {

    }

    @Override
    public void clearView(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Object tag = view.getTag(R.id.item_touch_helper_previous_elevation);
            // ViewCompat.getElevation returns a float that is boxed to Float when stored, so a tag
            // written by onDraw passes this check. Clearing the tag afterwards lets the next
            // gesture record a fresh elevation.
            if (tag != null && tag instanceof Float) {
                ViewCompat.setElevation(view, (Float) tag);
            }
            view.setTag(R.id.item_touch_helper_previous_elevation, null);
        }

        view.setTranslationX(0f);
        view.setTranslationY(0f);
    }

    @Override
    public void onSelected(View view) {
        // do nothing
    }
}
