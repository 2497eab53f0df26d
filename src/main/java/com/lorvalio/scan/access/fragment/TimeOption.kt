/*
 * Wraps a fixed string as a label for the spinner's OptionAdapter.
 */
package com.lorvalio.scan.access.fragment

import com.lorvalio.scan.access.adapter.HouseLabelProvider

class TimeOption(private val text: String) : HouseLabelProvider {

    override fun getLabel(): String {
        return text
    }
}
