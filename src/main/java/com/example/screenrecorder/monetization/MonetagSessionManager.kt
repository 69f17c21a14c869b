/*
 * Keeps, in one process-wide object, the progress of a visit-based Replay unlock and a count of
 * coffee supports, each exposed as a read-only StateFlow. openSmartLink records which action was
 * started and when, then opens the ad link in a Custom Tab or, failing that, a plain browser.
 * handleAppResume, run when the app comes back, measures how long the user stayed away and, if
 * long enough, advances the Replay steps or adds a coffee. init loads the stored coffee count;
 * Replay progress lives only in memory.
 */
package com.example.screenrecorder.monetization

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import com.example.screenrecorder.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ระบบจัดการสถานะเซสชัน Monetag แบบ object singleton
 * จัดการสถานะปลดล็อก Replay, ยอดกาแฟ และลิงก์โฆษณา Smartlink
 */
object MonetagSessionManager {

    private const val TAG = "MonetagSessionManager"
    private const val PREFS_NAME = "monetag_prefs"
    private const val KEY_COFFEE_COUNT = "coffee_cups_count"

    // ระยะเวลาขั้นต่ำที่ผู้ใช้ต้องค้างหน้าลิงก์ (dwell time) จึงจะนับแต้ม
    private const val MIN_DWELL_TIME_MS = 3500L
    // ระยะเวลา Cooldown ของการซื้อกาแฟรอบล่าสุด (8 วินาที) เพื่อป้องกันการกดรัว
    private const val COFFEE_COOLDOWN_MS = 8000L

    // สถานะความคืบหน้าการปลดล็อก Replay (ค้างหน้าลิงก์ครบ 2 ครั้ง = 2 ขั้นตอน)
    private val _replayUnlockStep = MutableStateFlow(0)
    /**
     * Read-only view; only this object changes the step, through handleAppResume and
     * forceUnlockReplay.
     */
    val replayUnlockStep = _replayUnlockStep.asStateFlow()

    // สถานะการปลดล็อก Replay สมบูรณ์
    private val _isReplayUnlocked = MutableStateFlow(false)
    val isReplayUnlocked = _isReplayUnlocked.asStateFlow()

    // ยอดไอกาแฟ (Coffee Supports)
    private val _coffeeCount = MutableStateFlow(0)
    val coffeeCount = _coffeeCount.asStateFlow()

    // สถานะ Cooldown ของการกดซื้อกาแฟ
    private val _isCoffeeOnCooldown = MutableStateFlow(false)
    val isCoffeeOnCooldown = _isCoffeeOnCooldown.asStateFlow()

    // ข้อมูล Last Ad ที่ผู้ใช้คลิก (เพื่อคำนวณ dwell time ตอนกด Resume)
    private var lastAdLaunchTime: Long = 0L
    /**
     * Null means no ad visit is pending, so the next handleAppResume does nothing; it is set on
     * launch and cleared on resume or when no browser could be opened.
     */
    private var lastAdLaunchType: AdActionType? = null
    /**
     * Uses the elapsedRealtime clock since boot; starting at 0, the first coffee click passes the
     * cooldown unless the device booted under 8 s ago.
     */
    private var lastCoffeeClickTime: Long = 0L

    enum class AdActionType {
        REPLAY_UNLOCK,
        COFFEE_SUPPORT
    }

    /**
     * One step is earned per long-enough Replay visit, so two such visits unlock Replay.
     */
    const val REQUIRED_REPLAY_STEPS = 2

    // ลิงก์โฆษณา Smartlink
    const val SMARTLINK_GOLDEN_URL = "https://uplcm.com/4/SMARTLINK_ZONE_ID"

