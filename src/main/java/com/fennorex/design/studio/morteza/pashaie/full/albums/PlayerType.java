package com.fennorex.design.studio.morteza.pashaie.full.albums;

/**
 * How tracks are played; stored by name under the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
    STREAM
}
