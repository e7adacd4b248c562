/*
 * Renders the next prayer and the countdown of the prayer in progress from the stored snapshot,
 * and keeps the display current with one alarm instead of periodic ticks. Every render path
 * (launcher update, resize, or the refresh alarm that onReceive turns into requestUpdate) reads
 * the snapshot, selects slots against the device's current zone, and fills RemoteViews through
 * populate. After each render, scheduleNextRefresh re-arms the single refresh alarm at the next
 * slot boundary. That alarm's broadcast returns through onReceive, closing the loop until
 * onDisabled cancels it.
 */
package com.obvilio.muslim.coverscreen;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import com.obvilio.muslim.MainActivity;
import com.obvilio.muslim.R;
import com.obvilio.muslim.prayeralarm.AlarmScheduler;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Resizable cover-screen widget showing the next prayer and the prayer in progress.
 *
 * <p>{@code onAppWidgetOptionsChanged} rebuilds {@link RemoteViews} from the live
 * bounds so launcher resize is reflected immediately. The remaining time of the
 * current prayer counts down in a chronometer; an alarm at the next slot boundary
 * refreshes the widget, not every second.</p>
 */
public class CoverScreenPrayerWidget extends AppWidgetProvider {

    private static final String TAG = "CoverScreenWidget";
    public static final String ACTION_REFRESH = "com.obvilio.muslim.coverscreen.ACTION_REFRESH";
    /**
     * The fixed request code and action make every refreshPendingIntent call resolve to the same
     * PendingIntent. Re-arming therefore replaces the pending alarm instead of adding one, and the
     * cancels in onDisabled and scheduleNextRefresh find it.
     */
    private static final int REQ_REFRESH = 7101;
    private static final int REQ_OPEN = 7102;
    /**
     * 10 × 60,000 = 600,000 ms: without exact-alarm permission the refresh may fire up to ten
     * minutes after the boundary, so the display can lag by that much.
     */
    static final long INEXACT_WINDOW_MS = 10 * 60_000L;

    /** Ask every active widget instance to rebuild immediately. */
    public static void requestUpdate(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(app);
            if (manager == null) return;
            int[] ids = manager.getAppWidgetIds(new ComponentName(app, CoverScreenPrayerWidget.class));
            // With no placed instances nothing is sent, so onUpdate never runs and the refresh
            // alarm is not re-armed; the alarm chain ends there.
            if (ids == null || ids.length == 0) return;
            Intent update = new Intent(app, CoverScreenPrayerWidget.class);
            update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            app.sendBroadcast(update);
        } catch (RuntimeException ignored) {
            // Widget-service failures are logged and dropped so an alarm broadcast or a caller
            // does not crash.
            Log.w(TAG, "App widget service unavailable");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // AppWidgetProvider only dispatches the standard widget actions, so the refresh alarm's
        // custom action is converted here into a normal update broadcast for all instances.
        if (intent != null && ACTION_REFRESH.equals(intent.getAction())) {
            requestUpdate(context);
            return;
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(id);
            appWidgetManager.updateAppWidget(id, buildViews(context, options));
        }
        // Scheduled once after the loop because a single alarm serves every instance.
        scheduleNextRefresh(context);
    }

    /** Rebuild at the new size as soon as the launcher reports resize bounds. */
    @Override
    public void onAppWidgetOptionsChanged(
            Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId,
            Bundle newOptions) {
        // The new options carry the resized bounds, which matter for the pre-API-31 height check.
        appWidgetManager.updateAppWidget(appWidgetId, buildViews(context, newOptions));
        scheduleNextRefresh(context);
    }

    @Override
    public void onEnabled(Context context) {
        scheduleNextRefresh(context);
    }

