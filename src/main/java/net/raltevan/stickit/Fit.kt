/*
 * Two fit modes, FIT and FILL, declared as plain constants only.
 */
package net.raltevan.stickit

enum class Fit { FIT, FILL }
