/*
 * Loads seven short sound assets into one SoundPool and plays them when the user's sound setting
 * is on. loadSounds has to run before any sound can be heard, because until then every id is 0.
 * SoundPool loading is asynchronous, so a play call made before decoding finishes can also be
 * silent. The pool allows one stream, so at most one effect sounds at a time. Playback is handed
 * to a shared executor, so callers never block on it.
 */
package com.selrivio.puzzle.ballsort.util

import android.content.Context
import android.media.AudioManager
import android.media.SoundPool
import com.selrivio.puzzle.ballsort.SelriVioApplication
import com.selrivio.puzzle.ballsort.model.SoundType
import com.selrivio.puzzle.ballsort.model.setting.SettingStatus
import com.selrivio.puzzle.ballsort.model.setting.SettingType
import com.selrivio.puzzle.ballsort.user.UserHelper
import com.selrivio.puzzle.ballsort.util.AppExecutors.cachedExecutor
import com.selrivio.puzzle.ballsort.util.AppLogger.logError

object SoundPlayer {
    /**
     * Each id stays 0 until loadSounds assigns the value SoundPool.load returns.
     */
    private var moveSoundId: Int = 0
    private var winSoundId: Int = 0
    private var loseSoundId: Int = 0
    private var chatSoundId: Int = 0
    private var beatSoundId: Int = 0
    private var putSoundId: Int = 0
    private var tubeFillSoundId: Int = 0
    /**
     * One stream maximum and source quality 0.
     */
    private val soundPool: SoundPool = SoundPool(1, AudioManager.USE_DEFAULT_STREAM_TYPE, 0)

    /**
     * The setting is checked on the calling thread, and only the play call moves to
     * cachedExecutor. The catch covers the executor refusing the task. volume defaults to 0.9 and
     * is used for both channels.
     */
    fun playIfEnabled(context: Context, soundType: SoundType, volume: Float = 0.9F) {
        if (UserHelper.getSetting(context, SettingType.SOUND) == SettingStatus.ON) {
            try {
                cachedExecutor.execute {
                    playSoundEffect(soundType, volume)
                }
            } catch (ex: Exception) {
                logError(SoundPlayer::class.java.simpleName, ex)
            }
        }
    }

    private fun playSoundEffect(soundType: SoundType, volume: Float) {
        try {
            // The move sound is the fallback: any type not tested below, including a plain move,
            // plays it. TICK maps to the put sound.
            var soundId: Int = moveSoundId
            if (soundType == SoundType.LOOSE_GAME)
                soundId = loseSoundId
            else if (soundType == SoundType.WIN_GAME)
                soundId = winSoundId
            else if (soundType == SoundType.CHAT)
                soundId = chatSoundId
            else if (soundType == SoundType.BEAT)
                soundId = beatSoundId
            else if (soundType == SoundType.TUBE_FILL)
                soundId = tubeFillSoundId
            else if (soundType == SoundType.TICK)
                soundId = putSoundId

            // Priority 1, loop 0 so the sound plays once, rate 1.0 for normal speed.
            soundPool.play(soundId, volume, volume, 1, 0, 1.0f)
        } catch (ex: Exception) {
            logError(SoundPlayer::class.java.simpleName, ex)
        }
    }

    /**
     * The lock keeps concurrent calls from interleaving. If one asset fails to open, the error is
     * logged and the ids after it keep their old values. Each asset is closed once the pool has it.
     */
    fun loadSounds() {
        try {
            synchronized(SoundPlayer::class.java) {
                val context = SelriVioApplication.instance
                // Each load uses priority 1.
                winSoundId = context.assets.openFd("sounds/winning.mp3").use { soundPool.load(it, 1) }
                loseSoundId = context.assets.openFd("sounds/lose_game.mp3").use { soundPool.load(it, 1) }
                moveSoundId = context.assets.openFd("sounds/move.mp3").use { soundPool.load(it, 1) }
                chatSoundId = context.assets.openFd("sounds/chat.mp3").use { soundPool.load(it, 1) }
                beatSoundId = context.assets.openFd("sounds/beat.mp3").use { soundPool.load(it, 1) }
                tubeFillSoundId = context.assets.openFd("sounds/tube_fill.mp3").use { soundPool.load(it, 1) }
                putSoundId = context.assets.openFd("sounds/put.mp3").use { soundPool.load(it, 1) }
            }
        } catch (ex: Exception) {
            logError(SoundPlayer::class.java.simpleName, ex)
        }
    }
}
