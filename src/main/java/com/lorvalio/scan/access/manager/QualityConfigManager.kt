/*
 * One shared instance holds the face-quality thresholds for a single quality mode. init reads
 * quality_config.json from assets, decodes it as a map from mode text to QualityConfig, and keeps
 * the entry for the given mode. init must run before config is read; until then config is null,
 * and it is also null after any failure.
 */
package com.lorvalio.scan.access.manager

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Face quality thresholds of a quality mode, read from assets/quality_config.json.
 */
class QualityConfigManager private constructor() {

    /** The thresholds of the mode last given to init; null when they could not be read. */
    var config: QualityConfig? = null
        private set

    fun init(context: Context, qualityMode: Int) {
        config = runCatching {
            val text = context.assets.open("quality_config.json").bufferedReader().use { it.readText() }
            // The mode is looked up by its decimal text, so mode 1 uses key "1". A missing key
            // gives null, and runCatching turns any read or parse error into null too.
            Json.decodeFromString(MapSerializer(String.serializer(), QualityConfig.serializer()), text)[qualityMode.toString()]
        }.getOrNull()
    }

    @Serializable
    data class QualityConfig(
        val blurness: Float,
        val brightness: Float,
        val brightnessMax: Float,
        val occlusionLeftEye: Float,
        val occlusionRightEye: Float,
        val occlusionNose: Float,
        val occlusionMouth: Float,
        val occlusionLeftContour: Float,
        val occlusionRightContour: Float,
        val occlusionChin: Float,
        val headPitch: Int,
        val headYaw: Int,
        val headRoll: Int
    )

    companion object {
        private val instance = QualityConfigManager()

        fun getInstance() = instance
    }
}
