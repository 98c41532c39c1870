/*
 * Lifecycle observer whose behaviour depends on classId. With 0 it flushes a ScrollMeter when its
 * owner stops. With any other value it lets a SavedStateRegistryImpl save state only between start
 * and stop. MeterOrStateDisposeResult removes the classId 0 form from its lifecycle when disposed.
 */
package app.zalretia.ui;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.savedstate.internal.SavedStateRegistryImpl;

public final class FlushOrSaveStateObserver implements LifecycleEventObserver {
    /**
     * Picks the branch in onStateChanged and fixes the type that target is cast to there, so
     * classId and target must be given as a matching pair.
     */
    public final int classId;
    public final Object target;

    public FlushOrSaveStateObserver(int classId, Object target) {
        this.classId = classId;
        this.target = target;
    }

    @Override
    public final void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        switch (classId) {
            case 0:
                ScrollMeter scrollMeter = (ScrollMeter) target;
                // Only ON_STOP triggers a flush; every other event is ignored.
                if (event == Lifecycle.Event.ON_STOP) {
                    scrollMeter.flush();
                    return;
                }
                return;
            default:
                SavedStateRegistryImpl savedStateRegistryImpl = (SavedStateRegistryImpl) target;
                // Saving is allowed from ON_START until ON_STOP; events other than these two leave
                // the flag unchanged.
                if (event == Lifecycle.Event.ON_START) {
                    savedStateRegistryImpl.isAllowingSavingState = true;
                    return;
                } else if (event == Lifecycle.Event.ON_STOP) {
                    savedStateRegistryImpl.isAllowingSavingState = false;
                    return;
                } else {
                    return;
                }
        }
    }
}
