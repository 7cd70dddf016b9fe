/*
 * Sticker pack with a mutable name, version and list, plus count checks against PackStore's
 * limits.
 */
package net.raltevan.stickit

data class Pack(val id: String, var name: String, var version: Int, val stickers: MutableList<StickerItem>) {
    val trayFile: String get() = "tray.png"
    val isFull: Boolean get() = stickers.size >= PackStore.MAX
    val canAdd: Boolean get() = stickers.size >= PackStore.MIN
}
