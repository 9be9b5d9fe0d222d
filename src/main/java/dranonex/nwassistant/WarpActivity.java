package dranonex.nwassistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import dranonex.nwassistant.widget.Widget;

/**
 * Entry point for home-screen widget actions. An intent with "br" set and a widget id either opens
 * MainActivity on the plan bound to that widget, or lets the user choose a plan to bind. Any other
 * intent, or an exception, simply finishes the activity.
 */
public class WarpActivity extends Activity {

    PlansCore core;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings and translations load before super.onCreate so later UI code sees them.
        App.loadSettings();
        App.findOtherTranslations();
        super.onCreate(savedInstanceState);
        processIntent(getIntent(), savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // Back also closes a running MainActivity, so nothing of the app stays open behind the
        // widget flow.
        finish();
        if (MainActivity.inst != null)
            MainActivity.inst.finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processIntent(intent, null);
    }

    private void processIntent(Intent intent, Bundle savedInstanceState) {
        try {
            boolean braction = intent.getBooleanExtra("br", false);
            if (braction) {
                int wid = intent.getIntExtra("wid", -1);
                if (wid >= 0) {
                    core = PlansCore.instance();
                    PlansCore.Plan bindedplan = core.findBind(wid);
                    if (bindedplan != null) {

                        Intent mainIntent = new Intent(App.ctx(), MainActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mainIntent.setAction(Intent.ACTION_MAIN);
                        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        // MainActivity receives the bound plan's id under the same "br" key and is
                        // started as a new task.
                        mainIntent.putExtra("br", bindedplan.id);
                        App.ctx().startActivity(mainIntent);
                        finish();
                        return;
                    } else {
                        setContentView(R.layout.activity_list);
                        // The plan list is shown after a 100 ms delay once the layout is set.
                        CP.post(100L, () -> showPlansMenu(wid));
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        finish();
    }

    private void showPlansMenu(int wid) {
        Colors.set_mode_color(-8355670);
        Colors.recalc_mode_colors(true);

        if (core.size() == 0) {
            findViewById(R.id.listsv).setVisibility(View.GONE);
            LinearLayout empty = findViewById(R.id.empty);
            empty.setVisibility(View.VISIBLE);
            // Removes an earlier add button so repeated calls keep only one.
            if (empty.getChildCount() > 1) empty.removeViewAt(1);
            // After a plan is added, the menu is rebuilt, which then shows the list.
            empty.addView(Utils.createRoundedButton(this, App.gets(R.string.s_addplan), () -> core.addPlan(this, () -> showPlansMenu(wid))),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            findViewById(R.id.listsv).setVisibility(View.VISIBLE);
            findViewById(R.id.empty).setVisibility(View.GONE);

            LinearLayout list = findViewById(R.id.list);
            list.removeAllViews();

            core.fillList(list, (v, plan) -> {
                // Choosing a plan binds it to this widget id, refreshes the widgets and closes the
                // activity.
                PlansCore.bind(wid, plan.id);
                Widget.refresh();
                onBackPressed();
            }, null, 0);
        }
    }
}
