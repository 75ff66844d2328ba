/*
 * Gates breeds, props, personas and stage modes behind active-day counts or Pro status, with
 * active days stored as a comma-separated list of yyyy-MM-dd strings. mergeActiveDate adds a day,
 * and countActiveDays turns the list into the number that isUnlocked and nextMilestone read. The
 * ruleFor functions map each enum value to a rule. isWallClockJumpSuspicious flags wall-clock
 * jumps that elapsed time does not explain.
 */
package io.renvirio.companion.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 里程碑与渐进解锁：按陪伴天数 + Pro 订阅解锁。
 */
object CompanionProgression {

    /**
     * Checks only the digit shape, not real months or days, and matches() must cover the whole
     * string.
     */
    private val ISO_DATE_REGEX = Regex("""\d{4}-\d{2}-\d{2}""")

    fun ruleForBreed(breed: GrumpyBreed): UnlockRule = when (breed) {
        GrumpyBreed.BLACK_WORKER -> UnlockRule.FreeDayOne
        GrumpyBreed.ORANGE_SLACKER -> UnlockRule.CompanionDays(7, breed.title)
        GrumpyBreed.SIAMESE_GLOOM -> UnlockRule.CompanionDays(30, breed.title)
        GrumpyBreed.WHITE_PARTY_A -> UnlockRule.ProExclusive(breed.title)
    }

    fun ruleForProp(prop: CatPropStyle): UnlockRule = when (prop) {
        CatPropStyle.AUTO,
        CatPropStyle.RED_TIE,
        CatPropStyle.MINIMAL -> UnlockRule.FreeDayOne
        CatPropStyle.ICED_COFFEE -> UnlockRule.CompanionDays(3, prop.title)
        CatPropStyle.WORK_BADGE -> UnlockRule.CompanionDays(14, prop.title)
    }

    fun ruleForPersona(persona: GrumpyPersona): UnlockRule = when (persona) {
        GrumpyPersona.RESIGNED -> UnlockRule.FreeDayOne
        GrumpyPersona.BURNOUT -> UnlockRule.CompanionDays(7, persona.title)
        GrumpyPersona.SNARKY -> UnlockRule.CompanionDays(21, persona.title)
    }

    fun ruleForStageMode(mode: CatStageMode): UnlockRule = when (mode) {
        CatStageMode.ROOF_PERCH -> UnlockRule.FreeDayOne
        CatStageMode.WATERMARK_BACKDROP -> UnlockRule.CompanionDays(15, mode.title)
        CatStageMode.BONGO_DESK -> UnlockRule.CompanionDays(30, mode.title)
    }

    fun isUnlocked(
        rule: UnlockRule,
        activeDays: Int,
        isProUnlocked: Boolean,
    ): Boolean = when (rule) {
        UnlockRule.FreeDayOne -> true
        is UnlockRule.CompanionDays -> {
            // Pro meets every day rule, and less than one day counts as one, so 0 days against a
            // 3-day rule gives 1 >= 3 and stays locked.
            isProUnlocked || activeDays.coerceAtLeast(1) >= rule.requiredDays
        }
        is UnlockRule.ProExclusive -> isProUnlocked
    }

    /**
     * Keep the thresholds ascending, because nextMilestone takes the first one above the current
     * day.
     */
    private val MILESTONE_LADDER = listOf(
        3 to "续命冰美式",
        7 to "被迫营业大橘 · 躺平摆烂怪",
        14 to "已老实工牌",
        15 to "键底半透潜伏猫",
        21 to "毒舌臭脸王",
        30 to "PC 经典发光小桌台 · 糊脸煤老板暹罗",
    )

    fun nextMilestone(activeDays: Int): NextCompanionMilestone? {
        val days = activeDays.coerceAtLeast(1)
        // At 7 days the next threshold is 14, which is 7 days away; from 30 days on, the result is
        // null.
        val (threshold, label) = MILESTONE_LADDER.firstOrNull { it.first > days } ?: return null
        return NextCompanionMilestone(
            threshold,
            (threshold - days).coerceAtLeast(1),
            label,
        )
    }

    /**
     * Uses the JVM default time zone, and Locale.US keeps ASCII digits that ISO_DATE_REGEX
     * accepts.
     */
    fun todayIsoDate(nowEpochMs: Long = System.currentTimeMillis()): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(nowEpochMs))

    fun tomorrowIsoDate(nowEpochMs: Long = System.currentTimeMillis()): String {
        val tomorrowMs = nowEpochMs + 24L * 60 * 60 * 1000
        return todayIsoDate(tomorrowMs)
    }

    fun mergeActiveDate(existingCsv: String, dateIso: String): String {
        val clean = dateIso.trim()
        if (!ISO_DATE_REGEX.matches(clean)) return existingCsv
        // Drops duplicates and invalid entries. A repeated date keeps its first position, and
        // takeLast(400) keeps the last 400 distinct dates.
        val unique = linkedSetOf<String>()
        existingCsv
            .split(',')
            .map { it.trim() }
            .filter { ISO_DATE_REGEX.matches(it) }
            .forEach { unique.add(it) }
        unique.add(clean)
        return unique.toList().takeLast(400).joinToString(",")
    }

    /** @param maxDateIso 只计入不晚于该日期的活跃日；为 null 时全部计入。 */
    fun countActiveDays(existingCsv: String, maxDateIso: String? = null): Int {
        // String <= works because zero-padded yyyy-MM-dd sorts in date order, and an empty list
        // still counts as 1.
        return existingCsv
            .split(',')
            .map { it.trim() }
            .count { day ->
                ISO_DATE_REGEX.matches(day) &&
                    (maxDateIso == null || day <= maxDateIso)
            }
            .coerceAtLeast(1)
    }

    /**
     * 墙钟前进量超过开机时长增量加容差时视为可疑；开机时长倒退（重启）时不判定。
     */
    fun isWallClockJumpSuspicious(
        lastWallMs: Long,
        lastElapsedMs: Long,
        nowWallMs: Long,
        nowElapsedMs: Long,
        toleranceMs: Long = 2 * 60 * 60 * 1000L,
    ): Boolean {
        if (lastWallMs > 0L && lastElapsedMs > 0L) {
            if (nowElapsedMs < lastElapsedMs) return false
            // Example: elapsed time advanced 60 000 ms while the wall clock advanced 3 h. 3 h
            // exceeds 60 000 ms plus the 2 h tolerance, so the result is true.
            if (nowWallMs - lastWallMs > nowElapsedMs - lastElapsedMs + toleranceMs) return true
        }
        return false
    }
}
