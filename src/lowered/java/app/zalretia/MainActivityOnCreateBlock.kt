/*
 * Runs eight separate suspend bodies behind one two-argument SuspendLambda, picked by classId 0 to
 * 7. The coroutine machinery calls invoke with a scope and a continuation. invoke calls create to
 * build a fresh copy holding owner, text and classId, then runs that copy's invokeSuspend with a
 * Unit result. Each body takes its inputs only from owner and text, so create must carry over the
 * fields that body casts. For ids 1, 2 and 4, the scope passed to create is stored into owner. The
 * bodies send a message, publish a cursor animation job, register a lifecycle observer, report
 * read and shown events, list installed apps, ask for a bypass and redeem a voucher.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.zalretia

import android.content.Context
import android.util.Log
import androidx.compose.foundation.text.input.internal.CursorAnimationState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScopeImpl
import app.zalretia.net.Account
import app.zalretia.net.BypassApps
import app.zalretia.net.Content
import app.zalretia.net.LinkServiceConnectBlock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Several coroutine bodies share this class; classId selects the one that runs.
class MainActivityOnCreateBlock(
    owner: Any?,
    val text: Any?,
    continuation: Continuation<Any?>?,
    val classId: Int,
) : SuspendLambda(2, continuation), Function2<Any?, Any?, Any?> {
    /**
     * owner is mutable because create assigns the launching scope to it after construction for ids
     * 1, 2 and 4; for the other ids it keeps the activity, context or list given at construction.
     */
    var owner: Any? = owner

    /**
     * Leaves owner null; create uses this form only for the ids whose owner is filled with the
     * scope right afterwards.
     */
    constructor(text: Any?, continuation: Continuation<Any?>?, classId: Int) : this(null, text, continuation, classId)

    /**
     * Each branch casts owner and text to the types its body expects, so a wrong type fails with
     * ClassCastException before the body starts; the else branch always builds id 7, so any id
     * above 6 runs the voucher body.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = completion as Continuation<Any?>
        when (this.classId) {
            0 -> return MainActivityOnCreateBlock(this.owner as MainActivity, this.text as String, continuation, 0) as Continuation<Unit>
            1 -> return MainActivityOnCreateBlock(this.text as CursorAnimationState, continuation, 1).apply {
                owner = value
            } as Continuation<Unit>
            2 -> return MainActivityOnCreateBlock(this.text as LifecycleCoroutineScopeImpl, continuation, 2).apply {
                owner = value
            } as Continuation<Unit>
            3 -> return MainActivityOnCreateBlock(this.owner as MainActivity, this.text as Content.Msg, continuation, 3) as Continuation<Unit>
            4 -> return MainActivityOnCreateBlock(this.text as Context, continuation, 4).apply {
                owner = value
            } as Continuation<Unit>
            5 -> return MainActivityOnCreateBlock(this.owner as Context, this.text as BypassApps.Installed, continuation, 5) as Continuation<Unit>
            6 -> return MainActivityOnCreateBlock(this.owner as List<*>, this.text as Function3<*, *, *, *>, continuation, 6) as Continuation<Unit>
            else -> return MainActivityOnCreateBlock(this.owner as Context, this.text as MutableState<*>, continuation, 7) as Continuation<Unit>
        }
    }

    /**
     * Every branch builds a copy and runs it the same way; ids 2, 3 and 6 drop the body's value
     * and return Unit, while the rest return whatever invokeSuspend returned.
     */
    override fun invoke(scope: Any?, continuation: Any?): Any? {
        val coroutineScope = scope as CoroutineScope
        val completion = continuation as Continuation<*>
        when (this.classId) {
            0 -> return (create(coroutineScope, completion) as MainActivityOnCreateBlock).invokeSuspend(Result.success(Unit))
            1 -> return (create(coroutineScope, completion) as MainActivityOnCreateBlock).invokeSuspend(Result.success(Unit))
            2 -> {
                (create(coroutineScope, completion) as MainActivityOnCreateBlock).invokeSuspend(Result.success(Unit))
                return Unit
            }
            3 -> {
                (create(coroutineScope, completion) as MainActivityOnCreateBlock).invokeSuspend(Result.success(Unit))
                return Unit
            }
            4 -> return (create(coroutineScope, completion) as MainActivityOnCreateBlock).invokeSuspend(Result.success(Unit))
            5 -> return (create(coroutineScope, completion) as MainActivityOnCreateBlock).invokeSuspend(Result.success(Unit))
            6 -> {
                (create(coroutineScope, completion) as MainActivityOnCreateBlock).invokeSuspend(Result.success(Unit))
                return Unit
            }
            else -> return (create(coroutineScope, completion) as MainActivityOnCreateBlock).invokeSuspend(Result.success(Unit))
        }
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Stays true except in body 1, where it becomes false when another job is already stored.
        var published: Boolean = true
        when (this.classId) {
            0 -> {
                // Rethrows if the coroutine was resumed with a failure; every body begins with
                // this.
                result.getOrThrow()
                val context = this.owner as MainActivity
                val text = this.text as String
                // device_id from the private "device" preferences builds the per-device path; for
                // example, id abc posts the trimmed text as {"text": ...} to
                // /v1/devices/abc/messages/new.
                val id: String? = context.getSharedPreferences("device", 0).getString("device_id", null)
                // Without an id, the err.signin text from Content.t is returned instead of a
                // sendText result.
                if (id == null) return Content.t("err.signin", "Войдите заново.")
                return Content.sendText(context, "/v1/devices/" + id + "/messages/new", JSONObject().put("text", text.trim()).toString())
            }
            1 -> {
                result.getOrThrow()
                val scope = this.owner as CoroutineScope
                val state = this.text as CursorAnimationState
                // Takes and clears any earlier job, then passes it with the state to the
                // LinkServiceConnectBlock launched below.
                val oldJob: Job? = state.animationJob.getAndSet(null) as Job?
                val atomicReference = state.animationJob
                val coroutine = scope.launch(block = LinkServiceConnectBlock(oldJob, state, null, 12) as suspend CoroutineScope.() -> Unit)
                // Publish the new job unless another one got there first.
                while (!atomicReference.compareAndSet(null, coroutine)) {
                    // The loop ends with published true once compareAndSet stores the new job; if
                    // a different job is already there, it stops with false without storing this
                    // one.
                    if (atomicReference.get() != null) {
                        published = false
                        break
                    }
                }
                return published
            }
            2 -> {
                result.getOrThrow()
                val lifecycleCoroutineScopeImpl = this.text as LifecycleCoroutineScopeImpl
                val lifecycleRegistry = lifecycleCoroutineScopeImpl.lifecycle
                // The scope is added as an observer when the state is INITIALIZED or later; the
                // only lower state, DESTROYED, cancels the scope's Job instead.
                if (lifecycleRegistry.currentState >= Lifecycle.State.INITIALIZED) {
                    lifecycleRegistry.addObserver(lifecycleCoroutineScopeImpl)
                } else {
                    val job: Job? = (this.owner as CoroutineScope).coroutineContext[Job]
                    job?.cancel(null)
                }
                return Unit
            }
            3 -> {
                result.getOrThrow()
                // Reports this message's id as "read" with no extra data.
                Content.event(this.owner as MainActivity, (this.text as Content.Msg).id, "read", null)
                return Unit
            }
            4 -> {
                result.getOrThrow()
                val context = this.text as Context
                // Any exception from BypassApps.installed is caught and turned into an empty list,
                // so the caller never sees the failure.
                val apps = runCatching {
                    BypassApps.installed(context)
                }
                if (apps.isFailure) return emptyList<Any?>()
                return apps.getOrNull()
            }
            5 -> {
                result.getOrThrow()
                val context = this.owner as Context
                val installed = this.text as BypassApps.Installed
                var pkg: String? = installed.pkg
                var state: String? = null
                // A package name starting with "?" is not sent, and then only the label goes to
                // the server.
                if (installed.pkg.startsWith("?")) pkg = null
                val label: String = installed.label
                val id: String? = context.getSharedPreferences("device", 0).getString("device_id", null)
                if (id == null) {
                    return BypassApps.Ask.Err(Content.t("err.signin", "Войдите заново."))
                }
                // The label is trimmed and cut to 200 characters; a 250-character name sends its
                // first 200.
                val body = JSONObject().put("name", label.trim().take(200))
                if (pkg != null) body.put("package", pkg)
                val response = BypassApps.post(context, "/v1/devices/" + id + "/bypass/requests", body.toString())
                // post gives back a status code and a body text; the code -1 is handled below as
                // no connection.
                val first: Int = (response.first as Number).toInt()
                val second: String = response.second as String
                Log.i("Bypass", "ask " + pkg + " -> " + first)
                // The body may contain "muted until <seconds>"; the number is parsed for every
                // status but is used only for 429.
                val regex = Regex("muted until (\\d+)")
                val match: MatchResult? = regex.find(second)
                val mutedUntilText: String? = match?.groupValues?.get(1)
                val mutedUntil: Long? = mutedUntilText?.toLongOrNull()
                // On 200, a body that is not JSON leaves json null and yields Sent; a state of
                // "waiting" is checked before in_list.
                if (first == 200) {
                    val parsed = runCatching {
                        JSONObject(second)
                    }
                    val json: JSONObject? = parsed.getOrNull()
                    if (json != null) state = json.optString("state")
                    if (state == "waiting") return BypassApps.Ask.Waiting
                    return if (json != null && json.optBoolean("in_list")) BypassApps.Ask.InList else BypassApps.Ask.Sent
                } else if (first == 429) {
                    // A 429 without a parsable time gets the bypass.limit text; with a time, the
                    // %s in the msg.muted text is replaced by that time.
                    if (mutedUntil == null) return BypassApps.Ask.Err(Content.t("bypass.limit", "Сегодня просьб уже три. Если срочно — напишите нам в «Сообщения»."))
                    val format: String = Content.t("msg.muted", "Вы написали много сообщений подряд. Следующее можно отправить в %s. Мы всё прочитаем и ответим здесь.")
                    // Seconds are multiplied by 1000 into milliseconds and formatted as HH:mm with
                    // a Russian locale in the device's time zone; 1700000000 becomes
                    // Date(1700000000000).
                    val simpleDateFormat = SimpleDateFormat("HH:mm", Locale("ru"))
                    return BypassApps.Ask.Err(format.replace("%s", simpleDateFormat.format(Date(mutedUntil * 1000L))))
                } else if (first == 404 || first == 405) {
                    return BypassApps.Ask.Err(Content.t("bypass.old_server", "Пока не получилось. Напишите нам в «Сообщения» — добавим вручную."))
                } else if (first == -1) {
                    return BypassApps.Ask.Err(Content.t("err.network", "Нет связи с сервером. Попробуйте ещё раз."))
                } else {
                    return BypassApps.Ask.Err(Content.t("err.generic", "Не получилось. Попробуйте позже."))
                }
            }
            6 -> {
                result.getOrThrow()
                // Collects the messages that are neither mine nor read, then reports each id as
                // "shown" through the callback in list order; an element that is not a Content.Msg
                // throws.
                val iterator: Iterator<*> = (this.owner as List<*>).iterator()
                val unread = ArrayList<Any?>()
                while (iterator.hasNext()) {
                    val element: Any? = iterator.next()
                    val msg = element as Content.Msg
                    if (!msg.mine && !msg.read) unread.add(element)
                }
                val onEvent = this.text as Function3<Long, String, Any?, Any?>
                for (i in unread) {
                    onEvent.invoke((i as Content.Msg).id, "shown", null)
                }
                return Unit
            }
            else -> {
                result.getOrThrow()
                val context = this.owner as Context
                val state = this.text as MutableState<String>
                // Posts the trimmed code to /voucher and returns an Err result unchanged.
                val body = JSONObject().put("code", state.value.trim())
                val response = Account.call(context, "/voucher", body.toString())
                if (response is Account.R.Err) {
                    return response
                } else if (response is Account.R.Ok<*>) {
                    // On success the account is refreshed before paid_until is read; getLong
                    // throws JSONException if that key is missing or not a number.
                    Account.refresh(context)
                    return Account.R.Ok((response.v as JSONObject).getLong("paid_until"))
                } else {
                    // Only Err and Ok are handled; any other result type throws.
                    throw NoWhenBranchMatchedException()
                }
            }
        }
    }
}
