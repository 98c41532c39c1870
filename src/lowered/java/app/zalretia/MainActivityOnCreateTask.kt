package app.zalretia

import `LinkService$startSync$1`
import androidx.compose.foundation.gestures.`ScrollableKt$semanticsScrollBy$2`
import androidx.compose.ui.text.TextRange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// classId 0 fetches messages on the IO dispatcher; any other id refreshes the
// text field's clipboard entry and context-menu selection, then marks the
// toolbar as shown by the provider.

class MainActivityOnCreateTask(
    private val target: Any,
    private val classId: Int
) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        when (classId) {
            0 -> {
                val activity = target as app.zalretia.MainActivity
                // Id 1 swallows fetch failures, so this always returns Unit.
                withContext(Dispatchers.IO, MainActivityStartupTask(activity, 1))
                return Unit
            }
            else -> {
                val selectionManager = target as androidx.compose.foundation.text.selection.TextFieldSelectionManager
                // Refreshes the clipboard entry before the context text and selection are read.
                selectionManager.updateClipboardEntry()
                val textAndSelection = selectionManager.getContextTextAndSelection()
                // With no context text, the selection step is skipped but the toolbar flag is
                // still set.
                if (textAndSelection != null) {
                    val text = textAndSelection.first as String
                    // packedValue packs start and end into one Long. TextRange(selection) unpacks
                    // it again.
                    val selection = (textAndSelection.second as TextRange).packedValue
                    val platformSelectionBehaviors = selectionManager.platformSelectionBehaviors
                    if (platformSelectionBehaviors != null) {
                        // Nothing to do for empty text or a collapsed selection
                        if (text.isNotEmpty() && !TextRange(selection).collapsed) {
                            // Runs in the selection behaviors' own coroutine context and waits for
                            // it to finish.
                            withContext(
                                platformSelectionBehaviors.coroutineContext,
                                `LinkService$startSync$1`(
                                    platformSelectionBehaviors,
                                    `ScrollableKt$semanticsScrollBy$2`(
                                        selection,
                                        platformSelectionBehaviors,
                                        text,
                                        null
                                    ),
                                    null
                                )
                            )
                        }
                    }
                }
                // Set on every path, including empty text or no selection.
                selectionManager.textToolbarShownViaProvider = true
                return Unit
            }
        }
    }
}
