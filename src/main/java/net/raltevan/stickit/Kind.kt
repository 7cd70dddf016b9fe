/*
 * Input media kinds: still image, GIF, WebP or video.
 */
package net.raltevan.stickit

enum class Kind { IMAGE, GIF, WEBP, VIDEO }