    /**
     * เริ่มต้นโหลดข้อมูลจาก SharedPreferences
     */
    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val savedCount = prefs.getInt(KEY_COFFEE_COUNT, 0)
        // Only the coffee count is restored; the Replay step and unlock flag start at 0 and false
        // in each new process.
        _coffeeCount.value = savedCount
        Log.i(TAG, "MonetagSessionManager เริ่มต้นระบบ: กาแฟสะสม=$savedCount แก้ว, ปลดล็อก Replay=${_isReplayUnlocked.value}")
    }

    /**
     * สั่งเปิดหน้าโฆษณา Smartlink แบบอัจฉริยะ (Smart Link Wrapper)
     */
    fun openSmartLink(context: Context, type: AdActionType): Boolean {
        // The cooldown applies only to coffee; Replay visits can be launched back to back.
        if (type == AdActionType.COFFEE_SUPPORT) {
            val now = SystemClock.elapsedRealtime()
            if (now - lastCoffeeClickTime < COFFEE_COOLDOWN_MS) {
                // Integer division drops the fraction, so +1 rounds up: 2500 ms after the last
                // click, (8000 - 2500) / 1000 + 1 = 6 seconds shown.
                val remainingSecs = (COFFEE_COOLDOWN_MS - (now - lastCoffeeClickTime)) / 1000 + 1
                Toast.makeText(context, context.getString(R.string.monetag_cooldown_toast, remainingSecs), Toast.LENGTH_SHORT).show()
                return false
            }
            // Stamped before the launch attempt, so even a failed launch starts a new cooldown.
            lastCoffeeClickTime = now
        }

        // Recorded before launching, so the measured dwell time includes the time spent opening
        // the browser.
        lastAdLaunchTime = SystemClock.elapsedRealtime()
        lastAdLaunchType = type

        return try {
            // พยายามเปิดผ่าน Chrome Custom Tabs ก่อน
            val customTabsIntent = CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()
            
            // ตั้งค่า Flag ให้รันเป็น Task ใหม่
            customTabsIntent.intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            customTabsIntent.launchUrl(context, Uri.parse(SMARTLINK_GOLDEN_URL))

            Log.i(TAG, "เปิด Chrome Custom Tabs ไปยัง: $SMARTLINK_GOLDEN_URL (ประเภท=$type)")
            true
        } catch (e: Exception) {
            Log.w(TAG, "เปิด Custom Tabs ไม่สำเร็จ ลองเปิดด้วยเบราว์เซอร์ปกติ: ${e.message}")
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(SMARTLINK_GOLDEN_URL))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
                true
            } catch (e2: Exception) {
                Log.e(TAG, "เปิดเบราว์เซอร์ไม่สำเร็จ: ${e2.message}")
                // Nothing was opened, so there is no visit for the next resume to count.
                lastAdLaunchType = null
                Toast.makeText(context, context.getString(R.string.monetag_browser_error), Toast.LENGTH_SHORT).show()
                false
            }
        }
    }

    /**
     * เช็คเมื่อผู้ใช้กลับเข้ามาหน้าแอป (Resume)
     */
    fun handleAppResume(context: Context) {
        // Returns at once when no visit is pending, so ordinary resumes change nothing.
        val type = lastAdLaunchType ?: return
        val now = SystemClock.elapsedRealtime()
        val dwellTime = now - lastAdLaunchTime

        // รีเซ็ตค่าเพื่อไม่ให้คำนวณซ้ำ
        lastAdLaunchType = null

        Log.i(TAG, "ผู้ใช้กลับเข้าแอป: ใช้เวลาไป $dwellTime ms (ประเภท=$type)")

        // Example: coming back after 3000 ms is below 3500, so nothing is counted, and since the
        // pending type was already cleared, that visit cannot count later.
        if (dwellTime < MIN_DWELL_TIME_MS) {
            Log.w(TAG, "เวลาเปิดหน้าน้อยเกินไป ($dwellTime ms < $MIN_DWELL_TIME_MS ms) ไม่นับแต้ม")
            Toast.makeText(context, context.getString(R.string.monetag_dwell_too_short), Toast.LENGTH_LONG).show()
            return
        }

        when (type) {
            AdActionType.REPLAY_UNLOCK -> {
                val currentStep = _replayUnlockStep.value
                // The step is not capped, so visits after unlocking keep raising it past
                // REQUIRED_REPLAY_STEPS while the unlock flag stays true.
                val newStep = currentStep + 1
                _replayUnlockStep.value = newStep
                Log.i(TAG, "ความคืบหน้าปลดล็อก Replay: $currentStep -> $newStep / $REQUIRED_REPLAY_STEPS")

                // Uses >=, so step 1 shows a progress toast and step 2 unlocks.
                if (newStep >= REQUIRED_REPLAY_STEPS) {
                    _isReplayUnlocked.value = true
                    Toast.makeText(context, context.getString(R.string.monetag_replay_unlocked_toast), Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(context, context.getString(R.string.monetag_replay_step_toast, newStep, REQUIRED_REPLAY_STEPS), Toast.LENGTH_SHORT).show()
                }
            }
            AdActionType.COFFEE_SUPPORT -> {
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val newCount = _coffeeCount.value + 1
                _coffeeCount.value = newCount
                // The StateFlow updates at once; apply writes the preference asynchronously, and
                // init reads the new count in a later process.
                prefs.edit().putInt(KEY_COFFEE_COUNT, newCount).apply()

                Log.i(TAG, "เลี้ยงกาแฟสำเร็จ! รวมสะสม=$newCount แก้ว")
                Toast.makeText(context, context.getString(R.string.monetag_coffee_success_toast, newCount), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * ปลดล็อก Replay ทันทีโดยข้ามทุกขั้นตอน
     */
    fun forceUnlockReplay() {
        // Sets the step to the full count so replayUnlockStep and isReplayUnlocked agree.
        _replayUnlockStep.value = REQUIRED_REPLAY_STEPS
        _isReplayUnlocked.value = true
    }
}
