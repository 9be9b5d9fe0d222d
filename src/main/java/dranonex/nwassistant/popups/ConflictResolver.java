/*
 * Shows one scrolling popup that lists pairs of conflicting texts and lets the user pick, for each
 * pair, whether to keep the first text, the second text or a merge. Each Conflict's setup wires
 * its row: two buttons open the full texts, and a three-position toggle writes the pick into
 * choice, which resolve reads later to build the kept string. exec builds the rows in list order,
 * puts a header above each new list title, and runs the given callback from the apply button.
 */
package dranonex.nwassistant.popups;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import dranonex.nwassistant.App;
import dranonex.nwassistant.MainActivity;
import dranonex.nwassistant.R;
import dranonex.nwassistant.Utils;
import dranonex.nwassistant.ctls.BibleTextView;
import dranonex.nwassistant.ctls.toggleswitch.ToggleSwitch;
import android.text.SpannableStringBuilder;

public class ConflictResolver {

	/**
	 * Subclasses may override setupViewText and listtitle; the base versions do nothing and return
	 * null, so a base Conflict draws no group header.
	 */
	public static class Conflict
	{
		public String title;
		public String data1;
		public String data2;
		
		public void setupViewText(BibleTextView v){}
		
		public String listtitle(){return null;}

		/**
		 * Pick for this pair: -1 keeps data1, 1 keeps data2 and 0 merges them; the toggle shows it
		 * at position choice + 1.
		 */
		int choice = 0;

        public String resolve(String separator)
        {
            if(choice < 0) //SHOW4ORIG
                return data1;
            if(choice > 0) //SHOW4NEW
                return data2;

            // With no pick, if one text already holds the other, the containing one is kept:
            // "abcd" and "bc" give "abcd". Equal texts give data1, and an empty data2 also gives
            // data1. Both strings must be non-null here because contains is called on them.
            if(data1.contains(data2))
                return data1;
            if(data2.contains(data1))
                return data2;

            // Otherwise both are joined: "a" and "b" with ", " give "a, b", and a null separator
            // gives "ab".
            return separator != null? data1 + separator + data2 : data1 + data2;
        }
        
        void setup(View v)
        {
        	((TextView)v.findViewById(R.id.title)).setText(title);

            final Button b1 = (Button)v.findViewById(R.id.whatnow);
            b1.setTransformationMethod(null);
            b1.setOnClickListener(view -> {
                PopupBuilder.simple(new PopupBuilder.TextViewable() {
                    @Override
                    public void setup(BibleTextView v) {
                        v.setText(data1);
                        Conflict.this.setupViewText(v);
                    }
                    @Override
                    public SpannableStringBuilder title(BibleTextView v) {
                        return new SpannableStringBuilder(b1.getText());
                    }
                },null,null);
            });

            final Button b2 = (Button)v.findViewById(R.id.whatimp);
            b2.setTransformationMethod(null);
            b2.setOnClickListener(view -> {
                PopupBuilder.simple(new PopupBuilder.TextViewable() {
                    @Override
                    public void setup(BibleTextView v) {
                        v.setText(data2);
                        Conflict.this.setupViewText(v);
                    }
                    @Override
                    public SpannableStringBuilder title(BibleTextView v) {
                        return new SpannableStringBuilder(b2.getText());
                    }
                },null,null);
            });
        	
        	final ToggleSwitch whatdo = (ToggleSwitch)v.findViewById(R.id.whatdo);
        	whatdo.setTogglePadding(
                    Utils.const_dp2pix5, Utils.const_dp2pix5,
                    Utils.const_dp2pix5, Utils.const_dp2pix5);
        	whatdo.setCheckedTogglePosition(choice + 1);
        	whatdo.setOnToggleSwitchChangeListener((pos, isc) -> {
                if(!isc) return;
                // Positions 0..2 map back to -1..1; the guard above ignores the call made for the
                // switch being unchecked.
                choice = pos - 1;
                switch(pos)
                {
                    case 0: App.toast(R.string.s_toast_m0); break;
                    case 1: App.toast(R.string.s_toast_m1); break;
                    case 2: App.toast(R.string.s_toast_m2); break;
                }
            });
        }
	}
	
	private ConflictResolver(){}
	
	public static void exec(ArrayList<Conflict> conflicts, Runnable after) {
		
        if(MainActivity.inst == null) return;
		final PopupBuilder dlg = PopupBuilder.dayonly();

		ScrollView sv = new ScrollView(MainActivity.inst);
		LinearLayout lvfr = new LinearLayout(MainActivity.inst);
		lvfr.setGravity(Gravity.CENTER);
		lvfr.setOrientation(LinearLayout.VERTICAL);
		sv.addView(lvfr, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
		
		String former_title = null;
		
		for(Conflict c : conflicts)
		{
			String title = c.listtitle();
			// Only a change from the last shown title starts a header, so consecutive conflicts
			// with the same title share one header. A null title neither draws a header nor resets
			// the last one, so titles A, null, A give a single header.
			if(title != null && !title.equals(former_title)) {
				former_title = title;
				TextView tv = new TextView(MainActivity.inst);
				tv.setGravity(Gravity.CENTER);
				tv.setPadding(Utils.const_dp2pix10,Utils.const_dp2pix10,Utils.const_dp2pix10,Utils.const_dp2pix10);
				tv.setTextColor(0xFF1400EB);
				tv.setText(title);
				lvfr.addView(tv);
			}
        	
            View row = MainActivity.inst.getLayoutInflater().inflate(R.layout.conflictitem, null, false);
			
            c.setup(row);
        	
        	lvfr.addView(row);
		}
		
		dlg.setView(sv);
		// The callback runs from the apply button only; by then the toggles have already stored
		// each pick in its Conflict.
		dlg.setPositiveButton(App.gets(R.string.s_popup_apply), (dialog, which) -> {if(after != null) after.run();});
		dlg.customTitle(
                App.gets(R.string.s_popup_conflict),
                18);
        dlg.summon();
	}
}
