/*
 * Recomposition restarts land here and run MeasureScroll again with the stored list state and
 * flags built from the fixed value 49, whatever classId holds.
 */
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
public final class MeasureScrollRestartLambda implements Function2 {
    public final int classId;
    public final LazyListState listState;

    /**
     * The changed argument is not stored, so only the list state and classId survive construction.
     */
    public MeasureScrollRestartLambda(LazyListState lazyListState, int changed, int classId) {
        this.classId = classId;
        this.listState = lazyListState;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        LazyListState lazyListState = this.listState;
        // Both casts fail with ClassCastException if the composer is not a GapComposer or changed
        // is not an Integer.
        GapComposer gapComposer = (GapComposer) composer;
        ((Integer) changed).intValue();
        Unit unit = Unit.INSTANCE;
        switch (classId) {
            case 0:
                // The caller's changed value plays no part in these flags.
                LandscapeKt.MeasureScroll(lazyListState, gapComposer, Updater.updateChangedFlags(49));
                return unit;
            default:
                LandscapeKt.MeasureScroll(lazyListState, gapComposer, Updater.updateChangedFlags(49));
                return unit;
        }
    }
}
