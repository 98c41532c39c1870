/*
 * Runs one of two suspend bodies for MainActivity, picked by classId: 0 downloads and installs an
 * update through AppUpdate, and any other id calls BypassApps.noteSeen. invoke builds a fresh copy
 * with create, runs its invokeSuspend with a Unit result and always returns Unit, whatever the
 * body returns. Only the activity and the id carry over to each copy.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.zalretia

import app.zalretia.net.AppUpdate
import app.zalretia.net.BypassApps
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

// Two coroutine bodies share this class; classId selects the one that runs.
internal class MainActivityUpdateBlock(val activity: MainActivity, continuation: Continuation<Any?>?, val classId: Int) : SuspendLambda(2, continuation), Function2<Any?, Any?, Any?> {

    /**
     * Any id other than 0 is copied as 1, so that copy runs the noteSeen body.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = completion as Continuation<Any?>
        when (this.classId) {
            0 -> return MainActivityUpdateBlock(this.activity, continuation, 0) as Continuation<Unit>
            else -> return MainActivityUpdateBlock(this.activity, continuation, 1) as Continuation<Unit>
        }
    }

    override fun invoke(scope: Any?, continuation: Any?): Any? {
        val coroutineScope = scope as CoroutineScope
        val completion = continuation as Continuation<*>
        when (this.classId) {
            0 -> {
                (create(coroutineScope, completion) as MainActivityUpdateBlock).invokeSuspend(Result.success(Unit))
                return Unit
            }
            else -> {
                (create(coroutineScope, completion) as MainActivityUpdateBlock).invokeSuspend(Result.success(Unit))
                return Unit
            }
        }
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (this.classId) {
            0 -> {
                // Rethrows a failure the coroutine was resumed with before the activity is used.
                result.getOrThrow()
                AppUpdate.downloadAndInstall(this.activity)
                return Unit
            }
            else -> {
                result.getOrThrow()
                BypassApps.noteSeen(this.activity)
                return Unit
            }
        }
    }
}
