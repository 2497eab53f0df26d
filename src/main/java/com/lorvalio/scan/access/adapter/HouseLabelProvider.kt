package com.lorvalio.scan.access.adapter

/**
 * An option that a spinner shows through OptionAdapter.
 */
interface HouseLabelProvider {

    /**
     * This text is shown both in the closed spinner and in its drop-down rows.
     */
    fun getLabel(): String
}
