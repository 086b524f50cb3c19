/*
 * Lists the ways remote audio is played; there is only the one constant.
 */
package com.cydevia.lagudmasiv;

/**
 * How remote audio is played. Only streaming through the built-in player is supported.
 */
public enum PlayerType {
    STREAM
}
