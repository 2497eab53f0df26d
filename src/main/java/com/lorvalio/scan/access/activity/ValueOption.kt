/*
 * Wraps a plain string as a HouseLabelProvider whose label is that string.
 */
package com.lorvalio.scan.access.activity

import com.lorvalio.scan.access.adapter.HouseLabelProvider

class ValueOption(private val value: String) : HouseLabelProvider {
    override fun getLabel() = value
}
