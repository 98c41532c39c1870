/*
 * Handles the login button. Each invoke hands the shared coroutine scope, loading state and error
 * state to LandscapeKt.LoginScreen$run, together with an action built from api and the email state
 * and a completion callback. kind is fixed by which constructor was used and selects which action
 * and callback are passed. All states are held by reference, so they are shared with whoever built
 * the instance.
 */
package app.zalretia.ui;

import androidx.compose.runtime.MutableState;

import app.zalretia.MainActivity$$ExternalSyntheticLambda27;
import app.zalretia.MainActivity$$ExternalSyntheticLambda3;
import app.zalretia.MainActivity$$ExternalSyntheticLambda5;
import app.zalretia.net.AuthApi;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.Regex$$ExternalSyntheticLambda1;
import kotlin.text.StringsKt;

import kotlinx.coroutines.CoroutineScope;

/* Действие кнопки входа; kind выбирает вариант. */
public final class LoginScreenKt$LoginAction implements Function0 {
        /**
         * Kind 0 checks the email text at each invoke, so the branch follows what is typed at tap
         * time. Kind 1 skips the check entirely.
         */
        public Object invoke() {
            switch (kind) {
                case 0:
                    // «@» в поле — вход по e-mail
                    if (StringsKt.contains((String) emailState.getValue(), "@", false)) {
                        LandscapeKt.LoginScreen$run(scope, loadingState, errorState, new MainActivity$$ExternalSyntheticLambda3(api, emailState), new MainActivity$$ExternalSyntheticLambda5(emailState, hintState, 8));
                    } else {
                        // Without "@", the action is built from api and emailState with the
                        // constant 19, and onDone is passed as completion.
                        LandscapeKt.LoginScreen$run(scope, loadingState, errorState, new Regex$$ExternalSyntheticLambda1(19, api, emailState), onDone);
                    }
                    return Unit.INSTANCE;
                default:
                    // Kind 1 always uses an action built from api, emailState and hintState, and
                    // completes with onDone.
                    LandscapeKt.LoginScreen$run(scope, loadingState, errorState, new MainActivity$$ExternalSyntheticLambda27(api, emailState, hintState), onDone);
                    return Unit.INSTANCE;
            }
        }
        public final int kind;
        public final Function0 onDone;
        public final AuthApi api;
        public final MutableState emailState;
        public final MutableState hintState;
        public final CoroutineScope scope;
        public final MutableState loadingState;
        public final MutableState errorState;
        /**
         * The two constructors differ only in the order of emailState and api. The static types of
         * the second and third arguments pick the overload, and the overload fixes kind at 0 or 1.
         */
        public LoginScreenKt$LoginAction(Function0 onDone, MutableState emailState, AuthApi api, MutableState hintState, CoroutineScope scope, MutableState loadingState, MutableState errorState) {
            this.kind = 0;
            this.onDone = onDone;
            this.emailState = emailState;
            this.api = api;
            this.hintState = hintState;
            this.scope = scope;
            this.loadingState = loadingState;
            this.errorState = errorState;
        }
        /**
         * Same fields as the kind 0 constructor, but kind is fixed at 1.
         */
        public LoginScreenKt$LoginAction(Function0 onDone, AuthApi api, MutableState emailState, MutableState hintState, CoroutineScope scope, MutableState loadingState, MutableState errorState) {
            this.kind = 1;
            this.onDone = onDone;
            this.api = api;
            this.emailState = emailState;
            this.hintState = hintState;
            this.scope = scope;
            this.loadingState = loadingState;
            this.errorState = errorState;
        }
    }
