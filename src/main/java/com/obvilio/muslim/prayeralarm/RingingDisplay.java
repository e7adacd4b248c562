/*
 * Builds the texts shown on the ringing screen: title, prayer name, formatted time and body.
 * compose decides the Fajr lead and picks a reminder index with the app context, and pickReminder
 * stores the last pick per prayer in SharedPreferences. It then decides whether the prayer falls
 * on Friday and hands off to render, which formats everything with the display context; localized
 * can supply that context in the alarm's language. Missing resources give an empty string or -1
 * instead of an exception.
 */
package com.obvilio.muslim.prayeralarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.View;

import com.obvilio.muslim.R;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * نصوص شاشة الرنين: العنوان واسم الصلاة والوقت والنص، مع تثويب الفجر
 * وأمثولة مختارة عند الطلب.
 */
final class RingingDisplay {
    /**
     * Immutable result of render; reminderIndex is -1 whenever no reminder text ended up in the
     * body.
     */
    static final class Content {
        final String title;
        final String prayerName; // «الجمعة» لظهر الجمعة
        final String time;       // مع الجمعة وقت ظهرها
		 // النداء + تثويب الفجر + الأمثولة لمن يليق
        final String body;
        final int reminderIndex; // -1 أو فهرس أمثولة من prayer_reminder_texts
        final boolean fajrLead;
        final boolean jumuah;

        Content(String title, String prayerName, String time, String body,
                int reminderIndex, boolean fajrLead, boolean jumuah) {
            this.title = title;
            this.prayerName = prayerName;
            this.time = time;
            this.body = body;
            this.reminderIndex = reminderIndex;
            this.fajrLead = fajrLead;
            this.jumuah = jumuah;
        }
    }

    /**
     * Preferences file holding the last picked reminder index per prayer, under keys of the form
     * "last_" plus the prayer id.
     */
    private static final String PREFS = "prayer_reminder_pick_v1";
    private static final SecureRandom RANDOM = new SecureRandom();

    private RingingDisplay() {}

    /** سياق بلغة التنبيه واتجاهها. */
    static Context localized(Context base, String langTag) {
        final Locale want = PrayerDisplayPolicy.locale(langTag);
        // If either the context or the resolved locale is null, the base context is returned
        // unchanged.
        if (base == null || want == null) return base;
        // Works on a copy so the base context's configuration is left untouched; setting the
        // layout direction as well as the locale makes right-to-left languages flip the layout
        // too.
        final Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(want);
        config.setLayoutDirection(want);
        return base.createConfigurationContext(config);
    }

