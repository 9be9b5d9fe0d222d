/*
 * Implements a pop-up number pad that lets the user type a whole number from 1 up to a
 * caller-given maximum and reports it through a callback once the panel hides.
 * show(title,nmax,onselect) stores the request, and onToggle(true) resets the entry. Each key
 * press then goes through onClick, which appends a digit to curn, greys out digits that would
 * exceed nmax (enabledisable) and animates up to three digit labels into a centred group
 * (visualize). Accepting, whether by the check key, Enter, auto-go or the entry timeout, sets
 * doaccept and hides the panel, and onEndOfHide then invokes the callback. Delayed timers carry
 * the clicktag value from when they were posted and do nothing if a later click or backspace has
 * changed it.
 */
package dranonex.nwassistant.ctls;

import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GestureDetectorCompat;

import dranonex.nwassistant.App;
import dranonex.nwassistant.CP;
import dranonex.nwassistant.Colors;
import dranonex.nwassistant.GlobalEventHub;
import dranonex.nwassistant.I;
import dranonex.nwassistant.MainActivity;
import dranonex.nwassistant.R;
import dranonex.nwassistant.Utils;
import dranonex.nwassistant.V;
import dranonex.nwassistant.drawables.ButtonDrawable;

public class NumPadPanel extends APanel {
    /**
     * Set from the backspace button's layout: lay's measured height minus the button's top. The
     * outside-click test uses it to decide whether a tap counts as beside the panel or above it.
     */
    private int height=0;
    /**
     * Position of the last ACTION_DOWN on the outside background, read later by its click
     * listener.
     */
    private int xposclick=0;
    private int yposclick=0;
    private int nmax=0;
    private int curn=0;
    /**
     * Per-digit disabled flags, indexed by digit; a disabled key only shakes when pressed.
     */
    private final boolean[] dis=new boolean[10];
    /**
     * Per-slot scale pivot of each shown digit label; -1000 marks a slot that is not shown yet, so
     * visualize pops it in rather than sliding it.
     */
    private int[] curvis=new int[]{-1000,-1000,-1000};
    private boolean doaccept=false;
    /**
     * Counts key presses from the last 500 ms; while it is non-zero a downward fling does not
     * close the panel.
     */
    private int nogesture;
    /**
     * Generation counter: each digit, backspace or auto-accept bumps it so pending delayed
     * runnables see a changed value and quit.
     */
    private int clicktag=0;
    /**
     * Accumulated translationX of each digit slot, kept so later shifts can start from the current
     * offset.
     */
    private int[] prevtrx=new int[3];
    private Typeface tface=Typeface.create("sans-serif-light", Typeface.NORMAL);
    private I.IntResult onselect;
    private String title;
    private int btnbgcol=Colors.c_buttons;

