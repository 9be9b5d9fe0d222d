/*
 * Shows a dialog for marking one verse or a verse range, and for editing or deleting the mark that
 * already covers the clicked verse. exec looks up that mark and works out how far the range may
 * grow before it reaches a neighbouring mark or the chapter end. It then builds the view: six
 * color boxes that act like radio buttons, a note field, a tags field, and copy, bookmark and
 * delete actions. exec must run before anything else, because every handler relies on the fields
 * it fills. onClick changes vrange and then refreshes the title, the verse text and which arrow
 * buttons are enabled. TagsAdapter filters the global tag list against the last word typed into
 * the tags field.
 */
package dranonex.nwassistant.popups;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import dranonex.nwassistant.App;
import dranonex.nwassistant.Bible;
import dranonex.nwassistant.Colors;
import dranonex.nwassistant.I;
import dranonex.nwassistant.MainActivity;
import dranonex.nwassistant.ModeBase;
import dranonex.nwassistant.R;
import dranonex.nwassistant.TextBuilder;
import dranonex.nwassistant.Utils;
import dranonex.nwassistant.V;
import dranonex.nwassistant.ctls.BibleTextView;
import dranonex.nwassistant.ctls.InstantAutoComplete;
import dranonex.nwassistant.ctls.ScaleButton;
import dranonex.nwassistant.ctls.SmoothCheckBox;
import dranonex.nwassistant.spans.VectorSpan;

public class VerseDialog implements View.OnClickListener, SmoothCheckBox.OnCheckedChangeListener{
	AlertDialog dlg;
	BibleTextView tv;
	TextView tvt;
	/**
	 * verp is the first verse; verp_r is the last verse, or 0 when the range is a single verse.
	 */
	private Utils.vrange vrange;
	/**
	 * Inclusive verse-number bounds for growing the range; maxv stays -1 until exec finds a
	 * following mark or reads the chapter length.
	 */
	private int minv = 1, maxv = -1;
	ScaleButton leftleft, leftrite, riteleft, riterite;
	EditText etzam;
	InstantAutoComplete ettags;
	/**
	 * The existing mark that covers the clicked verse, or null when a new mark is being created.
	 */
	App.VerseMark underedit = null;
	I.BoolResult handler; //update views listener
	final SmoothCheckBox[] chbs = new SmoothCheckBox[6];
	/**
	 * The chosen color index into chbs, or -1 when no color is chosen.
	 */
	int markcol;
	/**
	 * Holds the tags text as it was before the latest change, so the suggestion listener can
	 * rebuild it.
	 */
	String keepbeforeedittags="";

	/**
	 * Makes the boxes act as a radio group: checking one saves its index both here and in
	 * settings, and unchecks the others. Unchecking clears the choice only when the box is the one
	 * saved in settings.
	 */
	public void onCheckedChanged(SmoothCheckBox v, boolean ischecked){
		if(ischecked)for(int i=0; i<chbs.length; i++){ //uncheck others
			if(chbs[i]==v){
				App.settings.markcol = i;
				markcol = i;
				App.hideKeyboard(v);
			}else if(chbs[i].isChecked())chbs[i].setChecked(false, true);
		}
		else for(int i=0; i<chbs.length; i++){ //uncheck only this
			if(chbs[i]==v){
				if(i== App.settings.markcol) markcol = App.settings.markcol = -1;
				break;
			}
		}
	}

	/**
	 * handler receives true after a bookmark is added and false after a mark is saved or deleted.
	 */
	public VerseDialog(I.BoolResult handler){
		this.handler = handler;
		markcol = App.settings.markcol;
	}

	/**
	 * Picks the plural title whenever an end verse is set.
	 */
	private void updateTitle(){
		ArrayList<Utils.vrange> ranges = new ArrayList<>();
		ranges.add(vrange);
		if(vrange.verp_r>0)tvt.setText(App.gets(R.string.s_versesmark)+" "+TextBuilder.buildVersesString(tv.bib, 0, ranges, 0));
		else tvt.setText(App.gets(R.string.s_versemark)+" "+TextBuilder.buildVersesString(tv.bib, 0, ranges, 0));
	}

	private void updateVerseText(){
		ArrayList<Utils.vrange> ranges = new ArrayList<>();
		ranges.add(vrange);
		//--- build|set text
		TextBuilder.ClickableText ct = new TextBuilder.ClickableText();
		new TextBuilder(tv.bib, TextBuilder.BTRT_HIDEGO).buildTextFromRange(ct, ranges);
		ct.removeLastNewLine();
		ct.clampLastVerse();
		tv.setText(ct);
	}

