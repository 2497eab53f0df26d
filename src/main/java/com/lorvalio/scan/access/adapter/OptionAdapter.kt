/*
 * Adapts a list of HouseLabelProvider options for a spinner. The closed spinner and its drop-down
 * list both build their rows through label. The two differ only in the platform layout they
 * inflate, and each row's TextView shows the option's getLabel text.
 */
package com.lorvalio.scan.access.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

/**
 * Spinner adapter that shows each option's label.
 */
class OptionAdapter(private val items: List<HouseLabelProvider>) : BaseAdapter() {

    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    /**
     * The position is also the id, so an id names an option only while the list keeps its order.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup) =
        label(position, convertView, parent, android.R.layout.simple_spinner_item)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup) =
        label(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item)

    private fun label(position: Int, convertView: View?, parent: ViewGroup, layout: Int): View {
        // A recycled convertView is reused and only missing rows are inflated; the cast below
        // relies on the root of the simple_spinner layouts being a TextView.
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(layout, parent, false)
        (view as TextView).text = items[position].getLabel()
        return view
    }
}
