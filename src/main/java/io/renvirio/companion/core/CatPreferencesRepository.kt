/*
 * Holds the app's one companion configuration and several runtime status values as StateFlows, and
 * stores the configuration in SharedPreferences. init must run first: it opens the preference
 * store, reads and migrates the stored values, re-checks any stored redemption code, and adds
 * today as an active date when the clock guard allows it. After that, update and updateInMemory
 * sanitize each change and never let the free reach count rise; update also writes the whole
 * config back. recordKeystroke writes only the count and the dates. Service, IME, layout and key
 * diagnostic state live only in memory and change through the report methods.
 */
package io.renvirio.companion.core

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.abs

object CatPreferencesRepository {
    /**
     * Base name for both preference files; the second file takes this name plus a "_mirror"
     * suffix.
     */
    private const val PREF_NAME = "renvirio_companion_prefs_v1"
    /**
     * Migration flags; every writeToSp sets all three to true, so the old-default rewrites in
     * readFromSp run only until the first write.
     */
    private const val SCHEMA_VERSION_KEY = "schema_v3_reach_default"
    private const val SCHEMA_RIM_SNAP_KEY = "schema_v4_rim_snap"
    /** 未完成此迁移时，键盘布局模式按 AUTO 读取 */
    private const val SCHEMA_AUTO_LAYOUT_V1110_KEY = "schema_v5_auto_layout_v1110"

    /**
     * Null until init opens the store, and it stays null when opening fails; every write goes
     * through prefs?.let, so writes are then skipped.
     */
    private var prefs: SharedPreferences? = null

    /**
     * Holds the default CatCompanionConfig until init publishes the stored one, and keeps holding
     * it if storage is unavailable.
     */
    private val _configFlow = MutableStateFlow(CatCompanionConfig())
    val configFlow: StateFlow<CatCompanionConfig> = _configFlow.asStateFlow()

    /**
     * The initial text shows until the service reports a real IME through reportRuntimeState.
     */
    private val _activeImeFlow = MutableStateFlow("待检测输入法")
    val activeImeFlow: StateFlow<String> = _activeImeFlow.asStateFlow()

    private val _serviceRunningFlow = MutableStateFlow(false)
    val serviceRunningFlow: StateFlow<Boolean> = _serviceRunningFlow.asStateFlow()

    private val _imeVisibleFlow = MutableStateFlow(false)
    val imeVisibleFlow: StateFlow<Boolean> = _imeVisibleFlow.asStateFlow()

    /**
     * Initial label, shown until reportRuntimeState supplies a detected layout or an effective
     * layout label.
     */
    private val _detectedLayoutFlow = MutableStateFlow("26键全键盘")
    val detectedLayoutFlow: StateFlow<String> = _detectedLayoutFlow.asStateFlow()

    private val _keyDiagnosticFlow = MutableStateFlow(KeyHitDiagnostic())
    val keyDiagnosticFlow: StateFlow<KeyHitDiagnostic> = _keyDiagnosticFlow.asStateFlow()

    /** True when the two preference replicas could not be reconciled; the config then stays in memory. */
    @Volatile var storageUnavailable: Boolean = false
        private set

    /**
     * Runs only once per process. The early return also fires after a failed open, so a failure is
     * not retried until the process restarts.
     */
    fun init(context: Context) {
        if (prefs != null || storageUnavailable) return
        val app = context.applicationContext
        // runCatching catches any exception from PreferenceReplicas.open; the config then stays at
        // its defaults in memory.
        val sp = runCatching {
            PreferenceReplicas.open(
                app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE),
                app.getSharedPreferences("${PREF_NAME}_mirror", Context.MODE_PRIVATE),
                previouslyInitialized = false,
            )
        }.getOrElse {
            storageUnavailable = true
            return
        }
        prefs = sp
        // This snapshot is already migrated and sanitized by readFromSp.
        var snapshot = readFromSp(sp)

