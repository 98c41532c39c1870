/*
 * Each instance runs one of several composable bodies, chosen by the classId fixed at
 * construction, and invoke reads its three arguments as an optional receiver, the GapComposer and
 * the changed bit flags. Cases 0, 3 and 4 draw one line of text, case 1 draws a context-menu
 * divider bar, case 2 calls a passed composable, and any other id draws the world scene for
 * Conn.Off. Every branch follows the same order: read changed, fold in the receiver's change state
 * where there is a receiver, then either emit content or call skipToGroupEnd, and return Unit.
 */
package app.zalretia.ui;

import androidx.compose.foundation.ImageKt;
import androidx.compose.foundation.contextmenu.ContextMenuColors;
import androidx.compose.foundation.contextmenu.ContextMenuSpec;
import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.foundation.layout.BoxWithConstraintsScopeImpl;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.GapComposer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.ColorKt;
import androidx.compose.ui.platform.CompositionLocalsKt;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.unit.Density;

import app.zalretia.net.Content;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/** Composable lambdas of several screens, selected by {@link #classId}. */
public final class WindowsComposableLambdas implements Function3 {
    /**
     * Ids 0 to 4 pick a body in invoke; every other value, negative ones included, falls to the
     * default world-scene branch.
     */
    public final int classId;

    public WindowsComposableLambdas(int classId) {
        this.classId = classId;
    }

    @Override
    public final Object invoke(Object receiver, Object composerArg, Object changedArg) {
        Modifier.Companion companion = Modifier.Companion;
        Unit unit = Unit.INSTANCE;
        switch (classId) {
            case 0: {
                // "Loading more" list item
                GapComposer composer = (GapComposer) composerArg;
                int changed = (Integer) changedArg;
                // The second argument is false only when bit 4 of changed is set and bit 0 is
                // clear: changed 16 gives 16 & 0x11 = 16, so false, while 0 or 17 give true.
                if (composer.shouldExecute(changed & 1, (changed & 0x11) != 16)) {
                    // Passes the key and the inline text to Content.t, styles the result with
                    // WindowsKt.small and gives no modifier.
                    TextKt.Text_Nvy7gAk(Content.t("more.loading",
                            "\u0417\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u043c\u2026"), null, 0L, 0L, 0L, null,
                            0L, 0, false, 0, 0, WindowsKt.small, composer, 0, 12582912, 131070);
                } else {
                    // Taken when shouldExecute returns false, so nothing is emitted for this
                    // group.
                    composer.skipToGroupEnd();
                }
                return unit;
            }
            case 1: {
                // Context menu divider
                ContextMenuColors colors = (ContextMenuColors) receiver;
                GapComposer composer = (GapComposer) composerArg;
                int changed = (Integer) changedArg;
                // Bits 1 and 2 of changed describe the receiver; when the caller left them at 0,
                // composer.changed decides, adding 4 if colors differs from the last composition
                // and 2 if it matches.
                if ((changed & 6) == 0) {
                    changed |= composer.changed(colors) ? 4 : 2;
                }
                // Example: changed 16 with colors unchanged becomes 18, and 18 & 0x13 = 18 gives
                // false; with colors changed it becomes 20, and 20 & 0x13 = 16 gives true.
                if (composer.shouldExecute(changed & 1, (changed & 0x13) != 18)) {
                    // The modifier is built from the inside out: vertical padding of
                    // DividerVerticalPadding (mask 1 leaves horizontal at its default), full
                    // width, DividerHeight tall, then a rectangle filled with colors.iconColor,
                    // and the Box has no content.
                    BoxKt.Box(ImageKt.background_bw27NRU(SizeKt.height_3ABfNKs(SizeKt.fillMaxWidth(SizeKt.padding_VpY3zN4$default(companion,
                            0.0F, ContextMenuSpec.DividerVerticalPadding, 1), 1.0F), ContextMenuSpec.DividerHeight),
                            colors.iconColor, ColorKt.RectangleShape), composer, 0);
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
            }
            case 2: {
                // Invokes the given content
                Function2 content = (Function2) receiver;
                GapComposer composer = (GapComposer) composerArg;
                int changed = (Integer) changedArg;
                if ((changed & 6) == 0) {
                    // changedInstance compares the lambda instance itself, so a new content lambda
                    // adds 4 and the same one adds 2.
                    changed |= composer.changedInstance(content) ? 4 : 2;
                }
                if (composer.shouldExecute(changed & 1, (changed & 0x13) != 18)) {
                    // Only bits 1 to 3 of changed are forwarded to content; for example 0x16
                    // becomes 6.
                    content.invoke(composer, changed & 0xe);
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
            }
            case 3: {
                GapComposer composer = (GapComposer) composerArg;
                int changed = (Integer) changedArg;
                if (composer.shouldExecute(changed & 1, (changed & 0x11) != 16)) {
                    String text = Content.t("more.loading",
                            "\u0417\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u043c\u2026");
                    // Uses the same key as case 0, but with BypassScreenKt.small and 12 dp of
                    // vertical padding.
                    TextStyle small = BypassScreenKt.small;
                    TextKt.Text_Nvy7gAk(text, SizeKt.padding_VpY3zN4$default(companion, 0.0F, 12.0F, 1), 0L, 0L, 0L,
                            null, 0L, 0, false, 0, 0, small, composer, 48, 12582912, 131068);
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
            }
            case 4: {
                GapComposer composer = (GapComposer) composerArg;
                int changed = (Integer) changedArg;
                if (composer.shouldExecute(changed & 1, (changed & 0x11) != 16)) {
                    // The layout matches case 3; only the text key and inline text differ.
                    String text = Content.t("bypass.nothing",
                            "\u041d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u043d\u0430\u0448\u043b\u043e\u0441\u044c. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043d\u0430\u043f\u0438\u0441\u0430\u0442\u044c \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u0435.");
                    TextStyle small = BypassScreenKt.small;
                    TextKt.Text_Nvy7gAk(text, SizeKt.padding_VpY3zN4$default(companion, 0.0F, 12.0F, 1), 0L, 0L, 0L,
                            null, 0L, 0, false, 0, 0, small, composer, 48, 12582912, 131068);
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
            }
            default: {
                // Offline world scene sized to the available height
                BoxWithConstraintsScopeImpl scope = (BoxWithConstraintsScopeImpl) receiver;
                GapComposer composer = (GapComposer) composerArg;
                int changed = (Integer) changedArg;
                // Folds in whether the scope compares unequal to the previous one, so a new scope
                // makes the body run again.
                if ((changed & 6) == 0) {
                    changed |= composer.changed(scope) ? 4 : 2;
                }
                if (composer.shouldExecute(changed & 1, (changed & 0x13) != 18)) {
                    // Converts the box's maximum height from dp to pixels with the current
                    // LocalDensity and keeps 0.815 of it; for example 400 dp at density 2.5 gives
                    // 1000 px, then 815 px.
                    float height = ((Density) composer.consume(CompositionLocalsKt.LocalDensity))
                            .toPx_0680j_4(scope.getMaxHeight_D9Ej5fM()) * 0.815F;
                    // The scene is drawn for the constant Conn.Off with false as the third
                    // argument.
                    LandscapeKt.World(Conn.Off, height, false, composer, 390, 0);
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
            }
        }
    }
}
