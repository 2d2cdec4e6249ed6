/*
 * Checks the school portal for new attendance notifications when this receiver's broadcast
 * arrives, and posts a system notification for each new one. onReceive reads the saved session
 * cookie and portal URL, then calls goAsync and takes a timed partial wake lock. It sends one POST
 * on a single-thread executor. Ids from the response's "notifications" and "liveAttendance" arrays
 * are checked against a "seen_tags" set in shared preferences, so each id notifies at most once.
 * The finally block disconnects, releases the lock and finishes the pending result whether the
 * request succeeds or throws.
 */
package com.brarelin.school

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

class AttendanceAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val prefs = context.getSharedPreferences("ArixSchoolPrefs", Context.MODE_PRIVATE)
        // With no stored cookie the method returns before goAsync, so no lock or thread is ever
        // started.
        val cookie = prefs.getString("session_cookie", null) ?: return
        val portal = prefs.getString("portal_url", MainActivity.PORTAL_URL)

        // Acquire pending result to allow background network thread execution
        val pendingResult = goAsync()
        
        // Acquire a temporary, timed-out PowerManager WakeLock so the request can run
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ArixSchool::AttendancePollLock")
        // The 15000 ms timeout bounds the lock even if the task stalls. The 10 s connect and 10 s
        // read timeouts together can reach 20 s, after which the lock lapses on its own.
        wakeLock.acquire(15000) // 15 seconds max timeout

        // A new executor is made per broadcast; shutdown below lets this one queued task finish,
        // then ends the thread.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            var conn: HttpURLConnection? = null
            try {
                val apiUrl = URL("$portal/api/backend")
                conn = apiUrl.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.doOutput = true

                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("Origin", portal)
                conn.setRequestProperty("Cookie", cookie)

                val payload = "{\"action\":\"check_notifications\",\"markRead\":true}"
                conn.outputStream.use { os ->
                    os.write(payload.toByteArray(Charsets.UTF_8))
                }

                // Any status other than 200 skips parsing entirely, and the finally block still
                // cleans up.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val responseText = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    val json = JSONObject(responseText)
                    // A missing or false "ok" field means nothing is read and seen_tags is left
                    // untouched.
                    if (json.optBoolean("ok", false)) {
                        // Load the already seen tags from prefs
                        val seenTagsSet: MutableSet<String> =
                            prefs.getStringSet("seen_tags", LinkedHashSet())?.toMutableSet() ?: LinkedHashSet()
                        // The set from getStringSet must not be modified in place, which is why it
                        // is copied with toMutableSet before ids are added.
                        var hasUpdates = false

                        // Check active notification lists
                        val notifications = json.optJSONArray("notifications")
                        if (notifications != null) {
                            for (i in 0 until notifications.length()) {
                                val item = notifications.getJSONObject(i)
                                val notifId = item.optString("id")
                                // The "db-" prefix keeps these tags apart from liveAttendance ids,
                                // which are stored bare; id "5" in both arrays yields "db-5" and
                                // "5".
                                val tag = "db-$notifId"
                                if (!seenTagsSet.contains(tag)) {
                                    seenTagsSet.add(tag)
                                    hasUpdates = true
                                    val title = item.optString("title", "School Attendance Update")
                                    val body = item.optString("body", "Attendance was updated today.")
                                    MainActivity.showSystemNotification(context, title, body, tag)
                                }
                            }
                        }

                        // Check live attendance list
                        val liveAttendance = json.optJSONArray("liveAttendance")
                        if (liveAttendance != null) {
                            // Today's date uses the device's default time zone and is compared as
                            // plain text with each item's "date" string.
                            val todayDateStr = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                            for (i in 0 until liveAttendance.length()) {
                                val item = liveAttendance.getJSONObject(i)
                                val notifId = item.optString("id")
                                val dateVal = item.optString("date")
                                // An id is marked seen even when its date is not today, so an
                                // entry first received with another date never notifies later.
                                if (!seenTagsSet.contains(notifId)) {
                                    seenTagsSet.add(notifId)
                                    hasUpdates = true
                                    // Only notify if it concerns attendances marked today
                                    if (dateVal == todayDateStr) {
                                        val title = item.optString("title", "Attendance Marked")
                                        val body = item.optString("body", "Your child's attendance was marked today.")
                                        MainActivity.showSystemNotification(context, title, body, notifId)
                                    }
                                }
                            }
                        }

                        if (hasUpdates) {
                            // Saving only when something was added avoids a write on polls that
                            // bring nothing new; apply commits in the background.
                            prefs.edit().putStringSet("seen_tags", seenTagsSet).apply()
                        }
                    }
                }
            } catch (e: Exception) {
                // Ignore network failures in the background
            } finally {
                conn?.disconnect()
                if (wakeLock.isHeld) {
                    wakeLock.release()
                }
                // finish comes last so the broadcast stays alive until the lock and connection are
                // released.
                pendingResult.finish()
            }
        }
        executor.shutdown()
    }
}
