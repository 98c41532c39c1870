package app.zalretia.ui

import app.zalretia.net.Content

// Переключает выбор темы по её номеру.
fun toggleThreadSelection(
    selected: androidx.compose.runtime.MutableState<Set<Long>>,
    row: FeedRow.Thread,
) {
    val number = row.thread.n
    // A new set is assigned each time, so the state registers the change.
    selected.value =
        if (selected.value.contains(number)) selected.value - number else selected.value + number
}

// Чужое непрочитанное сообщение отмечается прочитанным.
fun markMessageRead(onRead: (Long, String, String?) -> Unit, m: Content.Msg) {
    if (!m.mine && !m.read) onRead(m.id, "read", null)
}
