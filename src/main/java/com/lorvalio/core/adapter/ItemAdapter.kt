/*
 * Exposes an ItemManagerAbstract as a RecyclerView adapter that is also a
 * MutableList<AdapterItem>, forwarding every list operation to the manager. Construction hands the
 * adapter to the manager, so edits made through either object reach RecyclerView as notifications.
 * View types are the integer controller ids from ItemManager's shared registry. getItemViewType
 * turns an item's controller into its id, onCreateViewHolder turns that id back into the
 * controller that builds the holder, and onBindViewHolder lets the item's own controller bind it.
 */
package com.lorvalio.core.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class ItemAdapter(internal val manager: ItemManagerAbstract) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        MutableList<AdapterItem> {

    init {
        // Without this call the manager has no adapter and its add, remove and set calls change
        // the data without notifying RecyclerView.
        manager.setAdapter(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the id that getItemViewType produced, so the lookup finds the same
        // controller that the item at that position reported.
        return ItemManager.getController(viewType).createViewHolder(parent)
    }

    override fun getItemCount() = manager.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        manager[position].controller().bindViewHolder(holder, manager[position])
    }

    override fun getItemViewType(position: Int): Int {
        // Throws IllegalStateException if the controller was never registered with ItemManager,
        // since the id comes from its companion registry rather than from this manager.
        return ItemManager.getControllerId(manager[position].controller())
    }


    override fun add(index: Int, element: AdapterItem) = manager.add(index, element)
    override fun add(element: AdapterItem) = manager.add(element)
    override fun addAll(index: Int, elements: Collection<AdapterItem>) = manager.addAll(index, elements)
    override fun addAll(elements: Collection<AdapterItem>) = manager.addAll(elements)
    override fun clear() = manager.clear()
    override fun contains(element: AdapterItem) = manager.contains(element)
    override fun containsAll(elements: Collection<AdapterItem>) = manager.containsAll(elements)
    override fun get(index: Int) = manager[index]
    override fun indexOf(element: AdapterItem) = manager.indexOf(element)
    override fun isEmpty() = manager.isEmpty()
    override fun iterator() = manager.iterator()
    override fun lastIndexOf(element: AdapterItem) = manager.lastIndexOf(element)
    override fun listIterator() = manager.listIterator()
    override fun listIterator(index: Int) = manager.listIterator(index)
    override fun removeAt(index: Int) = manager.removeAt(index)
    override fun remove(element: AdapterItem) = manager.remove(element)
    override fun removeAll(elements: Collection<AdapterItem>) = manager.removeAll(elements)
    override fun retainAll(elements: Collection<AdapterItem>) = manager.retainAll(elements)
    override fun set(index: Int, element: AdapterItem) = manager.set(index, element)
    override val size: Int
        get() = manager.size

    override fun subList(fromIndex: Int, toIndex: Int) = manager.subList(fromIndex, toIndex)

}
