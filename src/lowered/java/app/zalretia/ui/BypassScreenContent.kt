/*
 * Builds the body of a column that switches on a shared boolean between two modes: a searchable
 * list of installed apps, and a text field for typing an app name by hand. All state is hoisted:
 * the caller passes state holders, and the lambda reads and writes them through delegated
 * properties, so changes made here to the query, the mode, the picked app or the sheet request
 * recompose this body and anything else the caller draws from them. Choosing an app, whether
 * listed or typed, sets picked and puts a BypassApps.Ask into the sheet state. The second Ask
 * argument is true for typed names and false for listed apps.
 */
package app.zalretia.ui

import android.graphics.drawable.Drawable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.zalretia.net.BypassApps
import app.zalretia.net.Content

/** Body of the bypass screen: the searchable app list, or manual entry of an app name. */
internal fun bypassScreenContent(
    selected: State<List<String>>,
    icons: HashMap<String, Drawable?>,
    onDone: () -> Unit,
    manualState: MutableState<Boolean>,
    installedState: State<List<BypassApps.Installed>?>,
    queryState: MutableState<String>,
    pickedState: MutableState<BypassApps.Installed?>,
    sheetState: MutableState<BypassApps.Ask?>,
    customNameState: MutableState<String>,
): @Composable ColumnScope.() -> Unit = {
    var isManual by manualState
    val installed by installedState
    var query by queryState
    var picked by pickedState
    var showSheet by sheetState
    var customName by customNameState

    val lead = Content.t(
        "bypass.lead",
        "Если приложение не открывается с Мюоном, выберите его — мы проверим и добавим.",
    )
    if (isManual) {
        Text(lead, style = body, modifier = Modifier.padding(bottom = 16.dp))
        Field(
            customName,
            { customName = it },
            Content.t("bypass.name_field", "Название приложения"),
        )
        Spacer(Modifier.height(16.dp))
        // The button stays disabled until the field has a non-space character, so the handler
        // below never builds an entry from an empty or all-space name.
        PrimaryButton(
            Content.t("bypass.next", "Дальше"),
            enabled = customName.isNotBlank(),
        ) {
            // A typed name becomes a package name by prefixing "app.zalretia.test." as typed, without
            // trimming: "Foo" gives "app.zalretia.test.Foo". The button is enabled only when the name
            // is not blank.
            val custom = BypassApps.Installed(customName, "app.zalretia.test.$customName")
            picked = custom
            showSheet = BypassApps.Ask(custom, true)
        }
        Text(
            Content.t("bypass.back_to_list", "Выбрать из списка"),
            style = small.copy(fontWeight = FontWeight.W500),
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { isManual = false }
                .padding(vertical = 14.dp),
        )
        // Weight is available because the lambda runs in ColumnScope. The spacer takes the
        // leftover height, which keeps the manual form pinned to the top.
        Spacer(Modifier.weight(1f))
    } else {
        // The delegated property is copied into a local so the compiler can smart-cast it. The
        // else branch below then uses it as non-null.
        val loaded = installed
        // Stays null while the list is loading. A blank query keeps every app. Otherwise the match
        // is a case-insensitive substring test on the trimmed query: " ap " becomes "ap", which
        // matches the label "Maps".
        val filtered = loaded?.filter {
            query.isBlank() || it.label.contains(query.trim(), ignoreCase = true)
        }
        // The list takes all remaining height, so the "type a name" link below always sits at the
        // bottom.
        LazyColumn(Modifier.weight(1f)) {
            // The search box and lead text are the first list item, so they scroll away together
            // with the rows.
            item {
                Column(Modifier.padding(bottom = 10.dp)) {
                    Box(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Night.panel)
                            .border(1.dp, Night.stroke, RoundedCornerShape(12.dp)).padding(horizontal = 14.dp, vertical = 10.dp),
                    ) {
                        BasicTextField(
                            query,
                            { query = it },
                            singleLine = true,
                            textStyle = body.copy(color = Night.text),
                            cursorBrush = SolidColor(Night.text),
                            modifier = Modifier.fillMaxWidth(),
                            decorationBox = { inner ->
                                Box(contentAlignment = Alignment.CenterStart) {
                                    // The placeholder shows only when the query is truly empty. A
                                    // query made only of spaces hides the placeholder, yet the
                                    // filter still treats it as blank and shows every app.
                                    if (query.isEmpty()) Text(
                                        Content.t("bypass.name_field", "Название приложения"),
                                        style = body,
                                    )
                                    inner()
                                }
                            },
                        )
                    }
                    Text(
                        lead,
                        style = small,
                        modifier = Modifier.padding(top = 6.dp, start = 2.dp, end = 2.dp),
                    )
                }
            }
            // There are three cases: null means still loading, an empty result gets a message, and
            // anything else lists the rows.
            if (loaded == null) {
                item { Text("…", style = body, modifier = Modifier.padding(16.dp)) }
            } else if (filtered.orEmpty().isEmpty()) {
                item {
                    // A blank query keeps every app, so an empty result with a non-empty list can
                    // only come from a non-blank query. The two branches therefore cover every
                    // case that can reach here.
                    when {
                        loaded.isEmpty() -> Text(
                            Content.t("bypass.empty", "Не найдено запускаемых приложений"),
                            style = small,
                            modifier = Modifier.padding(16.dp),
                        )

                        query.isNotBlank() -> Column(Modifier.padding(16.dp)) {
                            Text(
                                Content.t("bypass.search_empty", "Ничего не нашли — назовите своё приложение"),
                                style = small,
                                modifier = Modifier.padding(bottom = 10.dp),
                            )
                            Box(
                                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Night.panel)
                                    .border(1.dp, Night.strokeStrong, RoundedCornerShape(12.dp))
                                    .clickable {
                                        // Unlike the manual field, this path trims the query
                                        // first. For example, " Foo " gives the label "Foo" and
                                        // the package "app.zalretia.test.Foo".
                                        val custom = BypassApps.Installed(query.trim(), "app.zalretia.test.${query.trim()}")
                                        picked = custom
                                        showSheet = BypassApps.Ask(custom, true)
                                    }
                                    .padding(horizontal = 14.dp, vertical = 12.dp),
                            ) {
                                Text(
                                    "«${query.trim()}»",
                                    style = small.copy(color = Night.text2, fontWeight = FontWeight.W500),
                                )
                            }
                        }
                    }
                }
            } else {
                // Package names are used as item keys, so each one must be unique in the list. A
                // row shows as checked when its package name appears in the caller's selected
                // list.
                items(filtered.orEmpty(), key = { it.packageName }) { app ->
                    BypassAppRow(app, icons, checked = app.packageName in selected.value) {
                        picked = app
                        showSheet = BypassApps.Ask(app, false)
                    }
                }
            }
        }
        // Switching to manual mode leaves the query untouched, so the search is still there after
        // returning with "back to list".
        Text(
            Content.t("bypass.type_link", "Нет в списке? Напишите название"),
            style = small.copy(color = Night.text2, fontWeight = FontWeight.W500),
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { isManual = true }
                .padding(vertical = 14.dp),
        )
    }
}
