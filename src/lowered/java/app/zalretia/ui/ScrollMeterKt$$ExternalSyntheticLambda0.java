package app.zalretia.ui;

import androidx.compose.foundation.lazy.LazyListState;
import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Recomposition lambda that calls MeasureScroll again with the captured list state. Both classId
 * branches make the same call.
 */
public final class ScrollMeterKt$$ExternalSyntheticLambda0 implements Function2 {
    public final int $r8$classId;
    public final LazyListState f$0;

    public ScrollMeterKt$$ExternalSyntheticLambda0(LazyListState lazyListState, int changed, int classId) {
        this.$r8$classId = classId;
        this.f$0 = lazyListState;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        int classId = this.$r8$classId;
        LazyListState lazyListState = this.f$0;
        GapComposer gapComposer = (GapComposer) composer;
        ((Integer) changed).intValue();
        Unit unit = Unit.INSTANCE;
        switch (classId) {
            case 0:
                LandscapeKt.MeasureScroll(lazyListState, gapComposer, Updater.updateChangedFlags(49));
                return unit;
            default:
                LandscapeKt.MeasureScroll(lazyListState, gapComposer, Updater.updateChangedFlags(49));
                return unit;
        }
    }
}
