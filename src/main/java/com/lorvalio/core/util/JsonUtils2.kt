package com.lorvalio.core.util

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * JSON of the request bodies, kotlinx-serialization underneath.
 */
object JsonUtils2 {

    /**
     * ignoreUnknownKeys only matters when decoding; stringify only encodes.
     */
    private val format = JsonFormat(Json { ignoreUnknownKeys = true })

    fun json(): JsonFormat = format

    /**
     * For flat string-to-string maps.
     */
    fun mapSerializer(): KSerializer<Map<String, String>> = MapSerializer(String.serializer(), String.serializer())

    /** Keeps the stringify call of the code that calls it. */
    class JsonFormat(private val json: Json) {
        fun <T> stringify(serializer: SerializationStrategy<T>, value: T): String = json.encodeToString(serializer, value)
    }
}
