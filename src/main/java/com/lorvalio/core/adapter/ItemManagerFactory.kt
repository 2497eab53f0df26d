package com.lorvalio.core.adapter

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Joins an ItemManager and an ItemAdapter to a RecyclerView.
 */
object ItemManagerFactory {

    /** Gives the list a manager and its adapter (and a vertical layout when it has none). */
    fun create(recyclerView: RecyclerView): ItemManager {
        val manager = ItemManager()
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        }
        // Replaces any adapter the list already had.
        recyclerView.adapter = ItemAdapter(manager)
        return manager
    }
}

/** Shows items in this list, diffed against what it showed before. */
fun RecyclerView.bind(items: List<AdapterItem>) {
    // Reuses the list's manager so new items are diffed against those shown; otherwise a new
    // manager is made.
    val manager = (adapter as? ItemAdapter)?.manager as? ItemManager ?: ItemManagerFactory.create(this)
    manager.updateItems(items)
}

/** Shows the items that the block adds. */
fun RecyclerView.bind(block: MutableList<AdapterItem>.() -> Unit) = bind(mutableListOf<AdapterItem>().apply(block))
