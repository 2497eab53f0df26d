package com.lorvalio.core.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * One row of a list: its controller makes and binds the row's view.
 */
interface AdapterItem {

    fun controller(): ItemController

    /** True when other stands for the same entity, so a change is an update, not a new row. */
    fun isSameItem(other: AdapterItem): Boolean

    /**
     * Meant for items that isSameItem matched. False means the row shows outdated content.
     */
    fun isSameContent(other: AdapterItem): Boolean
}

/**
 * Makes and binds the views of one kind of row; it is the row's view type.
 */
interface ItemController {

    /**
     * Called for each new row view; the holder is then passed to bindViewHolder.
     */
    fun createViewHolder(parent: ViewGroup): RecyclerView.ViewHolder

    fun bindViewHolder(holder: RecyclerView.ViewHolder, item: AdapterItem)
}

/**
 * A list of items that tells its adapter about every change.
 */
interface ItemManagerAbstract : MutableList<AdapterItem> {

    fun setAdapter(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>)
}
