/*
 * Shows the library as a lazy list of clickable rows and keeps one FocusRequester per item id
 * across recompositions. Each time the item list or the returns counter changes, it finds the last
 * opened id and passes the list state, that item's index, the items, the requesters and a
 * restoring flag to ItemRefreshTask.
 */
package com.example.jellyclient2025.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import app.jobs.ItemRefreshTask
import app.store.ItemStore
import com.example.jellyclient2025.api.MovieItem

/** The library's items; coming back, the item last opened is scrolled to and focused. */
@Composable
fun LibraryScreen(store: ItemStore, lastOpenedId: String, returns: Int, onOpen: (MovieItem) -> Unit) {
    val items = store.items.value
    val listState = rememberLazyListState()
    val requesters = remember { mutableMapOf<String, FocusRequester>() }
    val restoring = remember { mutableStateOf(false) }
    LaunchedEffect(items, returns) {
        val index = items.indexOfFirst { it.jellyfin_id == lastOpenedId }
        // An id that is empty or not listed gives -1 and nothing runs, as on first launch when
        // lastOpened is still empty.
        if (index != -1) ItemRefreshTask(listState, index, items, requesters, restoring).run()
    }
    LazyColumn(state = listState) {
        // Keying rows by id lets the list follow items across reloads; a duplicate id makes the
        // list throw.
        items(items, key = { it.jellyfin_id }) { item ->
            val requester = requesters.getOrPut(item.jellyfin_id) { FocusRequester() }
            BasicText(
                "${item.name} (${item.year})",
                Modifier.fillMaxWidth().focusRequester(requester).clickable { onOpen(item) }.padding(12.dp),
            )
        }
    }
}
