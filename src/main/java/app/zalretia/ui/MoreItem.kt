package app.zalretia.ui

import androidx.compose.runtime.Composable

/** Una fila del menú "Más" — junta icono, etiqueta, resumen opcional y la acción al tocarla. */
internal data class MoreItem(val label: String, val value: String?, val sub: String?,
    val onClick: () -> Unit, val icon: @Composable () -> Unit)
