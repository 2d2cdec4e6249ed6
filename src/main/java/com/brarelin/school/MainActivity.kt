/*
 * Shows the school portal in a WebView so the parent can sign in, and saves the portal's cookies
 * in shared preferences whenever a page under the portal address finishes loading. The portal
 * address comes from preferences and falls back to PORTAL_URL, so a stored portal_url overrides
 * it, as the tests do. The activity also asks to post notifications and schedules a repeating
 * alarm that broadcasts to AttendanceAlarmReceiver about every fifteen minutes.
 * showSystemNotification posts one tagged notification that opens this activity.
 */
package com.brarelin.school

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("ArixSchoolPrefs", Context.MODE_PRIVATE)
        val portal = prefs.getString("portal_url", PORTAL_URL)!!
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // The parent signs in here; the poll sends these cookies as its session.
            override fun onPageFinished(view: WebView, url: String) {
                if (!url.startsWith(portal)) return
                CookieManager.getInstance().getCookie(url)?.let {
                    prefs.edit().putString("session_cookie", it).apply()
                }
            }
        }
        setContentView(webView)
        webView.loadUrl(portal)

        // The answer is not awaited, and the alarm below is scheduled whatever the parent chooses.
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        // Waking, so the poll runs while the app is closed; inexact, so it is batched with others.
        val poll = PendingIntent.getBroadcast(this, 0,
            Intent(this, AttendanceAlarmReceiver::class.java), PendingIntent.FLAG_IMMUTABLE)
        // The first fire comes one interval after start, not at once, and repeats every interval
        // after that.
        val interval = AlarmManager.INTERVAL_FIFTEEN_MINUTES
        (getSystemService(ALARM_SERVICE) as AlarmManager).setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, poll)
    }

    companion object {
        const val PORTAL_URL = "https://school-portal.example"
        private const val CHANNEL = "attendance"

        fun showSystemNotification(context: Context, title: String, body: String, tag: String) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose id already exists does not add a second one, so calling
            // this before every post is fine.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "Attendance", NotificationManager.IMPORTANCE_DEFAULT))
            // Every notification shares this one PendingIntent, with request code 0 and the same
            // intent, which only opens the activity.
            val open = PendingIntent.getActivity(context, 0,
                Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
            val notification = Notification.Builder(context, CHANNEL).setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText(body).setContentIntent(open).build()
            // One id for all, so the tag alone tells them apart and a repeated tag replaces its own.
            manager.notify(tag, 0, notification)
        }
    }
}