    static boolean isRtl(Context context) {
        // A null context counts as left-to-right.
        return context != null && context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    static String prayerName(Context context, String prayer) {
        if ("fajr".equals(prayer)) return context.getString(R.string.prayer_name_fajr);
        if ("dhuhr".equals(prayer)) return context.getString(R.string.prayer_name_dhuhr);
        if ("asr".equals(prayer)) return context.getString(R.string.prayer_name_asr);
        if ("maghrib".equals(prayer)) return context.getString(R.string.prayer_name_maghrib);
        // Any other value, including null or an unknown id, falls through to the Isha name.
        return context.getString(R.string.prayer_name_isha);
    }

    static String time(Context context, long at) {
        // An empty result tells render to skip the Friday time wrapper.
        if (context == null || at <= 0L) return "";
        final Locale locale = localeOf(context);
        // The skeleton follows the device's 24-hour setting, and getBestDateTimePattern arranges
        // it for the locale, adding an AM/PM marker where the locale uses one.
        final String skeleton = DateFormat.is24HourFormat(context) ? "Hm" : "hm";
        return new SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, skeleton), locale).format(new Date(at));
    }

    /**
     * يختار التثويب والأمثولة بسياق التطبيق، ثم يصوغ النص بسياق العرض.
     */
    static Content compose(Context context, Context displayContext, String prayer, long prayerAt, String city,
            boolean reminders) {
        // With reminders off, pickReminder is never called, so the stored last pick is not updated
        // either.
        final boolean fajr = reminders && fajrLead(context, prayer, city);
        final int reminderIndex = reminders ? pickReminder(context, prayer, city) : -1;
        final Calendar now = Calendar.getInstance();
        // Friday is judged by the prayer's own day in the default time zone, falling back to the
        // current time when prayerAt is not positive.
        now.setTimeInMillis(prayerAt > 0L ? prayerAt : System.currentTimeMillis());
        final boolean jumuah = PrayerDisplayPolicy.showsJumuah(prayer, now.get(Calendar.DAY_OF_WEEK), city);
        return render(displayContext, prayer, prayerAt, reminderIndex, fajr, jumuah);
    }

    /** يصوغ النص من أمثولة مختارة سلفاً. */
    static Content render(Context context, String prayer, long prayerAt, int reminderIndex, boolean fajr, boolean jumuah) {
        // Friday naming applies only to dhuhr; for example, an asr alarm passed jumuah true still
        // renders as a plain asr.
        jumuah = jumuah && "dhuhr".equals(prayer);
        final String name = jumuah ? context.getString(R.string.prayer_name_jumuah) : prayerName(context, prayer);
        final String formatted = time(context, prayerAt);
        // The Friday time string is used only when a formatted time exists, so a missing time
        // never fills the format argument with an empty value.
        final String when = jumuah && !formatted.isEmpty()
                ? context.getString(R.string.prayer_jumuah_dhuhr_time, formatted) : formatted;
        final String title = PrayerDisplayPolicy.ringTitle(name, when, jumuah);
        final StringBuilder body = new StringBuilder(context.getString(R.string.prayer_time_now));
        // Body sections are separated by blank lines: the time-now line, then the optional
        // tathwib, then the optional reminder.
        if (fajr) body.append("\n\n").append(context.getString(R.string.prayer_fajr_tathwib));
        String reminderText = reminderText(context, reminderIndex);
        if (!reminderText.isEmpty()) body.append("\n\n").append(reminderText);
        // An index that yields no text, such as one past the end of the texts array, is reported
        // as -1.
        return new Content(title, name, when, body.toString(), reminderText.isEmpty() ? -1 : reminderIndex, fajr, jumuah && "dhuhr".equals(prayer));
    }

    static boolean fajrLead(Context context, String prayer, String city) {
        try {
            // A missing audiences resource is treated as no Fajr lead.
            return ReminderPickPolicy.showsFajrLead(prayer,
                    context.getString(R.string.prayer_fajr_tathwib_audiences), city);
        } catch (android.content.res.Resources.NotFoundException e) {
            return false;
        }
    }

    /** يختار فهرس أمثولة ويحفظ آخر اختيار لكل صلاة. */
    static int pickReminder(Context context, String prayer, String city) {
        try {
            final android.content.res.Resources resources = context.getResources();
            // Candidate indices come from the pools and audiences arrays filtered for this prayer
            // and city.
            final List<Integer> candidates = ReminderPickPolicy.candidates(
                    resources.getStringArray(R.array.prayer_reminder_pools),
                    resources.getStringArray(R.array.prayer_reminder_audiences), prayer, city);
            final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            final String key = "last_" + prayer;
            // The previous pick for this prayer, or -1 if none is stored, goes to pick; only a
            // real pick is saved.
            final int picked = ReminderPickPolicy.pick(candidates, prefs.getInt(key, -1), RANDOM);
            if (picked != -1) prefs.edit().putInt(key, picked).apply();
            return picked;
        } catch (android.content.res.Resources.NotFoundException | ClassCastException e) {
            return -1;
        }
    }

    static String reminderText(Context context, int index) {
        if (context == null || index < 0) return "";
        try {
            final String[] texts = context.getResources().getStringArray(R.array.prayer_reminder_texts);
            // An index past the end of the array gives an empty string.
            return index < texts.length ? texts[index] : "";
        } catch (android.content.res.Resources.NotFoundException e) {
            return "";
        }
    }

    static Locale localeOf(Context context) {
        final android.content.res.Configuration config = context.getResources().getConfiguration();
        // From API 24 the first entry of the locale list is used; older releases expose a single
        // locale field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? config.getLocales().get(0)
                : config.locale;
    }
}
