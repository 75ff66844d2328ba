/*
 * Names which paw is currently active: neither, the left one or the right one.
 */
package io.renvirio.companion.core

enum class ActivePaw { NONE, LEFT, RIGHT }
