/*
 * Lets a MediaPlayer be given either a file on disk or a raw app resource through the same setOn
 * call, which may throw IOException.
 */
package com.prineren.fajralarm

import android.content.Context
import android.media.MediaPlayer
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * A sound that can be attached to a [MediaPlayer].
 */
sealed interface SoundSource {
    @Throws(IOException::class)
    fun setOn(player: MediaPlayer, context: Context)

    data class Disk(val file: File) : SoundSource {
        @Throws(IOException::class)
        override fun setOn(player: MediaPlayer, context: Context) {
            // Closing the stream as soon as setDataSource returns is allowed, because the player
            // keeps its own copy of the descriptor.
            FileInputStream(file).use { player.setDataSource(it.fd) }
        }
    }

    data class Resource(val id: Int) : SoundSource {
        @Throws(IOException::class)
        override fun setOn(player: MediaPlayer, context: Context) {
            context.resources.openRawResourceFd(id).use { afd ->
                player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            }
        }
    }
}