	@Override
	public void onClick(View v){
		// When the range is a single verse, the current start is copied to the end before the
		// start moves. For example, verse 5 alone becomes 4–5. The bounds are enforced only by
		// updateDis disabling the buttons.
		if(v==leftleft){
			if(vrange.verp_r==0) vrange.verp_r = vrange.verp;
			vrange.verp--;
		}
		if(v==leftrite){
			vrange.verp++;
			// Once start and end meet, verp_r goes back to 0 so the range reads as one verse
			// again.
			if(vrange.verp_r==vrange.verp) vrange.verp_r=0;
		}
		if(v==riteleft){
			vrange.verp_r--;
			if(vrange.verp_r==vrange.verp) vrange.verp_r=0;
		}
		if(v==riterite){
			if(vrange.verp_r==0) vrange.verp_r = vrange.verp;
			vrange.verp_r++;
		}
		updateTitle();
		updateVerseText();
		updateDis();
		App.hideKeyboard(v);
	}

	private void updateDis(){
		// Shrinking is allowed only while the range spans at least two verses. Growing is allowed
		// only within minv..maxv.
		boolean range = vrange.verp_r != 0 && Utils.decodeVerspV(vrange.verp_r) - Utils.decodeVerspV(vrange.verp) > 0;
		leftleft.setEnabled(Utils.decodeVerspV(vrange.verp)>minv);
		leftrite.setEnabled(range);
		riteleft.setEnabled(range);
		riterite.setEnabled(Utils.decodeVerspV(vrange.getRite())<maxv);
	}

	/**
	 * Builds plain text for the range with the extra builder flag, then trims newlines and spaces
	 * at both ends.
	 */
	private String generateVerseText(int flag){
		ArrayList<Utils.vrange> ranges = new ArrayList<>();
		ranges.add(vrange);
		//--- build|set text
		TextBuilder.ClickableText ct = new TextBuilder.ClickableText();
		new TextBuilder(tv.bib, TextBuilder.BTRT_HIDEGO|flag).buildTextFromRange(ct, ranges);
		ct.killAllClickables();
		while(ct.charAt(ct.length()-1)=='\n'||ct.charAt(ct.length()-1)==' ')ct.delete(ct.length()-1, ct.length());
		while(ct.charAt(0)=='\n'||ct.charAt(0)==' ')ct.delete(0, 1);
		return ct.toString();
	}

	private void showCopyMenu(View anchor){
		final String selectedverstext = generateVerseText(TextBuilder.BTRT_NOVERSENAME);
		final String allverstext = generateVerseText(0);
		// If the full text ends with the flagged text, the leading part that only the full text
		// has is moved into parentheses after it. For example, all "P T" and selected "T" give "T
		// (P)". Otherwise the third menu item is left out.
		final String withaddr;
		if(allverstext.endsWith(selectedverstext))
			withaddr = selectedverstext+" ("+allverstext.substring(0, allverstext.length()- selectedverstext.length()).trim()+")";
		else withaddr = null;
		//----------
		PopupMenu popupMenu = Utils.createPopupMenu(anchor);
		popupMenu.getMenu().add(0,1,0, App.gets(R.string.s_zam_copy0));
		popupMenu.getMenu().add(0,2,0, App.gets(R.string.s_zam_copy1));
		if (withaddr != null) popupMenu.getMenu().add(0,3,0, App.gets(R.string.s_zam_copy2));
		popupMenu.setOnMenuItemClickListener((item)->{
			String s = selectedverstext;
			// Item 1 (the default) copies the flagged text, item 2 the full text and item 3 the
			// parenthesised form.
			if(item.getItemId() == 2) s = allverstext;
			else if(item.getItemId() == 3) s = withaddr;
			try{
				ClipboardManager cmb = (ClipboardManager) App.ctx().getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setPrimaryClip(ClipData.newPlainText(App.gets(R.string.s_settings_of_nwa), s));
				App.toast(vrange.verp_r == 0 ? R.string.s_toast_copyed : R.string.s_toast_copyeds);
			}catch(Exception e){App.toast("-");} //avoid crashes
			return true;
		});
		popupMenu.show();
	}

