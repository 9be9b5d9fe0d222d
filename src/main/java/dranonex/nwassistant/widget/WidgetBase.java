/*
 * Makes every broadcast a provider receives refresh all widgets of that concrete provider, and
 * lets the app trigger this through refresh().
 */
package dranonex.nwassistant.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import dranonex.nwassistant.App;

public class WidgetBase extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // getClass() names the subclass, so each provider looks up only its own widget ids.
        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        onUpdate(context, gm, gm.getAppWidgetIds(new ComponentName(context, getClass())));
        super.onReceive(context, intent);
    }

    /**
     * Broadcasts the update action to this app's providers, without widget ids.
     */
    public static void refresh() {
        // The base AppWidgetProvider calls onUpdate only when the update broadcast carries ids, so
        // the onReceive override above does this refresh.
        Intent ii = new Intent();
        ii.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ii.setPackage(App.ctx().getPackageName());
        App.ctx().sendBroadcast(ii);
    }

}