        // The check runs only when Pro is marked unlocked and a full code is stored; an unlocked
        // state with a blank code is not checked.
        if (snapshot.isProUnlocked && snapshot.redeemedFullCode.isNotBlank()) {
            val devCode = RedemptionManager.getDeviceShortCode(context)
            val verify = RedemptionManager.verifyAndRedeem(snapshot.redeemedFullCode, devCode, emptySet())
            // Any result other than Success clears the Pro flag and both code fields, and writes
            // the change at once so the next start reads it.
            if (verify !is RedemptionManager.RedeemResult.Success) {
                snapshot = snapshot.copy(isProUnlocked = false, redeemedCodeTag = "", redeemedFullCode = "")
                writeToSp(sp, snapshot)
            }
        }
        val today = CompanionProgression.todayIsoDate()
        // The guard runs on every init, even when today is already in the list, so the clock
        // baseline is refreshed at each start.
        val merged = if (acceptTodayForCompanion(sp)) {
            CompanionProgression.mergeActiveDate(snapshot.activeDatesCsv, today)
        } else {
            snapshot.activeDatesCsv
        }
        // The store is written only when the merge actually added a date.
        if (merged != snapshot.activeDatesCsv) {
            snapshot = snapshot.copy(activeDatesCsv = merged)
            writeToSp(sp, snapshot)
        }
        // The value is published last, so collectors never see the snapshot before the redemption
        // check and the date merge.
        _configFlow.value = snapshot
    }

    /**
     * wall clock 相对 elapsedRealtime 跳变可疑时不记入今日陪伴日；每次都会记录新的时钟基准。
     */
    private fun acceptTodayForCompanion(sp: SharedPreferences): Boolean {
        // A missing baseline reads as 0 for both clocks; isWallClockJumpSuspicious decides how
        // that first comparison turns out.
        val wallNow = System.currentTimeMillis()
        val elapsedNow = SystemClock.elapsedRealtime()
        val wallPrev = sp.getLong(CLOCK_WALL_KEY, 0L)
        val elapsedPrev = sp.getLong(CLOCK_ELAPSED_KEY, 0L)
        val suspicious =
            CompanionProgression.isWallClockJumpSuspicious(wallPrev, elapsedPrev, wallNow, elapsedNow)
        // The new pair is stored even when the jump is judged suspicious, so later checks measure
        // from this pair and not from the older one.
        sp.edit()
            .putLong(CLOCK_WALL_KEY, wallNow)
            .putLong(CLOCK_ELAPSED_KEY, elapsedNow)
            .apply()
        return !suspicious
    }

    /**
     * The steps run in order: transform, clamp in sanitized, cap free tries, publish, then write
     * the whole config. For example, with 2 tries left, a transform that sets 5 is clamped to
     * FREE_REACH_TRIAL and then capped to 2.
     */
    fun update(transform: (CatCompanionConfig) -> CatCompanionConfig) {
        val next = keepSpentTrial(sanitized(transform(_configFlow.value)))
        _configFlow.value = next
        prefs?.let { writeToSp(it, next) }
    }

    /** 只更新内存中的 FLOW，不写盘 */
    fun updateInMemory(transform: (CatCompanionConfig) -> CatCompanionConfig) {
        // Runs the same sanitize and cap steps as update; the result reaches the store only
        // through a later update or persistCurrent.
        _configFlow.value = keepSpentTrial(sanitized(transform(_configFlow.value)))
    }

    /** Free reach tries once spent stay spent: no setting, reset or new config gives them back. */
    private fun keepSpentTrial(next: CatCompanionConfig): CatCompanionConfig =
        next.copy(freeReachRemaining = minOf(next.freeReachRemaining, _configFlow.value.freeReachRemaining))

    /** Spends one free reach try, unless Pro or a legacy grant lets the cat reach for good. */
    fun spendReachTry() {
        val config = _configFlow.value
        // With 0 tries left, the result of −1 is clamped back to 0 by sanitized. Pro users and
        // those with hasLegacyReachToTap are never charged.
        if (!config.isProUnlocked && !config.hasLegacyReachToTap) update { it.copy(freeReachRemaining = it.freeReachRemaining - 1) }
    }

    fun persistCurrent() {
        // Writes the whole in-memory config, including changes made through updateInMemory.
        prefs?.let { writeToSp(it, _configFlow.value) }
    }

    /**
     * Resets only placement and display settings; progress, Pro state and free tries are kept. It
     * goes through update, so the reset is persisted.
     */
    fun resetCalibrationDefaults() {
        update {
            it.copy(
                keyboardLayoutMode = KeyboardLayoutMode.AUTO,
                horizontalBias = 0.56f,
                verticalOffsetDp = -3f,
                scalePercent = 88,
                shortPawMode = false,
                armReachPercent = 100,
                topToolbarRatioPercent = 15,
                bottomInsetRatioPercent = 9,
                showSpeechBubble = false,
                showPawStamps = true,
            )
        }
    }

    fun recordKeystroke(todayIso: String = CompanionProgression.todayIsoDate()) {
        val cur = _configFlow.value
        val nextTotal = cur.totalKeystrokes + 1
        // The guard is consulted only when the merge would add a new date, so ordinary keystrokes
        // do not rewrite the clock baseline.
        var nextCsv = CompanionProgression.mergeActiveDate(cur.activeDatesCsv, todayIso)
        if (nextCsv != cur.activeDatesCsv) {
            val sp = prefs
            // Without a store the guard is skipped and the new date is accepted.
            if (sp != null && !acceptTodayForCompanion(sp)) {
                nextCsv = cur.activeDatesCsv
            }
        }
        val csvChanged = nextCsv != cur.activeDatesCsv
        // This is a direct assignment that skips sanitized and the free try cap; only the count
        // and the dates change.
        _configFlow.value = cur.copy(totalKeystrokes = nextTotal, activeDatesCsv = nextCsv)
        // Always persist active dates on change; throttle raw keystroke counts.
        if (csvChanged || nextTotal % 10L == 0L) {
            // Only these two keys are written. For example, counts 21 to 29 stay in memory until
            // 30 is reached, a new day is added, or any full writeToSp runs.
            prefs?.edit()
                ?.putLong("totalKeystrokes", nextTotal)
                ?.putString("activeDatesCsv", nextCsv)
                ?.apply()
        }
    }

    /**
     * serviceRunning is always applied; each nullable argument left null keeps its flow unchanged.
     */
    fun reportRuntimeState(
        serviceRunning: Boolean,
        activeIme: String? = null,
        imeVisible: Boolean? = null,
        detectedLayout: String? = null,
        layoutLabel: String? = null,
    ) {
        _serviceRunningFlow.value = serviceRunning
        if (activeIme != null) _activeImeFlow.value = activeIme
        if (imeVisible != null) _imeVisibleFlow.value = imeVisible
        if (detectedLayout != null) _detectedLayoutFlow.value = detectedLayout
        // The effective layout label, which a manual layout mode decides, replaces the detected one.
        if (layoutLabel != null) _detectedLayoutFlow.value = layoutLabel
    }

    /**
     * Replaces the whole diagnostic; fields are not merged.
     */
    fun reportKeyDiagnostic(diag: KeyHitDiagnostic) {
        _keyDiagnosticFlow.value = diag
    }

    /**
     * Clamps each numeric setting into its range; for example, a horizontalBias of 0.95 becomes
     * 0.90. Free tries are held within 0..FREE_REACH_TRIAL, and hapticOnSwat is always set to
     * false whatever the input holds.
     */
    private fun sanitized(cfg: CatCompanionConfig): CatCompanionConfig {
        return cfg.copy(
            horizontalBias = cfg.horizontalBias.coerceIn(0.10f, 0.90f),
            verticalOffsetDp = cfg.verticalOffsetDp.coerceIn(-48f, 16f),
            scalePercent = cfg.scalePercent.coerceIn(60, 140),
            armReachPercent = cfg.armReachPercent.coerceIn(60, 130),
            topToolbarRatioPercent = cfg.topToolbarRatioPercent.coerceIn(8, 28),
            bottomInsetRatioPercent = cfg.bottomInsetRatioPercent.coerceIn(0, 20),
            backdropAlphaPercent = cfg.backdropAlphaPercent.coerceIn(12, 55),
            keySoundVolumePercent = cfg.keySoundVolumePercent.coerceIn(0, 100),
            freeReachRemaining = cfg.freeReachRemaining.coerceIn(0, CatCompanionConfig.FREE_REACH_TRIAL),
            hapticOnSwat = false,
        )
    }

    /**
     * Matches the stored string exactly against the constant names. A missing key or an unknown
     * name gives the default rather than throwing, as valueOf would.
     */
    private fun <E : Enum<E>> enumOrDefault(
        sp: SharedPreferences,
        key: String,
        default: E,
        values: Array<E>,
    ): E {
        val raw = sp.getString(key, null) ?: return default
        return values.firstOrNull { it.name == raw } ?: default
    }

    /**
     * 读取配置并迁移旧版缺省值；任一迁移标记未完成时回写。
     */
    private fun readFromSp(sp: SharedPreferences): CatCompanionConfig {
        val schemaDone = sp.getBoolean(SCHEMA_VERSION_KEY, false)
        val rimSnapDone = sp.getBoolean(SCHEMA_RIM_SNAP_KEY, false)
        val autoLayoutDone = sp.getBoolean(SCHEMA_AUTO_LAYOUT_V1110_KEY, false)
        var horizontalBias = sp.getFloat("horizontalBias", 0.56f)
        // Example: a stored value of 0.77 differs from 0.76 by 0.01, which is under 0.015, so it
        // becomes 0.56; a value of 0.78 differs by 0.02 and is kept.
        if (!schemaDone && abs(horizontalBias - 0.76f) < 0.015f) {
            horizontalBias = 0.56f
        }
        var scalePercent = sp.getInt("scalePercent", 88)
        // Before the first migration, only a stored value of exactly 100 is moved to 88.
        if (!schemaDone && scalePercent == 100) scalePercent = 88
        var showSpeechBubble = sp.getBoolean("showSpeechBubble", false)
        if (!schemaDone) showSpeechBubble = false
        var verticalOffsetDp = sp.getFloat("verticalOffsetDp", -3f)
        val loadedOffset = verticalOffsetDp
        // The offset is reset to −3, not clamped, when it is out of range before the rim snap
        // migration, or exactly 0 before the first migration. For example, 20 becomes −3 here,
        // where sanitized alone would give 16.
        if ((!rimSnapDone && loadedOffset !in -48f..16f) || (!schemaDone && loadedOffset == 0f)) {
            verticalOffsetDp = -3f
        }
        val keyboardLayoutMode =
            if (!autoLayoutDone) KeyboardLayoutMode.AUTO
            else enumOrDefault(sp, "keyboardLayoutMode", KeyboardLayoutMode.AUTO, KeyboardLayoutMode.values())
        // Because the whole snapshot is sanitized, out-of-range stored values come back clamped
        // even after every migration is done.
        val snapshot = sanitized(
            CatCompanionConfig(
                enabled = sp.getBoolean("enabled", true),
                onlyWhenImeVisible = sp.getBoolean("onlyWhenImeVisible", true),
                touchLockPassThrough = sp.getBoolean("touchLockPassThrough", false),
                isProUnlocked = sp.getBoolean("isProUnlocked", false),
                redeemedCodeTag = sp.getString("redeemedCodeTag", "") ?: "",
                redeemedFullCode = sp.getString("redeemedFullCode", "") ?: "",
                consumedCodesCsv = sp.getString("consumedCodesCsv", "") ?: "",
                activationWebUrl = sp.getString("activationWebUrl", "https://companion.example/#redeem") ?: "https://companion.example/#redeem",
                guideWebUrl = sp.getString("guideWebUrl", "https://companion.example/guide.html") ?: "https://companion.example/guide.html",
                breed = enumOrDefault(sp, "breed", GrumpyBreed.BLACK_WORKER, GrumpyBreed.values()),
                stageMode = enumOrDefault(sp, "stageMode", CatStageMode.ROOF_PERCH, CatStageMode.values()),
                keyboardLayoutMode = keyboardLayoutMode,
                persona = enumOrDefault(sp, "persona", GrumpyPersona.RESIGNED, GrumpyPersona.values()),
                propStyle = enumOrDefault(sp, "propStyle", CatPropStyle.AUTO, CatPropStyle.values()),
                horizontalBias = horizontalBias,
                verticalOffsetDp = verticalOffsetDp,
                scalePercent = scalePercent,
                shortPawMode = if (!schemaDone) false else sp.getBoolean("shortPawMode", false),
                armReachPercent = if (!schemaDone) 100 else sp.getInt("armReachPercent", 100),
                topToolbarRatioPercent = sp.getInt("topToolbarRatioPercent", 15),
                bottomInsetRatioPercent = sp.getInt("bottomInsetRatioPercent", 9),
                backdropAlphaPercent = sp.getInt("backdropAlphaPercent", 24),
                timedExpressionSec = sp.getInt("timedExpressionSec", 18).let { sec ->
                    if (!schemaDone && sec == 9) 18 else sec
                },
                showSpeechBubble = showSpeechBubble,
                showPawStamps = sp.getBoolean("showPawStamps", true),
                hapticOnSwat = if (!schemaDone) false else sp.getBoolean("hapticOnSwat", false),
                privacyEyeCover = sp.getBoolean("privacyEyeCover", true),
                landscapeCompact = sp.getBoolean("landscapeCompact", true),
                privacyAccepted = sp.getBoolean("privacyAccepted", true),
                totalKeystrokes = sp.getLong("totalKeystrokes", 0L),
                activeDatesCsv = sp.getString("activeDatesCsv", "") ?: "",
                keySoundEnabled = sp.getBoolean("keySoundEnabled", false),
                keySoundProfile = enumOrDefault(sp, "keySoundProfile", KeySoundProfile.MAHJONG_THOCK, KeySoundProfile.values()),
                keySoundVolumePercent = sp.getInt("keySoundVolumePercent", KeySoundPolicy.DEFAULT_VOLUME_PERCENT),
                useCustomCat = sp.getBoolean("useCustomCat", false),
                customCatProfile = CustomCatProfile.fromJson(sp.getString("customCatProfile", null)),
                screenshotLayoutAssist = sp.getBoolean("screenshotLayoutAssist", false),
                verifiedImeCsv = sp.getString("verifiedImeCsv", "") ?: "",
                freeReachRemaining = sp.getInt("freeReachRemaining", CatCompanionConfig.FREE_REACH_TRIAL),
                hasLegacyReachToTap = sp.getBoolean("hasLegacyReachToTap", false),
            )
        )
        // The write-back sets all three flags, so each migration runs at most once; it also stores
        // the clamped values.
        if (!schemaDone || !rimSnapDone || !autoLayoutDone) writeToSp(sp, snapshot)
        return snapshot
    }

    private fun writeToSp(sp: SharedPreferences, c: CatCompanionConfig) {
        // Writes every config field and all three migration flags in one edit; apply commits it
        // asynchronously. The key names must match those that readFromSp reads.
        sp.edit()
            .putBoolean(SCHEMA_VERSION_KEY, true)
            .putBoolean(SCHEMA_RIM_SNAP_KEY, true)
            .putBoolean(SCHEMA_AUTO_LAYOUT_V1110_KEY, true)
            .putBoolean("enabled", c.enabled)
            .putBoolean("onlyWhenImeVisible", c.onlyWhenImeVisible)
            .putBoolean("touchLockPassThrough", c.touchLockPassThrough)
            .putBoolean("isProUnlocked", c.isProUnlocked)
            .putString("redeemedCodeTag", c.redeemedCodeTag)
            .putString("redeemedFullCode", c.redeemedFullCode)
            .putString("consumedCodesCsv", c.consumedCodesCsv)
            .putString("activationWebUrl", c.activationWebUrl)
            .putString("guideWebUrl", c.guideWebUrl)
            .putString("breed", c.breed.name)
            .putString("stageMode", c.stageMode.name)
            .putString("keyboardLayoutMode", c.keyboardLayoutMode.name)
            .putString("persona", c.persona.name)
            .putString("propStyle", c.propStyle.name)
            .putFloat("horizontalBias", c.horizontalBias)
            .putFloat("verticalOffsetDp", c.verticalOffsetDp)
            .putInt("scalePercent", c.scalePercent)
            .putBoolean("shortPawMode", c.shortPawMode)
            .putInt("armReachPercent", c.armReachPercent)
            .putInt("topToolbarRatioPercent", c.topToolbarRatioPercent)
            .putInt("bottomInsetRatioPercent", c.bottomInsetRatioPercent)
            .putInt("backdropAlphaPercent", c.backdropAlphaPercent)
            .putInt("timedExpressionSec", c.timedExpressionSec)
            .putBoolean("showSpeechBubble", c.showSpeechBubble)
            .putBoolean("showPawStamps", c.showPawStamps)
            .putBoolean("hapticOnSwat", c.hapticOnSwat)
            .putBoolean("privacyEyeCover", c.privacyEyeCover)
            .putBoolean("landscapeCompact", c.landscapeCompact)
            .putBoolean("privacyAccepted", c.privacyAccepted)
            .putLong("totalKeystrokes", c.totalKeystrokes)
            .putString("activeDatesCsv", c.activeDatesCsv)
            .putBoolean("keySoundEnabled", c.keySoundEnabled)
            .putString("keySoundProfile", c.keySoundProfile.name)
            .putInt("keySoundVolumePercent", c.keySoundVolumePercent)
            .putBoolean("useCustomCat", c.useCustomCat)
            .putString("customCatProfile", c.customCatProfile.mergeInto(sp.getString("customCatProfile", null).orEmpty()))
            .putBoolean("screenshotLayoutAssist", c.screenshotLayoutAssist)
            .putString("verifiedImeCsv", c.verifiedImeCsv)
            .putInt("freeReachRemaining", c.freeReachRemaining)
            .putBoolean("hasLegacyReachToTap", c.hasLegacyReachToTap)
            .apply()
    }

    /**
     * These clock baseline keys share the store with the config, but writeToSp never touches them,
     * so config writes leave the baseline alone.
     */
    private const val CLOCK_WALL_KEY = "clockGuardWallMs"
    private const val CLOCK_ELAPSED_KEY = "clockGuardElapsedMs"
}
