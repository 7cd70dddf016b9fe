/*
 * Overlay choices for a sticker, each with its display label.
 */
package net.raltevan.stickit

enum class Deco(val label: String) {
    NONE("None"), HEARTS("Hearts"), SPARKLES("Sparkles"), CONFETTI("Confetti")
}
