package com.lorvalio.scan.access.item

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

/** A holder for one row inflated from layout; the controllers find the row's views on its itemView. */
internal fun ViewGroup.inflateHolder(@LayoutRes layout: Int): RecyclerView.ViewHolder =
    object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(layout, this, false)) {}
