/*
 * Suspend lambdas that follow the link state: ConnClock.start launches kind 0, and classId is
 * fixed per instance. create builds a fresh instance of the same kind for a new continuation, and
 * invoke builds that copy and runs invokeSuspend on it. Kinds 0 and 1 are state machines on label:
 * at label 0 they set label to 1 and collect LinkService.state, kind 0 into
 * ConnClockStateCollector and kind 1 into a TunnelBytesWatchCollector. Kind 2 returns whether the
 * integer it was created with is positive.
 */
package app.zalretia.ui;

import app.zalretia.net.LinkService;
import app.zalretia.net.TunnelBytesWatchCollector;

import kotlin.KotlinNothingValueException;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.flow.StateFlow;

/** Suspend lambdas selected by {@link #classId}: link state collectors and a positive-value check. */
public final class ConnClockStart extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * For kinds 0 and 1 this is the resume point, with 0 meaning not started and 1 meaning
     * collecting; kind 2 stores its checked value here instead.
     */
    public int label;
    public final int classId;

    public ConnClockStart(int arity, Continuation continuation, int classId) {
        super(arity, continuation);
        this.classId = classId;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        switch (classId) {
            case 0:
                return new ConnClockStart(2, continuation, 0);
            case 1:
                return new ConnClockStart(2, continuation, 1);
            default: {
                ConnClockStart check = new ConnClockStart(2, continuation, 2);
                // For this kind, label carries the checked value
                check.label = ((Number) value).intValue();
                return check;
            }
        }
    }

    @Override
    public final Object invoke(Object first, Object second) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        Unit unit = Unit.INSTANCE;
        switch (classId) {
            case 0: {
                ((ConnClockStart) create((CoroutineScope) first, (Continuation) second)).invokeSuspend(unit);
                return suspended;
            }
            case 1: {
                ((ConnClockStart) create((CoroutineScope) first, (Continuation) second)).invokeSuspend(unit);
                return suspended;
            }
            default: {
                int value = ((Number) first).intValue();
                Continuation continuation = (Continuation) second;
                // Kind 2 returns invokeSuspend's Boolean directly: first = 3 yields true, while 0
                // or -1 yields false.
                return ((ConnClockStart) create(value, continuation)).invokeSuspend(unit);
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        switch (classId) {
            case 0: {
                int label = this.label;
                if (label != 0) {
                    if (label != 1) {
                        throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
                    }
                    ResultKt.throwOnFailure(result);
                    // StateFlow.collect never returns normally, so a resume without a failure
                    // still ends in KotlinNothingValueException.
                    throw new KotlinNothingValueException();
                }
                ResultKt.throwOnFailure(result);
                StateFlow state = LinkService.state;
                // label is set before collect so that any resumption lands in the label-1 branch
                // above.
                this.label = 1;
                state.collect(ConnClockStateCollector.INSTANCE, this);
                return suspended;
            }
            case 1: {
                int label = this.label;
                if (label != 0) {
                    if (label != 1) {
                        throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
                    }
                    ResultKt.throwOnFailure(result);
                    throw new KotlinNothingValueException();
                }
                ResultKt.throwOnFailure(result);
                // The flag starts true and is passed to the collector by reference, so any change
                // the collector makes lasts across emissions.
                Ref.BooleanRef firstEmission = new Ref.BooleanRef();
                firstEmission.element = true;
                StateFlow state = LinkService.state;
                TunnelBytesWatchCollector collector = new TunnelBytesWatchCollector(0, firstEmission);
                this.label = 1;
                state.collect(collector, this);
                return suspended;
            }
            default:
                ResultKt.throwOnFailure(result);
                // label holds the value stored by create, so 5 gives true and 0 gives false.
                return this.label > 0;
        }
    }
}
