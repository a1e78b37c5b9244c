/*
 * The kinds of player a preference can name; STREAM is the default.
 */
package com.obvadex.petterapps.music;

enum PlayerType {
    STREAM
}
