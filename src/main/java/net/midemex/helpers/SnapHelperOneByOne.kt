/*
 * The view LinearSnapHelper would snap to is the start; the sign of the velocity on the scrolling
 * axis moves one position from it, or none at zero.
 */
package net.midemex.helpers

import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Snaps the category carousel to the next or previous card only, however hard the fling.
 */
class SnapHelperOneByOne : LinearSnapHelper() {

    override fun findTargetSnapPosition(
        layoutManager: RecyclerView.LayoutManager,
        velocityX: Int,
        velocityY: Int
    ): Int {
        val currentView = findSnapView(layoutManager) ?: return RecyclerView.NO_POSITION
        val currentPosition = layoutManager.getPosition(currentView)

        val velocity = if (layoutManager.canScrollHorizontally()) velocityX else velocityY
        val step = when {
            velocity > 0 -> 1
            velocity < 0 -> -1
            else -> 0
        }
        // Clamped to the list: a forward fling from the last of 5 items gives 5, which is kept at
        // 4.
        return (currentPosition + step).coerceIn(0, layoutManager.itemCount - 1)
    }
}
