/*
 * Renders one of three Compose bodies, chosen by kind, when invoked as a three-argument function
 * with a receiver, a composer and change flags. The constructor values first, second and state are
 * held untyped and cast inside invoke to the types each kind expects, so a caller must pair each
 * kind with matching arguments or the casts throw. Kind 0 works out a saving figure and hands it,
 * with the yearly flag, to WindowsKt.Segmented; kind 1 forwards to BypassScreenKt.MineCard. Any
 * other kind builds the seats panel by hand: a scrolling row of seat discs, one row per device,
 * then an optional status line. Each body either runs in full or calls skipToGroupEnd, and every
 * group or node it opens is closed before it returns.
 */
package app.zalretia.ui

import androidx.collection.`IntIntPair$$ExternalSyntheticOutline0`
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.`Arrangement$$ExternalSyntheticLambda0`
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpKt

import app.zalretia.MainActivityLambda28
import app.zalretia.net.Account
import app.zalretia.net.Content

import kotlin.text.`Regex$$ExternalSyntheticLambda1`

/**
 * Composable content lambda shared by several screens; [kind] selects which body runs:
 * 0 = offer segment selector, 1 = mine card list, otherwise = family seats panel.
 */
class PeriodMineOrSeatsLambda(
    val first: Any?,
    val second: Any?,
    val state: State<*>,
    val kind: Int
) : Function3<Any?, Any?, Any?, Any?> {
   /**
    * The receiver is ignored; rawComposer must be a GapComposer and rawChanged an Int, and every
    * path returns Unit.
    */
   override operator fun invoke(
      receiver: Any?,
      rawComposer: Any?,
      rawChanged: Any?
   ): Any? {
      // This is the value rememberedValue returns for a slot with nothing stored yet; both
      // remembered callbacks below compare against it.
      val empty = Composer.Companion.Empty
      when (kind) {
         0 -> {
            val offer = first as Account.Offer?
            val offers = second as List<*>
            val yearlyState = state as MutableState<*>
            val composer = rawComposer as GapComposer
            val changed = rawChanged as Int
            // The body runs when shouldExecute returns true, given the low bit of changed and
            // whether changed masked with 0x11 differs from 16; otherwise skipToGroupEnd keeps the
            // output of the last run.
            if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
               // A null offer and an offer whose saving is null both fall through to the search
               // over all offers.
               var saving: Int? = if (offer == null) null else WindowsKt.saving(offer)
               if (saving == null) {
                  // Fall back to the best saving among all offers
                  val savings = ArrayList<Int>()
                  for (element in offers) {
                     val elementSaving = WindowsKt.saving(element as Account.Offer)
                     if (elementSaving != null) {
                        savings.add(elementSaving)
                     }
                  }
                  // Keeps the largest saving, and on equal values the earlier one stays. For
                  // example, offers yielding null, 15 and 30 give 30. If every offer yields null,
                  // or offers is empty, saving stays null and Segmented gets null.
                  val iterator = savings.iterator()
                  if (iterator.hasNext()) {
                     var best = iterator.next()
                     while (iterator.hasNext()) {
                        val next = iterator.next()
                        if (best < next) {
                           best = next
                        }
                     }
                     saving = best
                  }
               }

               // yearlyState must hold a Boolean, or this cast throws.
               val yearly = yearlyState.value as Boolean
               // The select callback is created once, on the first composition at this slot, and
               // the same instance is handed to Segmented on every later run, so it is not a new
               // argument each time.
               var onSelect = composer.rememberedValue()
               if (onSelect === empty) {
                  onSelect = MainActivityLambda28(yearlyState, 13)
                  composer.updateRememberedValue(onSelect)
               }
               WindowsKt.Segmented(yearly, saving, onSelect as Function1<*, *>, composer, 384)
            } else {
               composer.skipToGroupEnd()
            }
            return Unit
         }
         1 -> {
            // first must be a HashMap and second a zero-argument function; the list for MineCard
            // is read from state here at composition time rather than captured, so MineCard gets
            // the current value on each run.
            val map = first as HashMap<*, *>
            val callback = second as Function0<*>
            val composer = rawComposer as GapComposer
            val changed = rawChanged as Int
            if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
               BypassScreenKt.MineCard(state.value as List<*>, map, callback, composer, 0)
            } else {
               composer.skipToGroupEnd()
            }
            return Unit
         }
         else -> {
            // second is a message and success-flag pair, or null when there is no status line;
            // seatState is only handed to the free-seat callback.
            val summary = first as Account.Summary
            val status = second as Pair<*, *>?
            val seatState = state as MutableState<*>
            val composer = rawComposer as GapComposer
            val changed = rawChanged as Int
            if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
               val companion = Modifier.Companion
               // Full width, horizontally scrollable with its own remembered scroll state, and 14
               // of bottom padding; the mask 7 makes the first three padding arguments take their
               // defaults.
               val rowModifier = SizeKt.`padding_qDBjuR0$default`(
                  ImageKt.`scroll$default`(
                     SizeKt.fillMaxWidth(companion, 1.0f),
                     ImageKt.rememberScrollState(composer),
                     false
                  ),
                  0.0f, 0.0f, 0.0f, 14.0f, 7
               )
               // Discs sit 10 apart and align to the top of the row.
               val rowPolicy = RowKt.rowMeasurePolicy(
                  Arrangement.SpacedAligned(10.0f, `Arrangement$$ExternalSyntheticLambda0`(0)),
                  Alignment.Companion.Top,
                  composer,
                  6
               )
               // These three values, then startReusableNode, either create the layout node on
               // first insertion or reuse the existing one, and the Updater calls push the measure
               // policy, locals, key hash and modifier onto it; the same sequence repeats for
               // every node in this panel and is closed by end(true).
               val rowHash = composer.compositeKeyHashCode.hashCode()
               val rowLocals = composer.currentCompositionLocalScope()
               val rowMaterialized = AbsoluteAlignment.materializeModifier(composer, rowModifier)
               val rowConstructor = ComposeUiNode.Companion.Constructor
               composer.startReusableNode()
               if (composer.inserting) {
                  composer.createNode(rowConstructor)
               } else {
                  composer.useNode()
               }
               Updater.set_impl(composer, rowPolicy, ComposeUiNode.Companion.SetMeasurePolicy)
               Updater.set_impl(composer, rowLocals, ComposeUiNode.Companion.SetResolvedCompositionLocals)
               Updater.set_impl(composer, rowHash, ComposeUiNode.Companion.SetCompositeKeyHash)
               Updater.reconcile_impl(composer, ComposeUiNode.Companion.ApplyOnDeactivatedNodeAssertion)
               Updater.set_impl(composer, rowMaterialized, ComposeUiNode.Companion.SetModifier)

               // One disc per seat; occupied seats are filled with the seat colour
               composer.startReplaceGroup(-494428638)
               // One disc is drawn per seat in summary.seats, whether or not a device holds it.
               // Zero seats draw no discs, and devices past the seat count get no disc but still
               // get a row below.
               val seats = summary.seats
               val devices = summary.devices
               val rectangle = ColorKt.RectangleShape
               var seat = 0
               while (seat < seats) {
                  // getOrNull leaves device null for a seat index past the end of devices, which
                  // marks that seat as free.
                  val device = devices.getOrNull(seat) as Account.Device?
                  val colors = TokensKt.SeatColors
                  // Colours cycle by seat index: with four seat colours, seat 5 takes colours[1].
                  // The device rows below apply the same modulo to their own index, so a device
                  // and its disc share a colour.
                  var color = colors[seat % colors.size].value.toLong()
                  val sized = SizeKt.size_3ABfNKs(companion, 46.0f)
                  val circle = RoundedCornerShapeKt.CircleShape
                  val clipped = ClipKt.clip(sized, circle)
                  // There are three looks. A free seat is a faint outline, the current device's
                  // seat is solid seat colour, and another device's seat is a light tint of the
                  // colour with a stronger ring.
                  val fill = if (device == null) {
                     ImageKt.border_xT4_qwU(
                        companion, 1.5f,
                        Color.`copy_wmQWz5c$default`(Night.text2, 0.22f), circle
                     )
                  } else if (device.me) {
                     ImageKt.background_bw27NRU(companion, color, rectangle)
                  } else {
                     ImageKt.border_xT4_qwU(
                        ImageKt.background_bw27NRU(companion, Color.`copy_wmQWz5c$default`(color, 0.18f), rectangle),
                        1.5f,
                        Color.`copy_wmQWz5c$default`(color, 0.55f),
                        circle
                     )
                  }
                  // Clipping to the circle comes first, so the rectangular background fills only
                  // the disc.
                  val seatModifier = clipped.then(fill)
                  val boxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.Center, false)
                  val boxHash = composer.compositeKeyHashCode.hashCode()
                  val boxLocals = composer.currentCompositionLocalScope()
                  val boxMaterialized = AbsoluteAlignment.materializeModifier(composer, seatModifier)
                  val boxConstructor = ComposeUiNode.Companion.Constructor
                  composer.startReusableNode()
                  if (composer.inserting) {
                     composer.createNode(boxConstructor)
                  } else {
                     composer.useNode()
                  }
                  Updater.set_impl(composer, boxPolicy, ComposeUiNode.Companion.SetMeasurePolicy)
                  Updater.set_impl(composer, boxLocals, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                  Updater.set_impl(composer, boxHash, ComposeUiNode.Companion.SetCompositeKeyHash)
                  Updater.reconcile_impl(composer, ComposeUiNode.Companion.ApplyOnDeactivatedNodeAssertion)
                  Updater.set_impl(composer, boxMaterialized, ComposeUiNode.Companion.SetModifier)
                  // Occupied seats get a label and free seats an empty group; the two distinct
                  // keys keep the slot table in step when a seat switches between the two.
                  if (device != null) {
                     val me = device.me
                     composer.startReplaceGroup(-102859934)
                     // Other devices are labelled with the one-based seat number, so seat index 2
                     // shows 3.
                     val label = if (me) Content.t("fam.you", "\u0412\u044b") else (seat + 1).toString()
                     val small = WindowsKt.small
                     // On the solid disc the label switches to the base background colour so it
                     // stands out; color is per-iteration, so later seats are unaffected.
                     if (me) {
                        color = Night.bgBase
                     }
                     TextKt.Text_Nvy7gAk(
                        label, null, 0L, 0L, 0L, null, 0L, 0, false, 1, 0,
                        TextStyle.`copy_p1EtxEg$default`(
                           small, color, 0L, FontWeight.W600, null, 0L, 0L,
                           null, 16777210
                        ),
                        composer, 0, 27648, 106494
                     )
                     composer.end(false)
                  } else {
                     composer.startReplaceGroup(-102617762)
                     composer.end(false)
                  }
                  // Closes the disc node. The end(false) after the loop closes the replace group
                  // opened before it, and the end(true) closes the scrolling row.
                  composer.end(true)
                  seat++
               }
               composer.end(false)
               composer.end(true)

               // One row per registered device
               composer.startReplaceGroup(-1700207321)
               var index = 0
               // Iterates every device rather than the seat count, so the list shows all devices
               // in the summary.
               for (element in devices) {
                  val device = element as Account.Device
                  val colors = TokensKt.SeatColors
                  val color = colors[index % colors.size].value.toLong()
                  // A one-unit hairline divider goes above each device row, including the first.
                  BoxKt.Box(
                     ImageKt.background_bw27NRU(
                        SizeKt.height_3ABfNKs(SizeKt.fillMaxWidth(companion, 1.0f), 1.0f),
                        WindowsKt.Hair6,
                        rectangle
                     ),
                     composer,
                     6
                  )
                  // Each row is at least 72 tall, with 8 of vertical padding and its content
                  // centred vertically.
                  val deviceRowModifier = SizeKt.`padding_VpY3zN4$default`(
                     SizeKt.`heightIn_VpY3zN4$default`(SizeKt.fillMaxWidth(companion, 1.0f), 72.0f),
                     0.0f, 8.0f, 1
                  )
                  val vertical = Alignment.Companion.CenterVertically
                  val deviceRowPolicy = RowKt.rowMeasurePolicy(SizeKt.Start, vertical, composer, 48)
                  val deviceRowHash = composer.compositeKeyHashCode.hashCode()
                  val deviceRowLocals = composer.currentCompositionLocalScope()
                  val deviceRowMaterialized = AbsoluteAlignment.materializeModifier(composer, deviceRowModifier)
                  val constructor = ComposeUiNode.Companion.Constructor
                  composer.startReusableNode()
                  if (composer.inserting) {
                     composer.createNode(constructor)
                  } else {
                     composer.useNode()
                  }
                  val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
                  Updater.set_impl(composer, deviceRowPolicy, setMeasurePolicy)
                  val setLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
                  Updater.set_impl(composer, deviceRowLocals, setLocals)
                  val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                  Updater.set_impl(composer, deviceRowHash, setKeyHash)
                  val applyOnDeactivated = ComposeUiNode.Companion.ApplyOnDeactivatedNodeAssertion
                  Updater.reconcile_impl(composer, applyOnDeactivated)
                  val setModifier = ComposeUiNode.Companion.SetModifier
                  Updater.set_impl(composer, deviceRowMaterialized, setModifier)
                  // The icon disc and its phone glyph take the same seat colour as the matching
                  // disc above.
                  WindowsKt.IconDisc_vJenqF0(
                     color, 0.0f,
                     Expect_jvmKt.rememberComposableLambda(-1064588936, PhoneGlyphLambda(color), composer),
                     composer, 384, 2
                  )
                  // The text column takes all remaining width through weight 1 and starts 14 after
                  // the icon.
                  val columnModifier = SizeKt.`padding_qDBjuR0$default`(
                     LayoutWeightElement(1.0f, true),
                     14.0f, 0.0f, 0.0f, 0.0f, 14
                  )
                  val columnPolicy = ColumnKt.columnMeasurePolicy(SizeKt.Top, Alignment.Companion.Start, composer, 0)
                  val columnHash = composer.compositeKeyHashCode.hashCode()
                  val columnLocals = composer.currentCompositionLocalScope()
                  val columnMaterialized = AbsoluteAlignment.materializeModifier(composer, columnModifier)
                  composer.startReusableNode()
                  if (composer.inserting) {
                     composer.createNode(constructor)
                  } else {
                     composer.useNode()
                  }
                  Updater.set_impl(composer, columnPolicy, setMeasurePolicy)
                  Updater.set_impl(composer, columnLocals, setLocals)
                  `IntIntPair$$ExternalSyntheticOutline0`.m(columnHash, composer, setKeyHash, composer, applyOnDeactivated)
                  Updater.set_impl(composer, columnMaterialized, setModifier)
                  // The own device reads as this-device; any other shows the device label followed
                  // by device.short.
                  TextKt.Text_Nvy7gAk(
                     if (device.me)
                        Content.t(
                           "more.this_device",
                           "\u042d\u0442\u043e \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e"
                        )
                     else
                        Content.t("more.device", "\u0423\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e") + " " +
                           device.short,
                     null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, WindowsKt.body,
                     composer, 0, 12582912, 131070
                  )
                  // Only an owner sees the free-seat action, and never on their own device.
                  // Otherwise an owning device gets the owner label, and the rest get an empty
                  // group.
                  if (summary.owner && !device.me) {
                     composer.startReplaceGroup(-1579526613)
                     val label = Content.t(
                        "fam.free_seat",
                        "\u041e\u0441\u0432\u043e\u0431\u043e\u0434\u0438\u0442\u044c \u043c\u0435\u0441\u0442\u043e"
                     )
                     val small = WindowsKt.small
                     val danger = Signal.danger
                     val weight = FontWeight.W500
                     val style = TextStyle.`copy_p1EtxEg$default`(
                        small, danger, DpKt.getSp(17), weight,
                        null, 0L, 0L, null, 16777208
                     )
                     // Clipping to an 8-rounded shape before clickable bounds the press indication
                     // to that rounded rectangle.
                     val clipModifier = ClipKt.clip(
                        companion,
                        RoundedCornerShapeKt.RoundedCornerShape_0680j_4(8.0f)
                     )
                     // The click callback is rebuilt whenever device differs from the last run, so
                     // a reused slot never acts on a device shown there earlier; it carries both
                     // device and seatState.
                     val deviceChanged = composer.changed(device)
                     var onFreeSeat = composer.rememberedValue()
                     if (deviceChanged || onFreeSeat === empty) {
                        onFreeSeat = `Regex$$ExternalSyntheticLambda1`(21, device, seatState)
                        composer.updateRememberedValue(onFreeSeat)
                     }
                     TextKt.Text_Nvy7gAk(
                        label,
                        SizeKt.`padding_VpY3zN4$default`(
                           ImageKt.`clickable_oSLSa3U$default`(clipModifier, false, null, onFreeSeat as Function0<*>, 15),
                           0.0f, 4.0f, 1
                        ),
                        0L, 0L, 0L, null, 0L, 0,
                        false, 0, 0, style, composer, 0, 0, 131068
                     )
                     composer.end(false)
                  } else {
                     if (device.owner) {
                        composer.startReplaceGroup(-1713509152)
                        TextKt.Text_Nvy7gAk(
                           Content.t("more.owner", "\u0432\u043b\u0430\u0434\u0435\u043b\u0435\u0446"),
                           null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0,
                           TextStyle.`copy_p1EtxEg$default`(
                              WindowsKt.small, 0L, DpKt.getSp(17), null,
                              null, 0L, 0L, null, 16777213
                           ),
                           composer, 0, 0, 131070
                        )
                     } else {
                        composer.startReplaceGroup(-1579100239)
                     }
                     composer.end(false)
                  }
                  // The first end(true) closes the text column node, and the second closes the
                  // device row.
                  composer.end(true)
                  composer.end(true)
                  index++
               }
               // Closes the replace group wrapping the device loop.
               composer.end(false)

               // Optional status line below the device list
               if (status == null) {
                  // With no status, only an empty group is written before returning. Its key
                  // differs by one from the filled branch's key, so the two branches never share
                  // slots.
                  composer.startReplaceGroup(-1165531627)
                  composer.end(false)
                  return Unit
               }
               composer.startReplaceGroup(-1165531626)
               val message = status.first as String
               val success = status.second as Boolean
               // This is the same hairline divider used between device rows, separating the list
               // from the message.
               BoxKt.Box(
                  ImageKt.background_bw27NRU(
                     SizeKt.height_3ABfNKs(SizeKt.fillMaxWidth(companion, 1.0f), 1.0f),
                     WindowsKt.Hair6,
                     rectangle
                  ),
                  composer,
                  6
               )
               // Success shows in the ok signal colour, and anything else in the secondary text
               // colour.
               val style = TextStyle.`copy_p1EtxEg$default`(
                  WindowsKt.small,
                  if (success) Signal.ok else Night.text2, 0L, null, null, 0L, 0L, null, 16777214
               )
               TextKt.Text_Nvy7gAk(
                  message, SizeKt.`padding_VpY3zN4$default`(companion, 0.0f, 12.0f, 1), 0L, 0L,
                  0L, null, 0L, 0, false, 0, 0, style, composer, 48, 0, 131068
               )
               composer.end(false)
               return Unit
            }
            // Reached only when the composer allowed skipping, so the previous panel stays as it
            // was.
            composer.skipToGroupEnd()
            return Unit
         }
      }
   }
}