	public void exec(Bible bib, int vers, long markid){
		if(MainActivity.inst==null)return;
		int tagged_aux=-1, idx=-1;
		// With a mark id, vers is replaced by that mark's 24-bit verse code, so the search below
		// finds the mark itself.
		if(markid!=0){
			idx = App.findMarkedIndexById(markid);
			if(idx>=0)vers = App.vmarks.get(idx).verp&0xffFFff;//vers will be matched ` redirect to marks
		}else tagged_aux = idx = App.searchMarkedBidCid(bib.trn, vers);
		if(idx>=0){
			// Puts the translation in the top byte above the 24-bit verse code, the same layout as
			// verp.
			final int v_midl = (bib.trn<<24)|(vers&0xffFFff);
			// Walks forward from idx while marks still relate to the verse (inRange nonzero). It
			// takes the first mark whose inRange value is above 1 as the mark being edited.
			for(int i=idx; i<App.vmarks.size(); i++){
				int in = App.vmarks.get(i).inRange(v_midl);
				if(in==0)break;
				else if(in>1){ //array is ordered, idx is unreliable
					underedit = App.vmarks.get(i);
					vrange = underedit.getRange();
					tagged_aux = i; break;
				}
			}if(vrange==null){
				vrange = new Utils.vrange(vers);
				tagged_aux = -1; //clear results because all above meant nothing
				underedit = null;
			}
		}else  vrange = new Utils.vrange(vers);
		//----------
		if(idx>=0){ //idx will be <0 if clicked verse is new
			int v = (bib.trn<<24)|(vers&0xffFFff);
			IterateMarksCancelable:{
				for(int i=idx; i<App.vmarks.size(); i++){
					// XOR masked with ~0xff ignores the verse byte, so the scan stops at the first
					// mark outside this chapter.
					if(((App.vmarks.get(i).verp^v)&~0xff) != 0)break; //quit searching by chap|book|trn
					if(App.vmarks.get(i).inRange(v)>1)continue; //equal - skip
					int cv = vers&255;
					int vi = App.vmarks.get(i).verp&255;
					int vf = App.vmarks.get(i).verp_r!=0?App.vmarks.get(i).verp_r&255:vi;
					if(vf<cv)minv = vf+1;
					if(vi>cv){maxv = vi-1;break IterateMarksCancelable;}
				}//for(VerseMark):
			}//IterateMarksCancelable
		}
		// With no later mark in the chapter, the chapter's verse count becomes the upper bound. If
		// the book or chapter cannot be resolved, exec returns without showing a dialog.
		if(maxv<0){
			try{
				maxv = bib.getBook(Utils.decodeVerspB(vers)-1).getChapNumVerses(bib, Utils.decodeVerspC(vers)-1); //exception catches zero-prog-length counts
			}catch(Exception e){return;} //book-chap exception
		}
		PopupBuilder popupdlg = PopupBuilder.daynight();
		View v = MainActivity.inst.getLayoutInflater().inflate(R.layout.versedialog, null, false);
		tv = v.findViewById(R.id.tv);
		tv.setPadding(Utils.const_dp2pix5, 0, Utils.const_dp2pix5, 0); //reduce empties
		App.setupFont(tv, App.FF_BIBLE_TEXT | App.FF_APPLY_FACE | App.FF_APPLY_SIZE);
		tv.bib = bib;
		popupdlg.setView(v);

		leftleft = v.findViewById(R.id.bleftleft);
		leftleft.setImage(V.expandleft, 0xff16b7d0);
		leftrite = v.findViewById(R.id.bleftrite);
		leftrite.setImage(V.expandrite, 0xff16b7d0);
		riteleft = v.findViewById(R.id.briteleft);
		riteleft.setImage(V.expandleft, 0xff16b7d0);
		riterite = v.findViewById(R.id.briterite);
		riterite.setImage(V.expandrite, 0xff16b7d0);
		leftleft.setOnClickListener(this);
		leftrite.setOnClickListener(this);
		riteleft.setOnClickListener(this);
		riterite.setOnClickListener(this);
		updateDis();

		ScaleButton bt_bookmark = v.findViewById(R.id.addbookmark);
		bt_bookmark.setImage(V.tobm, 0xff16b7d0);
		// Puts this range's location, followed by "|", at the front of the newline-separated
		// bookmark list. Empty lines in the old list are dropped by the tokenizer.
		bt_bookmark.setOnClickListener((w)->{
			StringTokenizer bmsarr = new StringTokenizer(App.settings.bookmarks, "\n");
			String s = vrange.location(tv.bib)+"|";
			while(bmsarr.hasMoreTokens())s +='\n'+bmsarr.nextToken();
			//----------
			App.settings.bookmarks = s;
			App.saveSettings();
			App.vmarks_ver++;
			App.toast(R.string.s_toast_bmcr);
			if(this.handler!=null)this.handler.invoke(true);
			dlg.dismiss();
		});
		//----------
		ScaleButton bt_copy2clip = v.findViewById(R.id.copy2clip);
		bt_copy2clip.setImage(V.copyclip, 0xff16b7d0);
		bt_copy2clip.setOnClickListener(this::showCopyMenu);
		//----------
		this.chbs[0] = v.findViewById(R.id.col1);
		this.chbs[1] = v.findViewById(R.id.col2);
		this.chbs[2] = v.findViewById(R.id.col3);
		this.chbs[3] = v.findViewById(R.id.col4);
		this.chbs[4] = v.findViewById(R.id.col5);
		this.chbs[5] = v.findViewById(R.id.col6);
		int backcol = App.settings.nightmode?0xff333333:0xffffffff;
		int forecol = Colors.makeTextColor(backcol);
		// The unchecked tint is a 50% blend of the background and text colors.
		int a = Colors.lerpColor(backcol, forecol, .5f);
		for(int i=0; i< this.chbs.length; i++){
			this.chbs[i].setCheckedColor(Colors.c_mark_verse[i]);
			this.chbs[i].setTickColor(forecol);
			this.chbs[i].setUncheckedColor(Colors.c_mark_verse[i], a);
		}
		// A saved color index outside 0..5 is reset to -1.
		if(App.settings.markcol<0 || App.settings.markcol>= this.chbs.length)App.settings.markcol=-1;
		a = Colors.lerpColor(backcol, forecol, .3f);
		etzam = v.findViewById(R.id.note);
		etzam.setHintTextColor(a);
		ModeBase.colorize(etzam, backcol, true);
		ettags = v.findViewById(R.id.tags);
		ettags.setHintTextColor(a);
		ModeBase.colorize(ettags, backcol, true);
			ettags.setAdapter(new TagsAdapter());
			// Replaces the word after the last space, comma or newline with the chosen tag plus ",
			// ". For example, "red, gre" with "green" gives "red, green, ", and "gre" alone gives
			// "green, ".
			ettags.setOnItemClickListener((a_,v_,pos,id)->{
				String s = ((TagsAdapter)a_.getAdapter()).values.get(pos);
				String txt = keepbeforeedittags;
				int j = Math.max(txt.lastIndexOf(' '), txt.lastIndexOf(','));
				j = Math.max(txt.lastIndexOf('\n'), j);
				if(j<0 || j>txt.length()-1)txt = s+", ";
				else txt = txt.substring(0, j+1)+s+", ";
				ettags.setText(txt);
				ettags.setSelection(txt.length());
			});
			ettags.addTextChangedListener(new TextWatcher(){
				public void afterTextChanged(Editable editable){}
				// Records the text before each change, so the item listener works from the text
				// the user had typed.
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2){keepbeforeedittags = charSequence.toString();}
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2){}
			});
		// A new mark starts with the default color. An existing mark restores its color, its note
		// and its tags, joined by ", " with the trailing separator removed.
		if(tagged_aux<0) //apply?
			{ if(markcol>=0)this.chbs[markcol].setChecked(true, false); } //defaultize
		else {
			int col = App.vmarks.get(tagged_aux).colorindex;
			if(col>=0&& col< this.chbs.length){
				this.chbs[col].setChecked(true, false);
				markcol = col;
			}
			etzam.setText(App.vmarks.get(tagged_aux).zametko);
			StringBuilder sb = new StringBuilder();
			String[] tgs = App.vmarks.get(tagged_aux).tags;
			if(tgs!=null)for(String t : tgs)sb.append(t).append(", ");
			if(sb.length()>0)sb.setLength(sb.length()-2);
			ettags.setText(sb.toString());
		}
		// Listeners are attached only after the initial boxes are checked, so restoring a mark's
		// color does not overwrite the saved default.
		for(SmoothCheckBox chb : this.chbs)chb.setOnCheckedChangeListener(this);

		popupdlg.setPositiveButton(App.gets(this.underedit!=null ? R.string.s_popup_change : R.string.s_popup_mark), (d, i)->{
			// Passes the edited mark's id, or 0 when a new mark is being added.
			long i_ = this.underedit!=null ? this.underedit.id : 0;
			App.hideKeyboard();
			App.addVerseMark(i_, tv.bib.trn, this.vrange, this.markcol, etzam.getText().toString(), ettags.getText().toString());
			if(this.handler!=null)this.handler.invoke(false);
			d.dismiss();
		});
		popupdlg.setNegativeButton(App.gets(R.string.s_popup_cancel), (d, i)->d.cancel());
		// The delete button appears only when an existing mark is being edited.
		if (this.underedit!=null) {
			//trash can icon drawn over the middle character
			SpannableStringBuilder trash = new SpannableStringBuilder(" x ");
			int h = -(int)Utils.SpToPix(24f);
			trash.setSpan(new VectorSpan(V.trashcan, App.settings.nightmode ? 0xff52a8ff : 0xff003060, h), 1, 2, Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
			popupdlg.setNeutralButton(trash, (d, i)->{
				App.hideKeyboard();
				// Only ids above 0 are queued in vmarks2del. The mark then leaves the list, the
				// version counter is bumped and tags and storage are refreshed.
				if (this.underedit.id > 0) {
					if (App.vmarks2del == null) App.vmarks2del = new ArrayList<>();
					App.vmarks2del.add(this.underedit.id);
				}
				App.vmarks.remove(this.underedit);
				App.vmarks_ver++;
				App.rebuildVerseTags();
				App.saveVerseMarksToDB();
				App.saveSettings();
				if(this.handler!=null)this.handler.invoke(false);
				d.dismiss();
			});
		}
		// The title view has to exist before updateTitle runs. dlg is assigned only after summon,
		// and the bookmark button and adapter views read it after that.
		tvt = popupdlg.customTitle(null, 0);
		updateTitle();
		updateVerseText();
		dlg = popupdlg.summon();
		//--- teeny-weeny magic for buttons to not to bork
		Button btn = dlg.getButton(AlertDialog.BUTTON_NEUTRAL);
		if(btn!=null)btn.setTransformationMethod(null); //don't capitalize button text
	}
	
	class TagsAdapter extends BaseAdapter implements Filterable{
		/**
		 * Starts with all tags. Filter results later replace the list, and it can become null,
		 * which getCount treats as empty.
		 */
		List<String> values = Arrays.asList(App.vmarkstags);
		String lastconstraint = "";
		
		public int getCount(){
			return values != null ? values.size() : 0;
		}
		
		public Object getItem(int i){
			return values.get(i);
		}
		
		public long getItemId(int i){
			return 0L;
		}
		
		public View getView(int i, View v, ViewGroup vgr){
			if(v==null){
				TextView tv = new TextView(dlg.getContext());
				v = tv;
				tv.setTextSize(20);
				tv.setPadding(Utils.const_dp2pix5, Utils.const_dp2pix5, Utils.const_dp2pix5, Utils.const_dp2pix5);
				if(App.settings.nightmode){tv.setTextColor(0xffffffff);v.setBackgroundColor(0xff808080);} //dark
				else {tv.setTextColor(0xff000000);v.setBackgroundColor(0xffdddddd);}
			}
			TextView tv = (TextView)v;
			String str = values.get(i);
			String strl = str.toLowerCase();
			SpannableStringBuilder ssb = new SpannableStringBuilder(str);
			// Highlights the first match of the current word inside the lowercased tag.
			if(lastconstraint.length()>0){ //can't be below zero
				int j = strl.indexOf(lastconstraint); if(j>=0) //aka is found
					ssb.setSpan(new BackgroundColorSpan(App.settings.nightmode ? 0xff3d3dff : 0xff7a7aff), j, j+lastconstraint.length(), Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			tv.setText(ssb);
			return v;
		}
		
		Filter nameFilter = new Filter(){
			public String convertResultToString(Object resultValue){return resultValue.toString();}
			
			// Filters on the text after the last separator, so "red, gr" filters on "gr". When the
			// separator is the last character, the whole lowercased text is kept. A null
			// constraint gives results with null values, which empties the list.
			protected Filter.FilterResults performFiltering(CharSequence constraint){
				FilterResults filterresults;
				if(constraint!=null){
					lastconstraint = constraint.toString().toLowerCase();
					int i = Math.max(lastconstraint.lastIndexOf(' '), lastconstraint.lastIndexOf(','));
					i = Math.max(lastconstraint.lastIndexOf('\n'), i);
					if(i >= 0 && i < lastconstraint.length() - 1)lastconstraint = lastconstraint.substring(i + 1);
					ArrayList<String> f = new ArrayList<>();
					for(String tag : App.vmarkstags)if(tag.toLowerCase().contains(lastconstraint))f.add(tag);
					// When nothing matches, all tags are listed instead of an empty dropdown.
					if(f.size()==0)Collections.addAll(f, App.vmarkstags);//<< show all tags when nothing matches
					filterresults = new FilterResults();
					filterresults.values = f;
					filterresults.count = f.size();
				}else{
					lastconstraint = "";
					filterresults = new FilterResults();
				}
				return filterresults;
			}
			
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results){
				values = (ArrayList<String>)results.values;
				notifyDataSetChanged();
			}
		};
		
		public Filter getFilter(){return nameFilter;}
	}
}
