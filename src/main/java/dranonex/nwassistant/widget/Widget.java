/*
 * Fills every daily-verse widget instance with the day's text, styled from the widget settings,
 * and makes a tap open the main activity with a "dv" extra. Settings are reloaded on each update,
 * so changes made in the app show up on the next refresh.
 */
package dranonex.nwassistant.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import dranonex.nwassistant.App;
import dranonex.nwassistant.MainActivity;
import dranonex.nwassistant.R;
import dranonex.nwassistant.TextBuilder;

public class Widget extends WidgetBase {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        App.loadSettings();
        App.findOtherTranslations();

        TextBuilder.ClickableText date = App.getDailyVersePretext(App.settings.widget_showdate, App.settings.widget_dc);
        // Cuts the text after the first newline and appends it back as a String; with no newline
        // indexOf gives -1, so the marker is 0 and the whole text is re-appended.
        int stringStartMarker = date.indexOf('\n') + 1;
        String dailyVerse = date.subSequence(stringStartMarker, date.length()).toString();
        date.delete(stringStartMarker, date.length());
        date.append(dailyVerse);

        int bg = App.settings.widget_bg;
        int transparency = App.settings.widget_tr;
        // Maps a transparency percentage to image alpha, e.g. 25 gives 255 - 6375 / 100 = 192; the
        // clamps keep values outside 0 to 100, such as 120 giving -51, within 0 to 255.
        int alpha = (255 - ((255 * transparency) / 100));
        if (alpha < 0) alpha = 0;
        if (alpha > 0xff) alpha = 0xff;
        float scale = App.settings.widget_fs;

        Intent launchApp = new Intent(App.ctx(), MainActivity.class);
        launchApp.setAction(Intent.ACTION_MAIN);
        launchApp.addCategory(Intent.CATEGORY_LAUNCHER);
        launchApp.putExtra("dv", true);
        // One PendingIntent with request code 0 serves all instances, since none of them carries
        // per-widget data.
        PendingIntent pendingIntent = PendingIntent.getActivity(App.ctx(), 0, launchApp, 0);

        for (int appWidgetId : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(App.ctx().getPackageName(), R.layout.widget);
            remoteViews.setTextViewText(R.id.textW, date);
            remoteViews.setFloat(R.id.textW, "setTextSize", scale);
            remoteViews.setInt(R.id.textW, "setTextColor", App.settings.widget_tc);
            remoteViews.setInt(R.id.bg, "setColorFilter", bg);
            remoteViews.setOnClickPendingIntent(R.id.bg, pendingIntent);
            remoteViews.setInt(R.id.bg, "setImageAlpha", alpha);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

}
