package app.zalretia.ui

import android.content.Context
import app.zalretia.net.Account
import app.zalretia.net.AppUpdate
import app.zalretia.net.Content
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Код семьи для приглашений; при ошибке в заметку уходит её текст.
 */
suspend fun loadInviteCode(
    context: Context,
    invite: androidx.compose.runtime.MutableState<String?>,
    note: androidx.compose.runtime.MutableState<Pair<String, Boolean>?>,
) {
    // The request runs on IO. An error becomes a note flagged false, so clearNoteAfterDelay leaves
    // it shown.
    when (val r = withContext(Dispatchers.IO) { Account.inviteCode(context) }) {
        is Account.R.Ok -> invite.value = r.v as String?
        is Account.R.Err -> note.value = r.text to false
    }
}

suspend fun checkForUpdate(
    context: Context,
    hasUpdate: androidx.compose.runtime.MutableState<Boolean?>,
    note: androidx.compose.runtime.MutableState<String?>,
) {
    // The when below must cover NEW, LATEST and FAILED, because it is used as an expression.
    val check = withContext(Dispatchers.IO) { AppUpdate.checkNow(context) }
    // Only NEW gives true. LATEST and FAILED both give false, never null.
    hasUpdate.value = check == AppUpdate.Check.NEW
    note.value = when (check) {
        AppUpdate.Check.NEW -> null
        AppUpdate.Check.LATEST -> Content.t("upd.latest", "У вас последняя версия")
        AppUpdate.Check.FAILED -> Content.t("upd.check_failed", "Не удалось проверить. Попробуйте позже.")
    }
    // Итог проверки гаснет через 4 с, если новой версии нет.
    if (check == AppUpdate.Check.NEW) return
    delay(4000)
    note.value = null
}