    //<editor-fold desc="construct, init">
    public NumPadPanel(CoordinatorLayout layout) { super(layout); }
    //</editor-fold>
    //<editor-fold desc="animate">
    private void hideEntered(){
        // Marks every slot as not shown and hides it at once, so the first digit of a fresh entry
        // pops in instead of sliding.
        for(int i=0;i<3;i++){
            curvis[i]=-1000;
            getEnteredNumber(i).setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Clears each slot back to a measured single space at zero offset, the state visualize expects
     * before a new entry.
     */
    private void resetEntered(){
        for(int i=0;i<3;i++) {
            final TextView cur=getEnteredNumber(i);
            cur.setText(" ");
            cur.measure(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            cur.setTranslationX(0);
            prevtrx[i]=0;
        }
    }
    //</editor-fold>
    //<editor-fold desc="build ui">
    private View makebtn(final int size,final int t){
        // -1 builds the cancel key and -2 the accept key; any other value is a digit key.
        if(t==-1){//cancel
            final ScaleButton bt=new ScaleButton(MainActivity.inst);
            bt.setImage(V.cancel,btnbgcol);
            ScaleButton.setAction(bt,()->{
                hide(true);
            });
            return bt;
        }else if(t==-2){//accept
            final ScaleButton bt=new ScaleButton(MainActivity.inst);
            bt.setImage(V.check,btnbgcol);
            ScaleButton.setAction(bt,()->{
                accept();
            });
            return bt;
        }else {
            //buttons with number
            LinearLayout bt = new LinearLayout(MainActivity.inst);
            Utils.setBg(bt, new ButtonDrawable(btnbgcol));
            TextView tt = new TextView(MainActivity.inst);
            tt.setText("" + t);
            tt.setGravity(Gravity.CENTER);
            tt.setTextColor(Colors.makeTextColor(btnbgcol));
            tt.setTextSize(Utils.PixToSp(size / 2));
            tt.setTypeface(tface);
            // The id 1000+digit lets enable() and the hardware-key handler find this label again.
            tt.setId(1000 + t);
            bt.addView(tt, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Input fires on press rather than on release, and the listener returns false, so it
            // does not consume the touch.
            bt.setOnTouchListener((v, e)->{
                if(e.getAction()==MotionEvent.ACTION_DOWN){
                    onClick(t,v);
                }
                return false;
            });
            return bt;
        }
    }
    private static void clicksfxd(final View v){
        // Moves between -10dp and +10dp; the interpolator output picks the point in that range,
        // with 0.5 meaning no offset.
        TranslateAnimation anm=new TranslateAnimation(Animation.ABSOLUTE,-Utils.const_dp2pix10,Animation.ABSOLUTE,Utils.const_dp2pix10,
                Animation.ABSOLUTE,0,Animation.ABSOLUTE,0);
        //damped shake around the middle
        anm.setInterpolator((t)->{
            // ((1-t)*sin(4πt)+1)/2 starts and ends at 0.5 and swings in a decaying wave; e.g.
            // t=0.125 gives 0.9375, an offset of about +8.75dp.
            return (float)(((1-t)*Math.sin(12.56637061*t)+1)*0.5);
        });
        anm.setDuration(500);
        // Keeps the end position, which is back at the centre.
        anm.setFillAfter(true);

        v.startAnimation(anm);
    }
    /**
     * Squeezes the key to 80% in 100 ms, then springs it back with an overshoot over one second.
     */
    private static void clicksfx(final View v){
        ScaleAnimation anm=new ScaleAnimation(1,0.8f,1,0.8f,
                Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        anm.setDuration(100);
        anm.setFillAfter(true);
        anm.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                ScaleAnimation anm2=new ScaleAnimation(0.8f,1,0.8f,1,
                        Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
                anm2.setDuration(1000);
                anm2.setFillAfter(true);
                anm2.setInterpolator(new OvershootInterpolator());
                v.startAnimation(anm2);
            }
            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        v.startAnimation(anm);
    }
    private static LinearLayout.LayoutParams makebtnlp(int size, int column){
        // Keys are 1.5*size square. The outer keys get a 10dp edge margin, and the inner gaps are
        // size*5/19 on each side.
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(size*6/4,size*6/4);
        // E.g. size 100 gives 150px keys with inner margins of 500/19 = 26px.
        lp.leftMargin=(column==0)?Utils.const_dp2pix10:(size*5/19);
        lp.rightMargin=(column==2)?Utils.const_dp2pix10:(size*5/19);
        return lp;
    }
    /**
     * All three slots share one centred spot at height cura; visualize places them sideways with
     * translationX. The t argument is not used.
     */
    private static RelativeLayout.LayoutParams makeenlp(int t,int cura){
        RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,cura);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        return lp;
    }
    /**
     * Adds one row holding digit keys t, t+1 and t+2, with a bottom gap of cura/7.
     */
    private void addline(LinearLayout lay,int t,int cura){
        LinearLayout lay2=new LinearLayout(lay.getContext());
        LinearLayout.LayoutParams lp2=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        lp2.bottomMargin=cura/7;
        lay.addView(lay2,lp2);
        lay2.setOrientation(LinearLayout.HORIZONTAL);
        lay2.setGravity(Gravity.CENTER);
        lay2.addView(makebtn(cura,t),makebtnlp(cura,0));
        lay2.addView(makebtn(cura,t+1),makebtnlp(cura,1));
        lay2.addView(makebtn(cura,t+2),makebtnlp(cura,2));
    }
    private TextView makeen(int t,int cura){
        TextView tt = new TextView(MainActivity.inst);
        // The id 2000+slot is how getEnteredNumber finds the label.
        tt.setId(2000+t);
        tt.setText(" ");
        tt.setGravity(Gravity.CENTER);
        tt.setTextColor(App.settings.nightmode?0xffffffff:0xff000000);
        tt.setTextSize(Utils.PixToSp(cura*5/9));
        tt.setTypeface(tface);
        tt.setVisibility(View.INVISIBLE);
        return tt;
    }
    /**
     * Records the flag even before the view exists; the label is only recoloured once the panel is
     * built.
     */
    private void enable(int t,boolean en){
        dis[t]=!en;
        View vv=(panel!=null)?panel.get():null;
        if(vv!=null) {
            TextView tt = vv.findViewById(1000 + t);
            if(tt!=null){
                int colt=Colors.makeTextColor(btnbgcol);
                // A disabled label is drawn halfway between the key colour and its text colour.
                tt.setTextColor((en)?colt:Colors.lerpColor(btnbgcol,colt,0.5f));
            }
        }
    }
    /**
     * A digit stays enabled only if appending it keeps the number within nmax; zero is never
     * allowed as the first digit.
     */
    private void enabledisable(){
        int startidx=0;
        if(curn==0){
            enable(0,false);
            startidx=1;
        }
        String curns=(curn!=0)?(""+curn):"",check;
        // E.g. nmax 25 and curn 2: checks 20 to 29, enabling 0 to 5 and disabling 6 to 9. With
        // curn 0 the check is the bare digit.
        for(int i=startidx;i<10;i++){
            check=curns+Character.toString(((char)('0'+i)));
            int cn=Integer.parseInt(check);
            enable(i, cn <= this.nmax);
        }
    }
    /**
     * Returns null while the panel view has not been created.
     */
    private TextView getEnteredNumber(int idx){
        View vv=(panel!=null)?panel.get():null;
        if(vv!=null) return vv.findViewById(2000+idx);
        return null;
    }
    /**
     * Lays the digits of curn out as one centred group: new slots pop in at their place, existing
     * ones slide there, and freed slots shrink away.
     */
    private void visualize(){
        final String tmp=(curn!=0)?(""+curn):"";
        int nsym=tmp.length(),curt;
        for(int i=0;i<3;i++){
            final boolean havesym=i<nsym;
            final TextView curen=getEnteredNumber(i);
            if(curen==null) continue;
            // Measuring here gives the widths that the layout pass below reads.
            if(havesym){
                curen.setText(tmp.substring(i,i+1));
                curen.measure(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            }else if(curvis[i]>-1000){
                hide(curen,curvis[i]);
                curvis[i]=-1000;
            }
        }
        float totallen=0;
        final int[] toffset=new int[3];
        for(int i=0;i<nsym;i++){
            final TextView curl=getEnteredNumber(i);
            // Each label sits centred, so its current left edge is minus half its width plus its
            // accumulated offset.
            toffset[i]=-curl.getMeasuredWidth()/2+prevtrx[i];
            totallen+=curl.getMeasuredWidth();
        }
        // Left edge of the whole group, centred on zero.
        curt=(int)(-totallen/2);
        for(int i=0;i<nsym;i++){
            final TextView cure=getEnteredNumber(i);
            float newpos=cure.getMeasuredWidth()+curt;
            // Shift that moves this label's left edge onto curt. E.g. two 40px digits: the first
            // moves from -20 to -40 (daxis -20) and the second appears at 0 (daxis +20).
            float daxis=curt-toffset[i];
            // A slot not yet shown is put straight into place and scaled in, with its right edge
            // stored as the pivot.
            if(curvis[i]<=-1000){
                //цифры ещё нет - показываем её
                curvis[i]=(int)newpos;
                cure.setTranslationX(prevtrx[i]+daxis);
                show(cure,curvis[i]);
            }else{
                //цифра уже есть - сдвигаем её
                final ValueAnimator va=ValueAnimator.ofFloat(prevtrx[i],prevtrx[i]+daxis);
                va.setDuration(300);
                va.addUpdateListener((anim)->{
                    cure.setTranslationX((float) anim.getAnimatedValue());
                });
                va.start();
            }
            curt+=cure.getMeasuredWidth();
            prevtrx[i]+=daxis;
        }

    }
    /**
     * Scales a digit from nothing around pivot x=ax with an overshoot, making it visible as the
     * animation starts.
     */
    private void show(View v,int ax){
        ScaleAnimation a=new ScaleAnimation(0.f,1.f,0.f,1.f, Animation.ABSOLUTE,ax,Animation.RELATIVE_TO_SELF,0.5f);
        AnimationSet s=new AnimationSet(true);
        s.setDuration(300);
        s.setFillAfter(true);
        s.setInterpolator(new OvershootInterpolator());
        s.addAnimation(a);
        s.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                v.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) { }
            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        v.startAnimation(s);

    }
    /**
     * Scales a digit to nothing around pivot x=ax and makes it invisible at the end.
     */
    private void hide(View v, int ax){
        ScaleAnimation a=new ScaleAnimation(1.f,0.f,1.f,0.f, Animation.ABSOLUTE,ax,Animation.RELATIVE_TO_SELF,0.5f);
        AnimationSet s=new AnimationSet(true);
        s.setDuration(300);
        s.setFillAfter(true);
        s.setInterpolator(new DecelerateInterpolator());
        s.addAnimation(a);
        s.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.INVISIBLE);
                // Offsets are reset only after the last digit has shrunk away, so it does not jump
                // while vanishing.
                if(curn==0) resetEntered();
            }
            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        v.startAnimation(s);

    }
    //</editor-fold>
    //<editor-fold desc="events">
    private void onClick(final int t, View v){
        // Blocks fling-to-close for half a second after the press.
        nogesture++;
        CP.post(500,()->{nogesture--;});
        if(dis[t]){
            clicksfxd(v);
        }else {
            // Cancels any pending auto-go or timeout checks from the previous digit.
            clicktag++;
            if(curn==0) hideEntered();
            clicksfx(v);
            // Appends the digit as text; e.g. curn 0 and digit 5 gives "05", parsed as 5.
            curn=Integer.parseInt(curn+Character.toString(((char)('0'+t))));
            enabledisable();
            visualize();
            if(App.settings.autogo){
                CP.post(200, new Runnable() {
                    // Captures the generation at posting time; any later click makes this runnable
                    // return.
                    int dtag = clicktag;
                    @Override
                    public void run() {
                        if (dtag != clicktag) return;
                        // Appending the smallest digit, 0, would exceed nmax, so no key could
                        // extend the number; e.g. nmax 25 and curn 3 gives 30 > 25, so it accepts.
                        if(Integer.parseInt(curn+"0")>nmax){
                            //no more keys to enter
                            clicktag++; //kill consequent timers
                            accept();
                        }
                    }
                });
            }
            if(App.settings.entertimeout){
                // Accepts a non-zero entry once 1.5 s pass without another digit or backspace.
                CP.post(1500, new Runnable() {
                    int dtag = clicktag;
                    @Override
                    public void run() {
                        if (dtag != clicktag) return;
                        if(curn>0) accept();
                    }
                });
            }
        }
    }
    @Override
    public void onEvent(int e){
        // Closes, without accepting, when the GE_RITE_MENU_SHOW bit is in the event.
        if((e&GlobalEventHub.GE_RITE_MENU_SHOW)!=0) hide(true);
    }
    @Override
    public void onToggle(boolean show) {
        if(show){
            App.evthub.evt(GlobalEventHub.GE_NUMBERPAD_SHOW);
            curn=0;
            // Needs the panel view to exist; create() set up this title view.
            TextView tt=panel.get().findViewById(R.id.title);
            tt.setText(title);
            resetEntered();
            enabledisable();
        } else {
            App.evthub.evt(GlobalEventHub.GE_NUMBERPAD_HIDE);
        }
    }
    /**
     * Drops the last digit, e.g. 254 becomes 25 and 7 becomes 0, and cancels pending timers.
     */
    private void bspress(){
        if(curn>0) {
            clicktag++;
            String tmp=""+curn;
            tmp=tmp.substring(0,tmp.length()-1);
            if(tmp.length()==0)curn=0;
            else curn=Integer.parseInt(tmp);
            enabledisable();
            visualize();
        }
    }
    //</editor-fold>
    //<editor-fold desc="panel methods">
    @Override
    public View create() {
        // Subscribes so that onEvent can close the pad.
        App.evthub.subscribe(this,GlobalEventHub.GE_RITE_MENU_SHOW);
        btnbgcol=Colors.c_buttons;
        if(App.settings.enum_owncol) btnbgcol= App.settings.enum_col;
        //darken the buttons until the text on them turns white
        int tcol=Colors.makeTextColor(btnbgcol),tstep=10,basecol=btnbgcol;
        // Each pass blends the chosen button colour a further 10% toward black, stopping at 90%
        // or once the text colour becomes white.
        while((tcol!=0xffffffff)&&(tstep<100)){
            // Each pass starts from the chosen colour and blends 10% more toward black, up to 90%
            // in nine passes. If the text is already white, the loop never runs.
            btnbgcol=Colors.lerpColor(basecol,0xff000000,tstep/100.f);
            tcol=Colors.makeTextColor(btnbgcol);
            tstep+=10;
        }
        // cur is the base unit: one seventh of the scaled shorter screen side. E.g. 1080px at
        // scale 100 gives curp 1080 and cur 154.
        int s=Math.min(Utils.screenWidth(),Utils.screenHeight()),curp=s* App.settings.numpadscale /100,cur=curp/7;
        int szcay=cur*3/10;//height in pix
        int szctls=Utils.DpToPix(40);
        // Estimated panel height: three 10dp margins, title, the taller of the entry row and
        // backspace, a 1dp divider and four key rows. Each row is 3/2+1/7 cur, except the last,
        // which is 3/2+1/3, adding up to 142/21 cur.
        int szsum=Utils.const_dp2pix10*3+szcay+Math.max(szctls,cur)+Utils.DpToPix(1)+cur*142/21;
        int sch=Utils.screenHeight();//size of screen (in pixels)
        //shrink the buttons so that the whole panel fits the screen height
        if(szsum>=sch) cur=(sch-Utils.const_dp2pix10*3-Utils.DpToPix(1)-szctls)*180/1483;
        LinearLayout lay=new LinearLayout(MainActivity.inst);
        lay.setOrientation(LinearLayout.VERTICAL);
        lay.setGravity(Gravity.CENTER_HORIZONTAL);
        //makes the title
        TextView tt = new TextView(MainActivity.inst);
        tt.setId(R.id.title);
        tt.setText(title);
        tt.setTypeface(tface);
        tt.setTextSize(Utils.PixToSp(szcay));
        GradientDrawable drp=new GradientDrawable();
        drp.setColor(btnbgcol);
        drp.setCornerRadius(Utils.const_dp2pix10);
        Utils.setBg(tt,drp);

        tt.setPadding(Utils.const_dp2pix10,Utils.const_dp2pix5,Utils.const_dp2pix10,Utils.const_dp2pix5);
        tt.setTextColor(Colors.makeTextColor(btnbgcol));
        tt.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        tlp.bottomMargin=Utils.const_dp2pix10;
        lay.addView(tt,tlp);
        //makes entered
        RelativeLayout laytex=new RelativeLayout(MainActivity.inst);
        lay.addView(laytex,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        RelativeLayout ten=new RelativeLayout(MainActivity.inst);
        ten.setId(R.id.text);
        // Digit area four units wide; backspace is placed to its right by this id.
        RelativeLayout.LayoutParams tenlp=new RelativeLayout.LayoutParams(cur*4,LayoutParams.WRAP_CONTENT);
        tenlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        laytex.addView(ten,tenlp);
        final ScaleButton tbt=new ScaleButton(MainActivity.inst);
        tbt.setImage(V.bs,btnbgcol);
        RelativeLayout.LayoutParams tbtlp=new RelativeLayout.LayoutParams(szctls,szctls);
        tbtlp.addRule(RelativeLayout.RIGHT_OF,R.id.text);
        tbtlp.addRule(RelativeLayout.CENTER_VERTICAL);
        laytex.addView(tbt,tbtlp);
        ScaleButton.setAction(tbt,()->{
            bspress();
        });
        // Re-measured on each layout, since the outside-click test depends on it.
        tbt.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            height=lay.getMeasuredHeight()-top;
        });
        for(int i=0;i<3;i++){
            ten.addView(makeen(i,cur),makeenlp(i,cur));
        }
        View tdiv=new View(MainActivity.inst);
        tdiv.setBackgroundColor(0xcc000000);
        // Divider is curp minus 1.5 cur wide.
        LinearLayout.LayoutParams dlp=new LinearLayout.LayoutParams(curp-cur-cur/2,Utils.DpToPix(1));
        dlp.bottomMargin=Utils.const_dp2pix10;
        lay.addView(tdiv,dlp);
        addline(lay,1,cur);
        addline(lay,4,cur);
        addline(lay,7,cur);
        LinearLayout lay6=new LinearLayout(MainActivity.inst);
        LinearLayout.LayoutParams lp6=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        lp6.bottomMargin=cur/3;
        lay.addView(lay6,lp6);
        lay6.setOrientation(LinearLayout.HORIZONTAL);
        lay6.setGravity(Gravity.CENTER);
        lay6.addView(makebtn(cur,-1),makebtnlp(cur,0));
        lay6.addView(makebtn(cur,0),makebtnlp(cur,1));
        lay6.addView(makebtn(cur,-2),makebtnlp(cur,2));
        //entering logic
        lay.setOnKeyListener((v, keyCode, event) -> {
            if(event.getAction()== KeyEvent.ACTION_DOWN){
                int tval=event.getKeyCode()-KeyEvent.KEYCODE_0;
                int tval2=event.getKeyCode()-KeyEvent.KEYCODE_NUMPAD_0;
                if((tval>=0)&&(tval<10)) onClick(tval,lay.findViewById(1000+tval));
                else if((tval2>=0)&&(tval2<10)) onClick(tval2,lay.findViewById(1000+tval2));
                else {
                    if ((event.getKeyCode() == KeyEvent.KEYCODE_DEL)&&
                            (tbt.isEnabled())){
                        tbt.performClick();
                        return true;
                    }
                    if(event.getKeyCode()==KeyEvent.KEYCODE_ESCAPE){
                        hide(true);
                        return true;
                    }
                    if((event.getKeyCode()==KeyEvent.KEYCODE_ENTER)||
                       (event.getKeyCode()==KeyEvent.KEYCODE_NUMPAD_ENTER))
                        accept();
                    else if(event.getKeyCode()==KeyEvent.KEYCODE_BACK)
                        bspress();
                }
            }
            // Every key event, up or down, is consumed so none leaves the pad.
            return true;
        });
        return lay;
    }
    @Override
    protected Drawable makeOutsideBackground(){
        // A fast downward fling over 1000 px/s closes the pad unless a key was pressed in the last
        // 500 ms.
        final GestureDetectorCompat detector = new GestureDetectorCompat(MainActivity.inst, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if ((velocityY > 1000)&&(nogesture==0)) {
                    hide(true);
                }
                return false;
            }
        });
        outside.setOnTouchListener((v, e)->{
            if(e.getAction()==MotionEvent.ACTION_DOWN) {
                xposclick=(int)e.getX();
                yposclick=(int)e.getY();
            }
            // Only the touch-down position is recorded; the gesture detector still sees every
            // event.
            return detector.onTouchEvent(e);
        });
        outside.setOnClickListener((view)->{
            if(outside!=null){//hide by outside click
                // Taps above the panel's region close it. Within its vertical band, only taps left
                // or right of the panel's bounds close it.
                if(yposclick<outside.getHeight()-height){
                    hide(true);
                }else {
                    View vv = panel.get();
                    if (vv != null) {
                        int left = vv.getLeft();
                        int right = vv.getRight();
                        if (xposclick < left || xposclick > right)
                            hide(true);
                    }
                }
            }
        });
        // Translucent dim layer, dark in night mode and light otherwise.
        return new ColorDrawable((App.settings.nightmode)?0xc0000000:0xc0ffffff);
    }
    //</editor-fold>
    //<editor-fold desc="type-specific animations">
    @Override
    protected Animation makeAppearAnimation() {
        AnimationSet s=new AnimationSet(false);
        s.setDuration(300);
        s.setFillAfter(true);
        // Slides up from 100dp below with an overshoot while fading in.
        TranslateAnimation a=new TranslateAnimation(Animation.ABSOLUTE,0,Animation.ABSOLUTE,0,Animation.ABSOLUTE,Utils.DpToPix(100),Animation.ABSOLUTE,0);
        a.setInterpolator(new OvershootInterpolator());
        s.addAnimation(a);
        s.addAnimation(new AlphaAnimation(0.f,1.f));
        return s;
    }
    @Override
    protected Animation makeDisappearAnimation() {
        AnimationSet s=new AnimationSet(false);
        s.setDuration(200);
        s.setFillAfter(true);
        // Slides 100dp down and fades out, faster than the appear animation.
        TranslateAnimation a=new TranslateAnimation(Animation.ABSOLUTE,0,Animation.ABSOLUTE,0,Animation.ABSOLUTE,0,Animation.ABSOLUTE,Utils.DpToPix(100));
        a.setInterpolator(new AccelerateInterpolator());
        s.addAnimation(a);
        s.addAnimation(new AlphaAnimation(1.f,0.f));
        return s;
    }
    @Override
    protected CoordinatorLayout.LayoutParams makeLayoutParams(){
        CoordinatorLayout.LayoutParams p=new CoordinatorLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        // nmalign 0, 1 and 2 pin the pad to the bottom centre, left or right; any other value sets
        // no gravity.
        if(App.settings.nmalign==0) p.gravity=Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
        else if(App.settings.nmalign==1) p.gravity=Gravity.BOTTOM|Gravity.LEFT;
        else if(App.settings.nmalign==2) p.gravity=Gravity.BOTTOM|Gravity.RIGHT;
        return p;
    }
    //</editor-fold>
    public void show(String title,int nmax,I.IntResult onselect){
        // These are read when the panel toggles on (title, limit) and when it finishes hiding
        // (callback).
        this.title=title;
        this.onselect=onselect;
        this.nmax=nmax;
        show();
    }
    private void accept(){
        // Only this path sets the flag, so cancel, outside taps and flings close the pad without a
        // callback.
        doaccept=true;
        hide(true);
    }
    @Override
    protected void onEndOfHide() {
        if(doaccept){
            // An empty entry is reported as 1. The flag is cleared afterwards, so a later plain
            // hide does not report again.
            onselect.invoke((curn==0)?1:curn);
            doaccept=false;
        }
    }
}
