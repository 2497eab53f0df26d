/*
 * Keeps the list of AdapterItems behind an adapter and turns each list edit into the matching
 * RecyclerView notification. A registry in the companion object, shared by all instances, gives
 * every distinct ItemController a stable integer id that serves as the view type. Every path that
 * inserts or replaces items registers their controllers before notifying. Single edits send
 * precise insert, change or remove notices, and bulk removals fall back to notifyDataSetChanged.
 * updateItems, initItems and modifyItems replace the whole list and dispatch a DiffUtil result.
 * Notifications are dropped until setAdapter is called.
 */
package com.lorvalio.core.adapter

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

class ItemManager(private val items: MutableList<AdapterItem> = mutableListOf()) : ItemManagerAbstract {

    init {
        registerUnique(items)
    }

    companion object {
        /**
         * Ids start at 0, are handed out in registration order and are never removed or reused;
         * both maps are always filled together.
         */
        private val controllerIds = LinkedHashMap<ItemController, Int>()
        // Reverse lookup from view type id to its controller.
        private val controllersById = LinkedHashMap<Int, ItemController>()
        private var nextId: Int = 0

        private fun registerUnique(elements: Collection<AdapterItem>) {
            // HashSet.add returns false for a repeat, so only the first item per controller
            // passes: for controllers A, B, A, only A and B are registered.
            java.util.HashSet<ItemController>().let { seen ->
                elements.filter { seen.add(it.controller()) }
            }.forEach { registerController(it) }
        }

        private fun registerController(item: AdapterItem) {
            val controller = item.controller()
            if (!controllerIds.containsKey(controller)) {
                controllerIds[controller] = nextId
                controllersById[nextId] = controller
                nextId++
            }
        }

        fun getControllerId(controller: ItemController): Int {
            return checkNotNull(controllerIds[controller]) { "ItemController $controller is not ensured" }
        }

        fun getController(id: Int): ItemController {
            return checkNotNull(controllersById[id]) { "ItemController $id is unused" }
        }
    }

    private var adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null

    override fun setAdapter(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>) {
        this.adapter = adapter
    }

    override val size: Int
        get() = items.size

    override fun get(index: Int): AdapterItem = items[index]

    override fun add(index: Int, element: AdapterItem) {
        items.add(index, element)
        registerController(element)
        adapter?.notifyItemInserted(index)
    }

    override fun add(element: AdapterItem): Boolean {
        val result = items.add(element)
        registerController(element)
        if (result) {
            // size already includes the new element, so adding to a list of 3 reports an insertion
            // at position 3.
            adapter?.notifyItemInserted(size - 1)
        }
        return result
    }

    private fun notifyItemsAdded(
        changed: Boolean,
        index: Int?,
        elements: Collection<AdapterItem>
    ): Boolean {
        registerUnique(elements)
        if (changed) {
            if (index != null) {
                adapter?.notifyItemRangeInserted(index, elements.size)
            } else {
                // The addAll call supplied as changed has already run, so size counts the new
                // elements: appending 3 to 5 items gives a range starting at 8 - 3 = 5.
                adapter?.notifyItemRangeInserted(size - elements.size, elements.size)
            }
        }
        return changed
    }

    override fun addAll(index: Int, elements: Collection<AdapterItem>) = notifyItemsAdded(
        changed = items.addAll(index, elements),
        index = index,
        elements = elements
    )

    override fun addAll(elements: Collection<AdapterItem>) = notifyItemsAdded(
        changed = items.addAll(elements),
        index = null,
        elements = elements
    )

    override fun clear() {
        // Captured before clearing, because size is 0 afterwards and the removal range would be
        // empty.
        val count = size
        items.clear()
        adapter?.notifyItemRangeRemoved(0, count)
    }

    override fun contains(element: AdapterItem) = items.contains(element)

    override fun containsAll(elements: Collection<AdapterItem>) = items.containsAll(elements)

    override fun indexOf(element: AdapterItem) = items.indexOf(element)

    override fun isEmpty() = items.isEmpty()

    // Iterators and sub-lists edit through this manager, so each of their changes is notified too.
    private val notifyingView = object : AbstractMutableList<AdapterItem>() {
        override val size: Int
            get() = items.size
        override fun get(index: Int) = items[index]
        // Only these writes are overridden; AbstractMutableList's iterators and sub-lists carry
        // out their edits by calling them.
        override fun set(index: Int, element: AdapterItem) = this@ItemManager.set(index, element)
        override fun add(index: Int, element: AdapterItem) = this@ItemManager.add(index, element)
        override fun removeAt(index: Int) = this@ItemManager.removeAt(index)
    }

    override fun iterator() = notifyingView.iterator()

    override fun lastIndexOf(element: AdapterItem) = items.lastIndexOf(element)

    override fun listIterator() = notifyingView.listIterator()

    override fun listIterator(index: Int) = notifyingView.listIterator(index)

    override fun subList(fromIndex: Int, toIndex: Int) = notifyingView.subList(fromIndex, toIndex)

    private fun <T> notifyIfChanged(
            changed: Boolean,
            result: T,
            callback: () -> Unit
    ) = result.also {
        // The callback runs only when the list actually changed, so a removal that finds nothing
        // sends no notification.
        if (changed) {
            callback()
        }
    }

    override fun remove(element: AdapterItem): Boolean {
        val changed = items.remove(element)
        // The positions of removed items are not tracked, so the whole data set is reported as
        // changed.
        return notifyIfChanged(changed = changed, result = changed, callback = {
            adapter?.notifyDataSetChanged()
        })
    }

    override fun removeAll(elements: Collection<AdapterItem>): Boolean {
        val changed = items.removeAll(elements)
        return notifyIfChanged(changed = changed, result = changed, callback = {
            adapter?.notifyDataSetChanged()
        })
    }

    override fun removeAt(index: Int): AdapterItem {
        val removed = items.removeAt(index)
        adapter?.notifyItemRemoved(index)
        return removed
    }

    override fun retainAll(elements: Collection<AdapterItem>): Boolean {
        val changed = items.retainAll(elements)
        return notifyIfChanged(changed = changed, result = changed, callback = {
            adapter?.notifyDataSetChanged()
        })
    }

    override fun set(index: Int, element: AdapterItem): AdapterItem {
        val previous = items.set(index, element)
        // Registered before notifying, so the rebind can resolve the new element's view type.
        registerController(element)
        adapter?.notifyItemChanged(index)
        return previous
    }

    fun updateItems(elements: List<AdapterItem>) {
        // Both callbacks read items as the old side, so the diff must be computed before items is
        // replaced. detectMoves is true, so reordered items are reported as moves.
        val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {

            override fun getOldListSize() = items.size

            override fun getNewListSize() = elements.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return items[oldItemPosition].isSameItem(elements[newItemPosition])
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return items[oldItemPosition].isSameContent(elements[newItemPosition])
            }

        }, true)
        items.clear()
        items.addAll(elements)

        registerUnique(elements)

        adapter?.apply(result::dispatchUpdatesTo)
    }

    /**
     * Starts from an empty list, so any current item the block does not add back is diffed as
     * removed.
     */
    fun initItems(init: MutableList<AdapterItem>.() -> Unit) {
        val list = arrayListOf<AdapterItem>()
        list.init()
        updateItems(list)
    }

    fun modifyItems(init: MutableList<AdapterItem>.() -> Unit) {
        // Works on a copy, so edits inside the block send no notifications of their own and are
        // reported as one diff.
        val list = items.toMutableList()
        list.init()
        updateItems(list)
    }
}
