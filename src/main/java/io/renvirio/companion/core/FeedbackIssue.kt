/*
 * Four feedback issue kinds, each holding its display label.
 */
package io.renvirio.companion.core

enum class FeedbackIssue(val label: String) {
    NO_REACH("小猫不伸手"),
    AIM("拍错位置或次数"),
    DRIFT("小猫位置跳动"),
    OTHER("其他挂件问题"),
}
