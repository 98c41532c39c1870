/*
 * DisposableEffectResult whose dispose undoes one of four setups, chosen by classId. These are a
 * scroll meter tied to a lifecycle, an entry in a snapshot list and a size map, a saveable-state
 * registry, and a lifecycle observer with a stop-or-dispose effect. The casts in dispose fix what
 * owner, observer and meter must hold for each classId.
 */
package app.zalretia.ui;

import androidx.activity.compose.BackHandlerKt$BackHandler$lambda$3$0$$inlined$onStopOrDispose$1;
import androidx.compose.animation.AnimatedContentTransitionScopeImpl;
import androidx.compose.runtime.DisposableEffectResult;
import androidx.compose.runtime.saveable.SaveableStateHolderImpl;
import androidx.compose.runtime.saveable.SaveableStateRegistryWrapper;
import androidx.compose.runtime.snapshots.SnapshotStateList;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.compose.LifecycleEffectKt$$ExternalSyntheticLambda3;

import java.util.Map;

import kotlin.text.Regex;

public final class MeterOrStateDisposeResult implements DisposableEffectResult {
    public final int classId;
    public final Object owner;
    public final Object observer;
    public final Object meter;

    /**
     * Parameter order differs from field order: classId comes last here.
     */
    public MeterOrStateDisposeResult(Object owner, Object obs, Object meter, int classId) {
        this.classId = classId;
        this.owner = owner;
        this.observer = obs;
        this.meter = meter;
    }

    @Override
    public final void dispose() {
        Object obs = this.observer;
        switch (classId) {
            case 0:
                ((LifecycleOwner) owner).getLifecycle().removeObserver((FlushOrSaveStateObserver) obs);
                ScrollMeter scrollMeter = (ScrollMeter) meter;
                try {
                    // The frame-metrics listener is detached before flush, so frames do not keep
                    // recording into the batch being summarized. A failure to detach is swallowed
                    // so that flush and the thread shutdown still run.
                    scrollMeter.window.removeOnFrameMetricsAvailableListener(scrollMeter.listener);
                } catch (Throwable ignored) {}
                scrollMeter.flush();
                // The delivery thread is stopped last; quitSafely lets messages that are already
                // due run before the looper ends.
                scrollMeter.thread.quitSafely();
                return;
            case 1:
                SnapshotStateList snapshotStateList = (SnapshotStateList) owner;
                // Both the list and the size map use the same observer object as their key.
                snapshotStateList.remove(obs);
                ((AnimatedContentTransitionScopeImpl) meter).targetSizeMap.remove(obs);
                return;
            case 2:
                SaveableStateHolderImpl saveableStateHolderImpl = (SaveableStateHolderImpl) owner;
                SaveableStateRegistryWrapper removed = (SaveableStateRegistryWrapper) saveableStateHolderImpl.registries.remove(obs);
                SaveableStateRegistryWrapper wrapper = (SaveableStateRegistryWrapper) meter;
                // State is saved only if the registry removed under this key is the wrapper held
                // here; otherwise nothing is saved.
                if (removed == wrapper) {
                    Map map = saveableStateHolderImpl.savedStates;
                    Map performSave = wrapper.performSave();
                    // An empty save drops any old saved entry for the key instead of storing an
                    // empty map.
                    if (performSave.isEmpty()) {
                        map.remove(obs);
                        return;
                    } else {
                        map.put(obs, performSave);
                        return;
                    }
                }
                return;
            default:
                ((LifecycleOwner) owner).getLifecycle().removeObserver((LifecycleEffectKt$$ExternalSyntheticLambda3) obs);
                Regex regex = (Regex) meter;
                // After the observer is removed, the object in meter's nativePattern field, if
                // non-null, has its stop-or-dispose effect run.
                BackHandlerKt$BackHandler$lambda$3$0$$inlined$onStopOrDispose$1 effect = (BackHandlerKt$BackHandler$lambda$3$0$$inlined$onStopOrDispose$1) regex.nativePattern;
                if (effect != null) {
                    effect.runStopOrDisposeEffect();
                }
                return;
        }
    }
}
