/*
 * JNA binding to the native libvlc C API, with every instance, media and player handle kept as an
 * opaque Pointer. A caller creates an instance, then a media and a player, attaches the media and
 * releases each handle when done; lists from the description getters are freed with
 * libvlc_track_description_list_release.
 */
package org.jallero.desktop.video

import com.sun.jna.Library
import com.sun.jna.Pointer

interface LibVlc : Library {
    /**
     * Returns null if the instance can't be created; argc must equal argv.size.
     */
    fun libvlc_new(argc: Int, argv: Array<String>): Pointer?
    fun libvlc_release(inst: Pointer)
    fun libvlc_get_version(): String

    fun libvlc_media_new_location(inst: Pointer, mrl: String): Pointer?
    fun libvlc_media_add_option(media: Pointer, option: String)
    fun libvlc_media_release(media: Pointer)

    fun libvlc_media_player_new(inst: Pointer): Pointer?
    fun libvlc_media_player_release(mp: Pointer)
    fun libvlc_media_player_set_media(mp: Pointer, media: Pointer)
    fun libvlc_media_player_play(mp: Pointer): Int
    fun libvlc_media_player_stop(mp: Pointer)
    fun libvlc_media_player_set_pause(mp: Pointer, pause: Int)
    fun libvlc_media_player_get_state(mp: Pointer): Int

    fun libvlc_media_player_set_hwnd(mp: Pointer, hwnd: Pointer?)
    fun libvlc_media_player_set_nsobject(mp: Pointer, view: Pointer?)

    fun libvlc_media_player_get_time(mp: Pointer): Long
    fun libvlc_media_player_set_time(mp: Pointer, ms: Long)

    fun libvlc_media_player_get_length(mp: Pointer): Long
    fun libvlc_audio_set_volume(mp: Pointer, volume: Int): Int
    fun libvlc_audio_get_volume(mp: Pointer): Int
    fun libvlc_audio_set_mute(mp: Pointer, mute: Int)
    fun libvlc_audio_get_mute(mp: Pointer): Int
    fun libvlc_video_set_mouse_input(mp: Pointer, on: Int)
    fun libvlc_video_set_key_input(mp: Pointer, on: Int)
    /**
     * Writes the size of video track num into element 0 of px and py; a nonzero result means no
     * size is available.
     */
    fun libvlc_video_get_size(mp: Pointer, num: Int, px: IntArray, py: IntArray): Int

    /**
     * The list head is read with TrackDesc and followed through p_next; null means there are no
     * tracks.
     */
    fun libvlc_audio_get_track_description(mp: Pointer): Pointer?
    fun libvlc_audio_get_track(mp: Pointer): Int
    fun libvlc_audio_set_track(mp: Pointer, id: Int): Int

    fun libvlc_video_get_spu_description(mp: Pointer): Pointer?
    fun libvlc_video_get_spu(mp: Pointer): Int
    fun libvlc_video_set_spu(mp: Pointer, id: Int): Int
    fun libvlc_track_description_list_release(list: Pointer)

    fun libvlc_media_player_add_slave(mp: Pointer, type: Int, uri: String, select: Boolean): Int

    fun libvlc_media_player_is_seekable(mp: Pointer): Int

    fun libvlc_audio_set_delay(mp: Pointer, delay: Long): Int

    fun libvlc_video_set_aspect_ratio(mp: Pointer, ratio: String?)
    fun libvlc_video_set_scale(mp: Pointer, scale: Float)
    fun libvlc_video_set_crop_geometry(mp: Pointer, geometry: String?)

    /**
     * JNA keeps only weak references to callback objects, so the JVM side must hold these for as
     * long as the player may call them.
     */
    fun libvlc_video_set_format_callbacks(
        mp: Pointer, setup: VideoFormatCb, cleanup: VideoCleanupCb?,
    )

    /**
     * lock supplies the planes VLC decodes into, display reports a finished picture, and opaque is
     * passed back to each.
     */
    fun libvlc_video_set_callbacks(
        mp: Pointer,
        lock: VideoLockCb,
        unlock: VideoUnlockCb?,
        display: VideoDisplayCb?,
        opaque: Pointer?,
    )
}
