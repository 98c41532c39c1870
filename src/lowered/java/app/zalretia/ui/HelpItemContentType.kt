package app.zalretia.ui

import app.zalretia.net.Content

// Тип содержимого у строк справки не задан.
fun helpItemContentType(items: List<Content.Help>): (Int) -> Any? = { items[it]; null }
