package app.zalretia.ui;

import androidx.compose.foundation.lazy.LazyListState;

import kotlin.jvm.functions.Function0;

/**
 * Reads from the captured list state each time it is invoked.
 */
public final class ScrollMeterKt$MeasureScroll$2$1$$ExternalSyntheticLambda0 implements Function0 {
    public final int $r8$classId;
    public final LazyListState f$0;

    public ScrollMeterKt$MeasureScroll$2$1$$ExternalSyntheticLambda0(LazyListState lazyListState, int classId) {
        this.$r8$classId = classId;
        this.f$0 = lazyListState;
    }

    @Override
    public final Object invoke() {
        switch (this.$r8$classId) {
            // Id 0 reports whether a scroll is in progress, any other id the total item count.
            case 0:
                return Boolean.valueOf(this.f$0.isScrollInProgress());
            default:
                return Integer.valueOf(this.f$0.getLayoutInfo().getTotalItemsCount());
        }
    }
}
