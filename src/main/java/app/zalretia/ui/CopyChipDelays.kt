package app.zalretia.ui

// «Скопировано» гаснет через 2,5 с.
suspend fun hideCopiedAfterDelay(copied: androidx.compose.runtime.MutableState<Boolean>) {
    // Nothing is shown, so no wait is spent.
    if (!copied.value) return
    kotlinx.coroutines.delay(2500)
    copied.value = false
}

// Заметка с флагом true гаснет через 4 с; с флагом false остаётся.
suspend fun clearNoteAfterDelay(state: androidx.compose.runtime.MutableState<Pair<String, Boolean>?>) {
    val current = state.value ?: return
    // Notes flagged false are never cleared here.
    if (!current.second) return
    kotlinx.coroutines.delay(4000)
    state.value = null
}
