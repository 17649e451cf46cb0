package org.jallero.desktop.live

import org.jallero.desktop.video.VideoPlayer
import org.jallero.player.catalog.Channel

/** A multiview tile: the channel it shows and its own player. */
class MvTilePc(val channel: Channel, val player: VideoPlayer)
