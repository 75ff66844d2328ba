/*
 * Plays key-click sounds from PCM that is decoded and pitch-shifted once per profile, handing each
 * click to one background mixer thread through a lock-free queue. The public calls from the
 * keyboard and settings screens only check policy, update volatile warm flags, deadlines and the
 * silence request, then unpark the mixer. Each pass of the mixer reads those fields to decide
 * whether an AudioTrack stays open and how much audio to feed it. ensureInitialized must have run
 * before anything can play, and the public entry points call it lazily once their early checks
 * pass. The mixer alone builds, writes and releases the AudioTrack, and it counts frames queued
 * ahead of the playback head to keep latency low.
 */
package io.renvirio.companion.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.Process
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.locks.LockSupport
import kotlin.math.roundToInt

/**
 * Low-latency IME key click engine.
 *
 * Play path:
 * 1) [playTyping] only evaluates policy and enqueues a PCM voice.
 * 2) A single daemon audio thread polls the queue, polyphonically mixes up to
 *    [MAX_VOICES] samples, and writes PERFORMANCE_MODE_LOW_LATENCY stereo
 *    AudioTrack buffers.
 *
 * Warm modes (track kept open and fed with silence):
 * - [notifyKeyboardState]: IME visible + ringer allowed
 * - [prewarmIncomingIme]: short hold before the IME is expected to appear
 * - [notifySettingsPreviewActive]: Keyboard settings preview
 *
 * [notifyKeyboardState] with password field clears keyboard/incoming warm and
 * silences the audio thread immediately.
 */
internal object KeySoundRuntime {
  /**
   * Warm hold that notifyKeyboardState and playTyping refresh on each call; it only counts while a
   * warm flag is set.
   */
  private const val KEYBOARD_WARM_HOLD_MS = 12_000L
  private const val PREVIEW_WARM_HOLD_MS = 8_000L
  /**
   * When a further voice arrives with this many already active, the oldest active voice is
   * dropped.
   */
  private const val MAX_VOICES = 6

  /**
   * Guards initialization only; the warm fields and the voice queue are shared without it.
   */
  private val lock = Any()

  @Volatile
  private var appContext: Context? = null

  @Volatile
  private var initialized = false

  @Volatile
  private var mixerThread: Thread? = null

  @Volatile
  private var keyboardVisibleWarm = false

  /**
   * Uptime deadline for the incoming-IME hold; unlike warmUntilUptimeMs it keeps the track warm
   * without any warm flag.
   */
  @Volatile
  private var incomingPrewarmUntilMs = 0L

  @Volatile
  private var settingsPreviewWarm = false

  /**
   * Shared deadline for the keyboard and preview warm modes, so each mode clears it only when the
   * other is not active.
   */
  @Volatile
  private var warmUntilUptimeMs = 0L

  /**
   * While true, the mixer drops every voice and closes the track. A non-password keyboard
   * notification, an audible preview start or a played sound clears it.
   */
  @Volatile
  private var forceSilenceNow = false

  /**
   * Play decisions read this field instead of asking AudioManager on every key.
   */
  @Volatile
  private var cachedRingerMode: Int = AudioManager.RINGER_MODE_NORMAL

  @Volatile
  private var audioManager: AudioManager? = null

  @Volatile
  private var nativeSampleRate = 48_000

  @Volatile
  private var framesPerBurst = 192

  /**
   * Holds three pitch variants per profile; written under the lock during initialization and only
   * read afterwards.
   */
  private val variantsByProfile = HashMap<KeySoundProfile, Array<ShortArray>>(3)
  private val pendingVoices = ConcurrentLinkedQueue<KeySoundPcmLoader.PolyphonicVoice>()

  /**
   * Starts at -1000, so even right after boot the gap to the first keystroke is over one second.
   */
  @Volatile
  private var lastTypingPlayMs = -1_000L

