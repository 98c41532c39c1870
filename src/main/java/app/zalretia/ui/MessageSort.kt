package app.zalretia.ui

import app.zalretia.net.Content

/** Ordena los mensajes por su hora `at`, del más viejo al más nuevo. */
internal fun sortedByTime(msgs: List<Content.Msg>): List<Content.Msg> = msgs.sortedBy { it.at }
