/*
 * Kinds of player; STREAM is the only constant.
 */
package com.mivorio.dev130378.app158042;

public enum PlayerType {
    STREAM
}
