/*
 * Serializable generic page of records, carrying page position, page size and total counts.
 */
package com.lorvalio.core.http.bean

import kotlinx.serialization.Serializable

@Serializable
data class PageBean<T>(
    val current: Long,
    val pages: Long,
    val size: Long,
    val total: Long,
    val records: List<T>
)
