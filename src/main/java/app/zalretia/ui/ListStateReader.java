/*
 * Wraps a LazyListState as a no-argument function whose answer classId picks: whether the list is
 * scrolling, or how many items its layout holds.
 */
package app.zalretia.ui;

import androidx.compose.foundation.lazy.LazyListState;

import kotlin.jvm.functions.Function0;

public final class ListStateReader implements Function0 {
    public final int classId;
    public final LazyListState listState;

    public ListStateReader(LazyListState listState, int classId) {
        this.classId = classId;
        this.listState = listState;
    }

    @Override
    public final Object invoke() {
        // Any classId other than 0 reads the total item count.
        switch (this.classId) {
            case 0:
                return Boolean.valueOf(this.listState.isScrollInProgress());
            default:
                return Integer.valueOf(this.listState.getLayoutInfo().getTotalItemsCount());
        }
    }
}
