/*
 * Robolectric tests that drive MainActivity against a local PortalStub. start points portal_url at
 * the stub, builds the activity, sets a cookie and calls the WebView client's onPageFinished by
 * hand. fireAlarm then sends the scheduled alarm's PendingIntent and waits for the poll to end.
 * The tests check that the session cookie is saved and the alarm scheduled, that a poll posts
 * unread notices and today's attendance marks once each, and that a missing or wrong cookie posts
 * nothing. Each test gets its own stub, which is stopped afterwards.
 */
package com.brarelin.school

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("ArixSchoolPrefs", Context.MODE_PRIVATE)
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    private val shown = shadowOf(manager)
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * The stub accepts only this exact Cookie header, so "sid=abc" is answered and "sid=stolen"
     * gets 401.
     */
    private val portal = PortalStub("sid=abc")

    @After fun stopPortal() = portal.stop()

    // As a parent starts the app: the portal page loads, sets its cookie and finishes.
    private fun start(cookie: String?): WebView {
        prefs.edit().putString("portal_url", portal.url).apply()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // The cookie must be in place before the finish callback, because that is when the
        // activity copies it into preferences.
        if (cookie != null) CookieManager.getInstance().setCookie(portal.url, cookie)
        shadowOf(webView).webViewClient.onPageFinished(webView, portal.url)
        return webView
    }

    // Fires the scheduled alarm and waits, bounded, until the poll lets go of its wake lock.
    private fun fireAlarm() {
        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        // Running the main looper delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle()
        val end = System.currentTimeMillis() + 10000
        // If the poll never took a wake lock, getLatestWakeLock is null and the loop ends at once.
        while (getLatestWakeLock()?.isHeld == true && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    /**
     * JSONObject.put with a null value removes the key, so an item without a date has no "date"
     * field.
     */
    private fun item(id: String, title: String, date: String? = null) =
        JSONObject().put("id", id).put("title", title).put("body", "$title text").put("date", date)

    @Test fun startShowsPortalKeepsSessionAndSchedulesPoll() {
        val webView = start("sid=abc")
        assertEquals(portal.url, shadowOf(webView).lastLoadedUrl)
        assertEquals("sid=abc", prefs.getString("session_cookie", null))
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.interval)
        assertEquals(AttendanceAlarmReceiver::class.java.name,
            shadowOf(alarm.operation!!).savedIntent.component!!.className)
    }

    @Test fun pollNotifiesNewNoticesAndTodaysMarksOnce() {
        // This uses the same format as the items' date field, so a1 counts as today and a2, dated
        // 2000, does not.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        portal.notifications.put(item("n1", "Trip")).put(item("n2", "Closure"))
        portal.liveAttendance.put(item("a1", "Present", today)).put(item("a2", "Absent", "2000-01-01"))
        start("sid=abc")
        fireAlarm()
        // Notices are tagged "db-" plus their id, while attendance marks use their bare id.
        for ((tag, title) in listOf("db-n1" to "Trip", "db-n2" to "Closure", "a1" to "Present")) {
            val extras = shown.getNotification(tag, 0).extras
            assertEquals(title, extras.getString("android.title"))
            assertEquals("$title text", extras.getString("android.text"))
        }
        // The old-dated mark a2 posts nothing, which leaves two notices and one mark.
        assertEquals(3, shown.size())
        manager.cancelAll()
        // After the first poll, neither the notices nor today's mark may come back.
        fireAlarm()
        assertEquals(0, shown.size())
    }

    @Test fun pollShowsNothingWithoutAnAcceptedSession() {
        portal.notifications.put(item("n1", "Trip"))
        start(null)
        fireAlarm()
        // With no cookie, the poll does not even take a wake lock.
        assertNull(getLatestWakeLock())
        start("sid=stolen")
        fireAlarm()
        assertEquals(0, shown.size())
        // A rejected poll leaves no record of seen tags.
        assertFalse(prefs.contains("seen_tags"))
        assertFalse(getLatestWakeLock().isHeld)
    }
}
