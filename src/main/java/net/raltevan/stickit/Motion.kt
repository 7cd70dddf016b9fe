/*
 * Named motion effects, each carrying the label shown for it.
 */
package net.raltevan.stickit

/** Built-in motion effects. */
enum class Motion(val label: String) {
    NONE("None"), BOUNCE("Bounce"), WOBBLE("Wobble"),
    PULSE("Pulse"), SHAKE("Shake"), FLOAT("Float"), JELLY("Jelly")
}
