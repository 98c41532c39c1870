package app.zalretia.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Corre el bloque fuera del hilo principal y devuelve lo que haya dado.
internal suspend fun <T> renewBlock(block: () -> T): T = withContext(Dispatchers.IO) { block() }
