/*
 * Holds one sticker's file name and emojis, defaulting to one emoji.
 */
package net.raltevan.stickit

data class StickerItem(
    val file: String,
    val emojis: List<String> = listOf("😀")
)
