/*
 * Player states by index; of maps an out-of-range integer to ERROR.
 */
package org.jallero.desktop.video

enum class PlayState {
    IDLE,
    OPENING,
    BUFFERING,
    PLAYING,
    PAUSED,
    STOPPED,
    ENDED,
    ERROR,
    ;

    companion object {
        fun of(v: Int): PlayState = entries.getOrElse(v) { ERROR }
    }
}