    @Override
    public void onDisabled(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm != null) alarm.cancel(refreshPendingIntent(context));
    }

    /** Build the full (non-compact) {@link RemoteViews}. */
    static RemoteViews buildViews(Context context) {
        // Always the full layout, regardless of size.
        return populate(context, false, readSelection(context));
    }

    /**
     * Build {@link RemoteViews} for the given options bundle: one layout per size
     * bucket on API 31+, otherwise chosen from the reported minimum height.
     */
    static RemoteViews buildViews(Context context, Bundle options) {
        CoverScreenSlotSelector.Selection selection = readSelection(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Two entries: 110×110 dp for the compact layout and 110×180 dp for the full one. The
            // launcher chooses between them by the widget's actual size, so resizing switches
            // layouts without a rebuild.
            Map<SizeF, RemoteViews> bySize = new LinkedHashMap<>();
            bySize.put(new SizeF(CoverScreenWidgetSizePolicy.MIN_SIZE_DP, CoverScreenWidgetSizePolicy.MIN_SIZE_DP),
                    populate(context, true, selection));
            bySize.put(
                    new SizeF(CoverScreenWidgetSizePolicy.MIN_SIZE_DP, CoverScreenWidgetSizePolicy.FULL_LAYOUT_MIN_HEIGHT_DP),
                    populate(context, false, selection));
            return new RemoteViews(bySize);
        }
        // A missing height reads as 0, which useCompactLayout treats as full. For example, 150 dp
        // gives compact, while 180 dp or 0 gives full.
        int minHeight = options != null
                ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
                : 0;
        return populate(context, CoverScreenWidgetSizePolicy.useCompactLayout(minHeight), selection);
    }

    private static CoverScreenSlotSelector.Selection readSelection(Context context) {
        // A stored zone that differs from the device zone yields an empty selection, so both rows
        // show the empty text rather than times from another zone.
        CoverScreenSnapshotStore.Snapshot snapshot = CoverScreenSnapshotStore.read(context);
        return CoverScreenSlotSelector.select(
                snapshot.effectiveSlots(),
                System.currentTimeMillis(),
                snapshot.updatedMs,
                snapshot.zoneId,
                TimeZone.getDefault().getID());
    }

    private static RemoteViews populate(
            Context context,
            boolean compact,
            CoverScreenSlotSelector.Selection selection) {
        int layoutId = compact
                ? R.layout.cover_screen_prayer_widget_compact
                : R.layout.cover_screen_prayer_widget;
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

        // The brand and remain label are only set on the full layout.
        if (!compact) {
            views.setTextViewText(R.id.cover_brand,
                    context.getString(R.string.cover_widget_brand));
        }

        views.setTextViewText(R.id.cover_next_label,
                context.getString(R.string.cover_widget_next));
        if (selection.next != null) {
            views.setTextViewText(R.id.cover_next_name, selection.next.name);
            views.setTextViewText(R.id.cover_next_time, formatHm(selection.next.atMs));
        } else {
            views.setTextViewText(R.id.cover_next_name,
                    context.getString(R.string.cover_widget_empty));
            views.setTextViewText(R.id.cover_next_time, "--:--");
        }

        if (!compact) {
            views.setTextViewText(R.id.cover_remain_label,
                    context.getString(R.string.cover_widget_remain));
        }
        CoverScreenSlotSelector.Slot current = selection.current;
        if (current != null) {
            views.setTextViewText(R.id.cover_remain_name, current.name);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Clamped at zero because time passes between selection and rendering; unknown
                // ends never reach here, since current requires endMs past now.
                long remainMs = Math.max(0L, current.endMs - System.currentTimeMillis());
                // A count-down chronometer shows base minus elapsedRealtime, so this base reaches
                // zero exactly at endMs. For example, 25 minutes left gives base = now + 1,500,000
                // and a display of 25:00 ticking down.
                long eightHoursAgo = SystemClock.elapsedRealtime() + remainMs;
                views.setChronometer(R.id.cover_remain_chrono, eightHoursAgo, null, true);
                // Count-down mode needs API 24, which matches the enclosing check.
                views.setBoolean(R.id.cover_remain_chrono, "setCountDown", true);
                views.setViewVisibility(R.id.cover_remain_chrono, View.VISIBLE);
                views.setViewVisibility(R.id.cover_remain_fallback, View.GONE);
            } else {
                // No countdown chronometer before API 24: show the end time instead.
                if (CoverScreenWidgetSizePolicy.endTimeLabelReplacesName(
                        compact,
                        false)) {
                    views.setTextViewText(R.id.cover_remain_name,
                            context.getString(R.string.cover_widget_ends_at));
                } else if (!compact) {
                    views.setTextViewText(R.id.cover_remain_label,
                            context.getString(R.string.cover_widget_ends_at));
                }
                // Stopped and hidden so a chronometer started by an earlier render does not keep
                // ticking behind the fallback text.
                views.setChronometer(R.id.cover_remain_chrono, SystemClock.elapsedRealtime(), null, false);
                views.setViewVisibility(R.id.cover_remain_chrono, View.GONE);
                views.setTextViewText(R.id.cover_remain_fallback, formatHm(current.endMs));
                views.setViewVisibility(R.id.cover_remain_fallback, View.VISIBLE);
            }
        } else {
            views.setTextViewText(R.id.cover_remain_name,
                    context.getString(R.string.cover_widget_empty));
            views.setChronometer(R.id.cover_remain_chrono, SystemClock.elapsedRealtime(), null, false);
            views.setViewVisibility(R.id.cover_remain_chrono, View.GONE);
            // The placeholder includes seconds, unlike the "--:--" used for clock times.
            views.setTextViewText(R.id.cover_remain_fallback, "--:--:--");
            views.setViewVisibility(R.id.cover_remain_fallback, View.VISIBLE);
        }

        Intent open = new Intent(context, MainActivity.class);
        // A tap anywhere on the root opens the app; the intent is fixed, so an immutable
        // PendingIntent suffices.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent openPi = PendingIntent.getActivity(
                context,
                REQ_OPEN,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.cover_root, openPi);
        return views;
    }

    private static void scheduleNextRefresh(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = refreshPendingIntent(context);
        CoverScreenSnapshotStore.Snapshot snapshot = CoverScreenSnapshotStore.read(context);
        // This is the boundary plus 1 s slack, so the fresh read lands inside the new slot. For
        // example, a slot starting at 12:30:00.000 gives an alarm at 12:30:01.000.
        long at = CoverScreenSlotSelector.refreshAt(
                snapshot.effectiveSlots(),
                System.currentTimeMillis(),
                snapshot.updatedMs,
                snapshot.zoneId,
                TimeZone.getDefault().getID());
        try {
            // A stale or empty timeline, or a zone mismatch, leaves nothing to wait for; the old
            // alarm is cancelled and the next refresh comes only from a launcher update.
            if (at == CoverScreenSlotSelector.NO_BOUNDARY) {
                am.cancel(pi);
                return;
            }
            if (AlarmScheduler.canScheduleExactAlarms(context)) {
                // RTC does not wake the device, so while asleep the refresh is delivered at the
                // next wake.
                am.setExact(AlarmManager.RTC, at, pi);
            } else {
                am.setWindow(AlarmManager.RTC, at, INEXACT_WINDOW_MS, pi);
            }
        } catch (SecurityException e) {
            // Exact scheduling can still be refused after the permission check; this falls back to
            // the inexact window, and a second failure is dropped.
            try {
                am.setWindow(AlarmManager.RTC, at, INEXACT_WINDOW_MS, pi);
            } catch (RuntimeException ignored) {
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Widget refresh alarm rejected");
        }
    }

    private static PendingIntent refreshPendingIntent(Context context) {
        Intent i = new Intent(context, CoverScreenPrayerWidget.class);
        i.setAction(ACTION_REFRESH);
        return PendingIntent.getBroadcast(
                context,
                REQ_REFRESH,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static String formatHm(long ms) {
        try {
            // Uses the locale's short time style, such as 13:05 or 1:05 PM; any formatting failure
            // shows the placeholder.
            return DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date(ms));
        } catch (Exception e) {
            return "--:--";
        }
    }
}
