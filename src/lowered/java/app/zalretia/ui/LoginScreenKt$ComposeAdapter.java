/*
 * Defers one composable call. Each instance stores up to three arguments, an int of flags and a
 * kind number. When invoked with a GapComposer, it casts the stored arguments to the types the
 * chosen target expects and calls that target. Kinds 0 to 10 each map to a fixed target, any other
 * kind goes to Diag.LifecycleStartEffectImpl, and every branch returns Unit.INSTANCE.
 */
package app.zalretia.ui;

import androidx.compose.foundation.contextmenu.ContextMenuColors;
import androidx.compose.foundation.contextmenu.ContextMenuUiKt;
import androidx.compose.foundation.lazy.LazyListItemProviderImpl;
import androidx.compose.foundation.lazy.layout.LazyLayoutKt;
import androidx.compose.foundation.lazy.layout.LazySaveableStateHolder;
import androidx.compose.foundation.text.TextLinkScope;
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuSession;
import androidx.compose.foundation.text.contextmenu.internal.DefaultTextContextMenuDropdownProvider_androidKt;
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider;
import androidx.compose.foundation.text.selection.OffsetProvider;
import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.runtime.Updater;
import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.runtime.saveable.SaveableStateHolderImpl;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.Modifier;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.compose.LifecycleStartStopEffectScope;

import app.zalretia.net.Diag;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.math.MathKt;

/** Вызов composable-функции с сохранёнными аргументами; {@code kind} выбирает функцию. */
public final class LoginScreenKt$ComposeAdapter implements Function2 {
    
        /**
         * Copies the stored fields into locals, then dispatches on kind. The composer argument
         * must be a GapComposer, or the cast throws ClassCastException.
         */
        public Object invoke(Object composer, Object changed) {
            final int flags = this.flags;
            final Object second = this.second;
            final Object third = this.third;
            final Unit unit = Unit.INSTANCE;
            final Object first = this.first;
        
            switch (this.kind) {
                case 0 -> {
                    // Kind 0 passes flags as an ordinary int argument and gives updateChangedFlags
                    // the fixed value 3505, so the stored flags never reach the changed-flags slot
                    // here.
                    LandscapeKt.Field_7ote9jU((String) first, (String) second, flags, (Function1) third, (GapComposer) composer, Updater.updateChangedFlags(3505));
                    return unit;
                }
                case 1 -> {
                    // Kind 1 gives updateChangedFlags a constant 1 and forwards flags as a
                    // separate last argument. The first constructor sets this kind and stores its
                    // defaults parameter in flags.
                    ContextMenuUiKt.ContextMenuColumnBuilder((Modifier) first, (ContextMenuColors) second, (Function1) third, (GapComposer) composer, Updater.updateChangedFlags(1), flags);
                    return unit;
                }
                case 2 -> {
                    // Kinds 2, 4 to 8, 10 and the default OR the low bit into flags before calling
                    // updateChangedFlags, so stored flags 4 becomes 5.
                    ContextMenuUiKt.ContextMenuColumn((ContextMenuColors) first, (Modifier) second, (ComposableLambdaImpl) third, (GapComposer) composer, Updater.updateChangedFlags(flags | 1));
                    return unit;
                }
                case 3 -> {
                    // Kind 3 passes second and third without casts, passes flags as a plain int,
                    // and uses a constant 1 for the changed flags.
                    LazyLayoutKt.SkippableItem_JVlU9Rs((LazyListItemProviderImpl) first, this.second, flags, this.third, (GapComposer) composer, Updater.updateChangedFlags(1));
                    return unit;
                }
                // Kinds 4 and 10 both call SaveableStateProvider on first. They differ only in the
                // receiver type, LazySaveableStateHolder here and SaveableStateHolderImpl there.
                case 4 -> {
                    ((LazySaveableStateHolder) first).SaveableStateProvider(second, (ComposableLambdaImpl) third, (GapComposer) composer, Updater.updateChangedFlags(flags | 1));
                    return unit;
                }
                // second must be an object array, or the cast throws.
                case 5 -> {
                    ((TextLinkScope) first).StyleAnnotation((Object[]) second, (Function1) third, (GapComposer) composer, Updater.updateChangedFlags(flags | 1));
                    return unit;
                }
                case 6 -> {
                    DefaultTextContextMenuDropdownProvider_androidKt.OpenContextMenu((TextContextMenuSession) first, (TextContextMenuDataProvider) second, (Function0) third, (GapComposer) composer, Updater.updateChangedFlags(flags | 1));
                    return unit;
                }
                case 7 -> {
                    MathKt.ProvideBasicTextContextMenu((Modifier) first, (ProvidableCompositionLocal) second, (ComposableLambdaImpl) third, (GapComposer) composer, Updater.updateChangedFlags(flags | 1));
                    return unit;
                }
                case 8 -> {
                    MathKt.HandlePopup((OffsetProvider) first, (Alignment) second, (ComposableLambdaImpl) third, (GapComposer) composer, Updater.updateChangedFlags(flags | 1));
                    return unit;
                }
                // Kind 9 invokes the stored lambda itself with second and third. Here the low bit
                // is set on the result of updateChangedFlags(flags), not on flags before the call.
                case 9 -> {
                    ((ComposableLambdaImpl) first).invoke(second, third, (GapComposer) composer, Updater.updateChangedFlags(flags) | 1);
                    return unit;
                }
                case 10 -> {
                    ((SaveableStateHolderImpl) first).SaveableStateProvider(second, (ComposableLambdaImpl) third, (GapComposer) composer, Updater.updateChangedFlags(flags | 1));
                    return unit;
                }
                // Any kind outside 0 to 10 lands here and is not rejected. first and second must
                // then be a LifecycleOwner and a LifecycleStartStopEffectScope.
                default -> {
                    LifecycleOwner owner = (LifecycleOwner) first;
                    LifecycleStartStopEffectScope effectScope = (LifecycleStartStopEffectScope) second;
                    Diag.LifecycleStartEffectImpl(owner, effectScope, (Function1) third, (GapComposer) composer, Updater.updateChangedFlags(flags | 1));
                    return unit;
                }
            }
        }
        /**
         * Goes into updateChangedFlags for most kinds, but kinds 0, 1 and 3 pass it as an ordinary
         * argument.
         */
        public final int flags;
        public final Object first;
        public final Object second;
        public final Object third;
        /**
         * Chosen at construction and never changed. It alone decides the branch taken in invoke.
         */
        public final int kind;
        public LoginScreenKt$ComposeAdapter(Modifier modifier, ContextMenuColors colors, Function1 content, int changed, int defaults) {
            this.kind = 1;
            this.first = modifier;
            this.second = colors;
            this.third = content;
            this.flags = defaults;
        }
        /**
         * Takes flags between second and third, the same order as the calls in kinds 0 and 3.
         */
        public LoginScreenKt$ComposeAdapter(Object first, Object second, int flags, Object third, int mask, int kind) {
            this.kind = kind;
            this.first = first;
            this.second = second;
            this.flags = flags;
            this.third = third;
        }
        /**
         * Takes flags after all three arguments and stores the caller's kind unchanged.
         */
        public LoginScreenKt$ComposeAdapter(Object first, Object second, Object third, int flags, int kind) {
            this.kind = kind;
            this.first = first;
            this.second = second;
            this.third = third;
            this.flags = flags;
        }
    }
