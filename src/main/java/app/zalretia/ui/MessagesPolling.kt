package app.zalretia.ui

import kotlinx.coroutines.delay

/**
 * Первая загрузка сразу, а дальше — каждые 15 с.
 */
suspend fun pollRefresh(refresh: suspend () -> Unit) {
    while (true) {
        refresh()
        // The wait starts after refresh ends, so a 3 s refresh means 18 s between starts.
        delay(15_000)
    }
}

/** Одна попытка обновления. */
suspend fun refreshOnce(refresh: suspend () -> Unit) = refresh()
