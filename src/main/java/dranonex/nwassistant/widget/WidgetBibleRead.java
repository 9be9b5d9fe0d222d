/*
 * Fills each reading-plan widget with the text PlansCore gives for its id, using the second set of
 * widget settings, and makes a tap open WarpActivity with that widget's id. Alpha comes from the
 * transparency percentage the same way as in Widget.
 */
package dranonex.nwassistant.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import dranonex.nwassistant.App;
import dranonex.nwassistant.PlansCore;
import dranonex.nwassistant.R;
import dranonex.nwassistant.WarpActivity;

public class WidgetBibleRead extends WidgetBase {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        App.loadSettings();
        App.findOtherTranslations();

        int bg = App.settings.widget_bg2;
        int transparency = App.settings.widget_tr2;
        int alpha = (255 - ((255 * transparency) / 100));
        if (alpha < 0) alpha = 0;
        if (alpha > 0xff) alpha = 0xff;
        float scale = App.settings.widget_fs2;

        for (int appWidgetId : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(App.ctx().getPackageName(), R.layout.widget);
            remoteViews.setTextViewText(R.id.textW, PlansCore.getWidgetText(appWidgetId));
            remoteViews.setFloat(R.id.textW, "setTextSize", scale);
            remoteViews.setInt(R.id.textW, "setTextColor", App.settings.widget_tc2);
            remoteViews.setInt(R.id.bg, "setColorFilter", bg);

            Intent fakeIntent = new Intent(App.ctx(), WarpActivity.class);
            fakeIntent.putExtra("br", true);
            fakeIntent.putExtra("wid", appWidgetId);
            // Using the widget id as request code keeps one PendingIntent per widget; with a
            // shared code, intents differing only in extras would match, and FLAG_UPDATE_CURRENT
            // would give every widget the last id.
            remoteViews.setOnClickPendingIntent(R.id.bg, PendingIntent.getActivity(App.ctx(), appWidgetId, fakeIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            remoteViews.setInt(R.id.bg, "setImageAlpha", alpha);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

}