  private val ringerReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      // Uses the broadcast extra only when it is a mode in 0..2; otherwise it asks AudioManager,
      // and falls back to normal if there is no manager or the call throws.
      if (intent == null || intent.action != AudioManager.RINGER_MODE_CHANGED_ACTION) return
      cachedRingerMode = intent.getIntExtra(
        AudioManager.EXTRA_RINGER_MODE,
        -1,
      ).takeIf { it in 0..2 }
        ?: runCatching { audioManager?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL }
          .getOrDefault(AudioManager.RINGER_MODE_NORMAL)
    }
  }

  fun ensureInitialized(context: Context) {
    // Lock-free fast path: initialized is volatile and written last, so a caller that sees true
    // also sees the loaded variants and the thread.
    if (initialized) return
    synchronized(lock) {
      if (initialized) return
      val app = context.applicationContext
      appContext = app
      val am = app.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
      audioManager = am
      cachedRingerMode = runCatching { am?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL }
        .getOrDefault(AudioManager.RINGER_MODE_NORMAL)
      // A failed registration is swallowed, and the ringer mode then stays at the value read just
      // above.
      runCatching {
        ContextCompat.registerReceiver(
          app,
          ringerReceiver,
          IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION),
          ContextCompat.RECEIVER_EXPORTED,
        )
      }
      // A missing or out-of-range output rate falls back to 48 kHz; a reported 44100 is kept,
      // while 8000 would be replaced.
      val sr = am?.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
        ?.toIntOrNull()
        ?.takeIf { it in 22_050..96_000 }
        ?: 48_000
      val burst = am?.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
        ?.toIntOrNull()
        ?.takeIf { it in 64..1_024 }
        ?: 192
      nativeSampleRate = sr
      framesPerBurst = burst
      // Index 1 is the unshifted sound that playPreview uses; playTyping picks any index the
      // policy returns.
      val pitches = floatArrayOf(0.975f, 1.0f, 1.025f)
      KeySoundProfile.entries.forEach { profile ->
        val bytes = runCatching {
          app.resources.openRawResource(profile.rawResId).use { it.readBytes() }
        }.getOrElse { ByteArray(0) }
        val wav = KeySoundPcmLoader.decodeWavMono16(bytes)
        val variants = Array(pitches.size) { i ->
          KeySoundPcmLoader.resampleToDeviceRate(
            src = wav.monoPcm,
            srcRate = wav.sampleRate,
            dstRate = sr,
            pitchRate = pitches[i],
          )
        }
        variantsByProfile[profile] = variants
      }
      // Started once, as a daemon, and its loop never returns.
      val thread = Thread(::runFastMixerLoop, "PawKey-FastAudio").apply {
        isDaemon = true
        start()
      }
      mixerThread = thread
      initialized = true
    }
  }

  private fun currentRingerMode(): Int = cachedRingerMode

  /**
   * Keeps the audio track warm for a short time ahead of an expected IME appearance.
   */
  fun prewarmIncomingIme(context: Context, config: CatCompanionConfig) {
    if (!config.enabled || !config.keySoundEnabled) return
    if (forceSilenceNow) return
    ensureInitialized(context)
    // With the ringer silent, no hold is set and the track is not woken.
    if (!KeySoundPolicy.isRingerAudible(currentRingerMode())) return
    val now = SystemClock.uptimeMillis()
    // A 2.2 second hold: a call at uptime 10000 keeps the track warm until 12200, unless a later
    // call clears it.
    incomingPrewarmUntilMs = now + 2_200L
    LockSupport.unpark(mixerThread)
  }

  fun notifyKeyboardState(
    context: Context,
    config: CatCompanionConfig,
    imeVisible: Boolean,
    isPasswordMode: Boolean,
  ) {
    // Disabling clears keyboard and incoming warm but leaves an active settings preview and its
    // deadline alone.
    if (!config.enabled || !config.keySoundEnabled) {
      keyboardVisibleWarm = false
      incomingPrewarmUntilMs = 0L
      if (!settingsPreviewWarm) warmUntilUptimeMs = 0L
      return
    }
    ensureInitialized(context)
    // Queued voices are cleared here, and forceSilenceNow makes the mixer drop the active ones and
    // close the track on its next pass.
    if (isPasswordMode) {
      keyboardVisibleWarm = false
      incomingPrewarmUntilMs = 0L
      forceSilenceNow = true
      pendingVoices.clear()
      if (!settingsPreviewWarm) warmUntilUptimeMs = 0L
      LockSupport.unpark(mixerThread)
      return
    }
    // Any non-password notification lifts the silence request.
    forceSilenceNow = false
    if (imeVisible && KeySoundPolicy.isRingerAudible(currentRingerMode())) {
      keyboardVisibleWarm = true
      warmUntilUptimeMs = SystemClock.uptimeMillis() + KEYBOARD_WARM_HOLD_MS
      LockSupport.unpark(mixerThread)
    } else {
      keyboardVisibleWarm = false
      incomingPrewarmUntilMs = 0L
      if (!settingsPreviewWarm) warmUntilUptimeMs = 0L
      LockSupport.unpark(mixerThread)
    }
  }

  fun notifySettingsPreviewActive(
    context: Context,
    active: Boolean,
    keySoundEnabled: Boolean,
  ) {
    // The preview is warm only while it is both active and allowed to sound.
    settingsPreviewWarm = active && keySoundEnabled
    if (settingsPreviewWarm) {
      ensureInitialized(context)
      if (KeySoundPolicy.isRingerAudible(currentRingerMode())) {
        forceSilenceNow = false
        warmUntilUptimeMs = SystemClock.uptimeMillis() + PREVIEW_WARM_HOLD_MS
        LockSupport.unpark(mixerThread)
      }
      return
    }
    // Ending the preview also cancels any incoming hold; the shared deadline survives only while
    // the keyboard is still warm.
    incomingPrewarmUntilMs = 0L
    if (!keyboardVisibleWarm) warmUntilUptimeMs = 0L
    LockSupport.unpark(mixerThread)
  }

  fun playTyping(
    context: Context,
    config: CatCompanionConfig,
    isPasswordMode: Boolean,
  ): KeySoundPolicy.SkipReason {
    val now = SystemClock.uptimeMillis()
    // Initialized first, so the policy sees the real ringer mode on the first key.
    if (config.enabled && config.keySoundEnabled) ensureInitialized(context)
    // The policy gets the time of the last played key and a random number; its decision supplies
    // the variant index and the volume used below.
    val decision = KeySoundPolicy.evaluateTypingPlay(
      config = config,
      isPasswordMode = isPasswordMode,
      ringerMode = currentRingerMode(),
      nowMs = now,
      lastPlayedMs = lastTypingPlayMs,
      unitRandom = ThreadLocalRandom.current().nextFloat(),
    )
    if (!decision.shouldPlay) return decision.skipReason
    // A profile that was never loaded and an empty variant both report DISABLED.
    val variants = variantsByProfile[config.keySoundProfile] ?: return KeySoundPolicy.SkipReason.DISABLED
    val pcm = variants.getOrNull(decision.variantIndex)?.takeIf { it.isNotEmpty() }
      ?: return KeySoundPolicy.SkipReason.DISABLED
    lastTypingPlayMs = now
    forceSilenceNow = false
    // Extends the shared deadline; the new voice itself keeps the mixer warm while it stays in the
    // active list.
    warmUntilUptimeMs = now + KEYBOARD_WARM_HOLD_MS
    enqueueVoice(pcm, decision.volume)
    FieldDiagRecorder.recordSoundDispatched()
    return KeySoundPolicy.SkipReason.NONE
  }

  fun playPreview(
    context: Context,
    profile: KeySoundProfile,
    volumePercent: Int,
  ): KeySoundPolicy.SkipReason {
    ensureInitialized(context)
    val decision = KeySoundPolicy.evaluatePreviewPlay(
      volumePercent = volumePercent,
      ringerMode = currentRingerMode(),
    )
    if (!decision.shouldPlay) return decision.skipReason
    val variants = variantsByProfile[profile] ?: return KeySoundPolicy.SkipReason.DISABLED
    // Always previews the unshifted middle variant.
    val pcm = variants.getOrNull(1)?.takeIf { it.isNotEmpty() }
      ?: return KeySoundPolicy.SkipReason.DISABLED
    forceSilenceNow = false
    warmUntilUptimeMs = SystemClock.uptimeMillis() + PREVIEW_WARM_HOLD_MS
    enqueueVoice(pcm, decision.volume)
    FieldDiagRecorder.recordSoundDispatched()
    return KeySoundPolicy.SkipReason.NONE
  }

  private fun enqueueVoice(pcm: ShortArray, volume: Float) {
    // Converts volume to Q12 fixed point: 1.0 maps to 4096, 0.5 to 2048, and anything under 0.05
    // is raised to 205.
    val volQ12 = (volume.coerceIn(0.05f, 1f) * 4_096f).roundToInt().coerceIn(1, 4_096)
    pendingVoices.offer(
      KeySoundPcmLoader.PolyphonicVoice(pcm = pcm, gainFixed = volQ12),
    )
    LockSupport.unpark(mixerThread)
  }

  /**
   * Tries three buffer sizes in order: 16 bursts but at least 3072 bytes, the platform default (0
   * means unset), then the platform minimum raised to 8 bursts. The first track that reaches
   * STATE_INITIALIZED is returned, or null if none does.
   */
  private fun buildLowLatencyStereoTrack(sampleRate: Int, burstFrames: Int): AudioTrack? {
    val attrs = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .setFlags(AudioAttributes.FLAG_LOW_LATENCY)
      .build()

    val format = AudioFormat.Builder()
      .setSampleRate(sampleRate)
      .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
      .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
      .build()

    val minBuffer = AudioTrack.getMinBufferSize(
      sampleRate,
      AudioFormat.CHANNEL_OUT_STEREO,
      AudioFormat.ENCODING_PCM_16BIT,
    ).coerceAtLeast(burstFrames * 8)
    val candidates = intArrayOf(
      (burstFrames * 16).coerceAtLeast(3_072),
      0,
      minBuffer,
    )

    for (bufferBytes in candidates) {
      val track = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          val builder = AudioTrack.Builder()
            .setAudioAttributes(attrs)
            .setAudioFormat(format)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
          if (bufferBytes > 0) builder.setBufferSizeInBytes(bufferBytes)
          builder.build()
        } else {
          // Before API 26 the default-size candidate yields no track, because this constructor
          // needs an explicit size.
          @Suppress("DEPRECATION")
          if (bufferBytes > 0) {
            AudioTrack(
              attrs,
              format,
              bufferBytes,
              AudioTrack.MODE_STREAM,
              0,
            )
          } else {
            null
          }
        }
      }.getOrNull()
      if (track != null && track.state == AudioTrack.STATE_INITIALIZED) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          runCatching {
            // The start threshold is the burst clamped to 48..buffer frames; a 192-frame burst
            // with a 1536-frame buffer gives 192, so playback starts after about one burst.
            val threshold = burstFrames.coerceIn(48, track.bufferSizeInFrames.coerceAtLeast(48))
            track.setStartThresholdInFrames(threshold)
          }
        }
        return track
      }
      // Each failed candidate is released before the next one is tried.
      runCatching { track?.release() }
    }
    return null
  }

  private fun runFastMixerLoop() {
    // Raising the priority may be refused; the loop runs either way.
    runCatching { Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO) }
    // Mixes in slices of 48 to 96 frames: a 192-frame burst gives 96, a 64-frame burst gives 64.
    val mixFrames = minOf(96, framesPerBurst).coerceAtLeast(48)
    val mixOut = ShortArray(mixFrames * 2)
    val active = ArrayList<KeySoundPcmLoader.PolyphonicVoice>(MAX_VOICES)
    var track: AudioTrack? = null
    // Keep about two and a half hardware bursts queued while warm.
    val minTargetFrames = (framesPerBurst * 5 / 2).coerceIn(240, 480).toLong()
    // Buffer depth of the current track in frames, never below minTargetFrames.
    var trackBufferFrames = 768L
    // Cumulative frames accepted by AudioTrack.
    var submittedFrames = 0L
    // Raw head from the previous pass; a smaller raw value now means the 32-bit counter wrapped.
    var lastPlaybackHead = 0L
    // Offset added each time the 32-bit playback head wraps around.
    var playbackHeadWraps = 0L

    while (true) {
      var newVoices = false
      // Drains every queued voice, evicting the oldest active one when the voice cap is reached.
      while (true) {
        val next = pendingVoices.poll() ?: break
        newVoices = true
        if (active.size >= MAX_VOICES) active.removeAt(0)
        active.add(next)
      }

      // Silence wins over the voices drained in this same pass.
      if (forceSilenceNow) {
        active.clear()
        pendingVoices.clear()
        newVoices = false
      }

      val now = SystemClock.uptimeMillis()
      // The track stays open for active voices, the incoming hold, or a set warm flag whose shared
      // deadline has not passed.
      val warmOn = !forceSilenceNow &&
        (
          active.isNotEmpty() ||
            now < incomingPrewarmUntilMs ||
            ((keyboardVisibleWarm || settingsPreviewWarm) && now < warmUntilUptimeMs)
          )

      if (!warmOn) {
        // Closing the track resets the frame counters so the next track starts counting from zero.
        if (track != null) {
          runCatching {
            if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
              track.pause()
              track.flush()
            }
            track.release()
          }
          track = null
          submittedFrames = 0L
          lastPlaybackHead = 0L
          playbackHeadWraps = 0L
        }
        // Sleeps up to 250 ms; the public calls unpark it sooner.
        if (pendingVoices.isEmpty()) {
          LockSupport.parkNanos(250_000_000L)
        }
        continue
      }

      // Builds a new track when there is none. If building fails, the active voices are discarded
      // and the build is retried after 50 ms.
      if (track == null || track.state != AudioTrack.STATE_INITIALIZED) {
        runCatching { track?.release() }
        track = buildLowLatencyStereoTrack(nativeSampleRate, framesPerBurst)
        if (track == null) {
          active.clear()
          LockSupport.parkNanos(50_000_000L)
          submittedFrames = 0L
          lastPlaybackHead = 0L
          playbackHeadWraps = 0L
          continue
        }
        // A buffer depth the track cannot report falls back to 768 frames.
        trackBufferFrames = runCatching {
          track.bufferSizeInFrames.toLong().coerceAtLeast(minTargetFrames)
        }.getOrDefault(768L)
        submittedFrames = 0L
        lastPlaybackHead = 0L
        playbackHeadWraps = 0L
      }

      if (track.playState != AudioTrack.PLAYSTATE_PLAYING) {
        runCatching { track.play() }
      }

      // playbackHeadPosition is an unsigned 32-bit counter exposed as Int;
      // read unsigned and extend across wraps before any comparison.
      val rawPlaybackHead = runCatching {
        track.playbackHeadPosition.toLong() and 0xFFFF_FFFFL
      }.getOrDefault(0L)
      // A wrap is detected when the raw head drops, for example from 4294967200 to 100, and adds
      // 2^32 so the extended head keeps rising.
      if (rawPlaybackHead < lastPlaybackHead) {
        playbackHeadWraps += 0x1_0000_0000L
      }
      val playbackHead = playbackHeadWraps + rawPlaybackHead
      // Frames written but not yet played; clamped at zero in case the head runs past the written
      // count.
      val queuedFrames = (submittedFrames - playbackHead).coerceAtLeast(0L)

      // Before the playback head moves, releases below API 31 prefill up to the
      // track's buffer depth.
      val startupTargetFrames = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        minTargetFrames
      } else {
        trackBufferFrames
      }
      // Until the head moves, the target is the larger of the two, so below API 31 a 1536-frame
      // buffer is filled to 1536 before playback starts, instead of only 480.
      var targetQueuedFrames = if (playbackHead == 0L) {
        maxOf(minTargetFrames, startupTargetFrames)
      } else {
        minTargetFrames
      }

      // With no voices, silence is written only up to the target depth, so the warm track keeps
      // running without building a backlog.
      if (active.isEmpty()) {
        if (queuedFrames >= targetQueuedFrames) {
          LockSupport.parkNanos(1_000_000L)
          lastPlaybackHead = rawPlaybackHead
          continue
        }
        mixOut.fill(0)
      } else {
        // Allow one extra mix of depth while a voice has not started playing yet.
        if (newVoices || active.any { it.cursor == 0 }) {
          targetQueuedFrames += mixFrames.toLong()
        }
        if (queuedFrames >= targetQueuedFrames) {
          LockSupport.parkNanos(900_000L)
          lastPlaybackHead = rawPlaybackHead
          continue
        }
        KeySoundPcmLoader.mixPolyphonicSlice(active, mixFrames, mixOut)
      }

      // A blocking write returns only once the whole slice is accepted or an error occurs.
      val written = runCatching {
        track.write(mixOut, 0, mixOut.size, AudioTrack.WRITE_BLOCKING)
      }.getOrDefault(-1)

      lastPlaybackHead = rawPlaybackHead
      if (written > 0) {
        // The count is in shorts, two per stereo frame, so 192 shorts add 96 frames.
        submittedFrames += (written / 2).toLong()
      } else if (written < 0) {
        // On a write error the track is released, and the next pass builds a new one.
        runCatching { track.release() }
        LockSupport.parkNanos(10_000_000L)
        track = null
        submittedFrames = 0L
      }
    }
  }
}
