package app.zalretia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/** Llama a [onResume] cada vez que la pantalla vuelve a primer plano; el observador se quita al salir. */
@Composable
internal fun RefreshOnResume(onResume: () -> Unit) {
    val owner = LocalLifecycleOwner.current
    // A new owner disposes and re-registers the observer.
    DisposableEffect(owner) {
        val ob = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) onResume() }
        // An observer added while already resumed receives ON_RESUME at once, so onResume also
        // runs on entry.
        owner.lifecycle.addObserver(ob)
        onDispose { owner.lifecycle.removeObserver(ob) }
    }
}
