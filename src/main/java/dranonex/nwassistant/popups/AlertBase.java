/*
 * Shows a modal popup in its own full-screen window: a blurred snapshot of the activity's root
 * view, dimmed with half-transparent black, fills the window, and the custom view sits centred on
 * top. show() first hides the keyboard, registers the popup as a back handler, builds the window
 * and starts the fade and scale-in animations. dismiss() runs in two passes: from S_SHOW it runs
 * the pre-dismiss hook and animates out, then a second call in S_DISMISSED removes the window and
 * fires the dismiss listener. All instances share one blurer through static fields, released 5 s
 * after a dismissal unless a later show() reuses it.
 */
package dranonex.nwassistant.popups;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

import dranonex.nwassistant.App;
import dranonex.nwassistant.CP;
import dranonex.nwassistant.MainActivity;
import dranonex.nwassistant.R;
import dranonex.nwassistant.Utils;

public class AlertBase implements Runnable {

	/**
	 * Only S_SHOW and S_DISMISSED change what dismiss() does; in S_CREATE or S_DISMISSING it is a
	 * no-op.
	 */
	static final int S_CREATE=0;
	static final int S_SHOW=1;
	static final int S_DISMISSING=2;
	static final int S_DISMISSED=3;
	/**
	 * The strong reference keeps the blurer alive between popups; the weak copy lets show() pick
	 * it up again after the strong one is cleared, if it has not been collected.
	 */
	static Utils.Blurer blurer=null;
	static WeakReference<Utils.Blurer> blurerkeep=null;
	/**
	 * Generation counter: a pending release of the blurer only takes effect if no show() or
	 * dismissal has bumped it since.
	 */
	static int blurkilltag=0;
	int state=S_CREATE;
	/**
	 * undismissdelay 0 registers the back handler at once, a positive value is the wait in ms
	 * during which dismiss() is ignored, and a negative one never registers it. dissmissdelay is
	 * the wait in ms between the pre-dismiss hook and the animation.
	 */
	int undismissdelay=0, dissmissdelay=0;
	/**
	 * While inrefresh is true, back skips drawing and refresh() returns early.
	 */
	boolean animatedshow=false, inrefresh=false;

	View customView, black, topchik, bottomchik;
	RelativeLayout back=null;
	Runnable ondismis, onpredismis;

	public AlertBase(boolean _animateshow, int _undismissdelay)
	{
		animatedshow=_animateshow;
		undismissdelay=_undismissdelay;
	}

	/**
	 * If addView throws, the error is only printed and back stays without a parent, which
	 * dismiss() checks before removeView.
	 */
	private void createBack() {

		WindowManager wm=null;
		WindowManager.LayoutParams wl=new WindowManager.LayoutParams();
		wl.width=Utils.screenWidth();
		wl.height=Utils.screenHeight();
		wl.format= PixelFormat.TRANSLUCENT;
		wl.gravity= Gravity.TOP | Gravity.LEFT;
		wl.type=WindowManager.LayoutParams.LAST_APPLICATION_WINDOW;

		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) {
			wl.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}

		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
			wl.flags=WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS|WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM|WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR|WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		else
			wl.flags= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		back=new RelativeLayout(MainActivity.inst) {
			 @Override
			 public void draw(Canvas canvas)
			 {
				 if (!inrefresh)
				  super.draw(canvas);
			 }
		};
		back.setBackgroundColor(0x00000000);
		try {
			wm=(WindowManager) MainActivity.inst.getSystemService(Context.WINDOW_SERVICE);
			wm.addView(back, wl);
		} catch(Exception xx) {xx.printStackTrace();}

		MainActivity.inst.alertBase=this;
	}

	/**
	 * Running the popup dismisses it, so it can be handed out as a Runnable such as a back
	 * handler.
	 */
	@Override
	public void run()
	{
		dismiss();
	}

	public final void setView(View view) {
		customView=view;
	}

    public final void setOnDismissListener(Runnable runnable) {
    	ondismis=runnable;
    }

    public final void setOnPreDismissListener(Runnable runnable) {
    	onpredismis=runnable;
    }

	/**
	 * Needs show() to have run first, since it uses the shared blurer and the black image view.
	 */
	public final void refresh()
	{
		if(inrefresh)
			return;
		inrefresh=true;
		View mainView=MainActivity.inst.findViewById(R.id.drawer_layout).getRootView();
		Bitmap b=blurer.blur(mainView);

		((ImageView)black).setImageBitmap(b);
		inrefresh=false;
	}

	/**
	 * Retry budget for hiding the keyboard: at most 10 retries 100 ms apart, then the popup shows
	 * regardless.
	 */
	int showcount=10;

	public final void show() {

		final View mainView=MainActivity.inst.findViewById(R.id.drawer_layout).getRootView();
		if(App.isKeyboardShown(mainView) && showcount>0)
		{
			showcount--;
			App.hideKeyboard();
			CP.post(100, this::show);
			return;
		}

		WeakReference<AlertBase> thiz=new WeakReference<AlertBase>(this);
		// After a positive delay, undismissdelay is reset to 0, so later dismiss() calls stop
		// being ignored.
		if(undismissdelay==0)
			MainActivity.inst.addBackHandler(this);
		else if(undismissdelay>0)
			CP.post(undismissdelay, ()-> {if(thiz.get()!=null) { undismissdelay=0; MainActivity.inst.addBackHandler(this); }});
		state=S_SHOW;
		createBack();

		// A live blurer is reused, and bumping the tag cancels any pending release from an earlier
		// dismissal.
		if(blurer!=null)
			blurkilltag++;
		else
		{
			blurer=(blurerkeep!=null)?blurerkeep.get():null;
			if(blurer==null)
				blurerkeep=new WeakReference<Utils.Blurer>(blurer=new Utils.Blurer());
		}

		Bitmap b=blurer.blur(mainView);

		black=new ImageView(MainActivity.inst);
		((ImageView)black).setImageBitmap(b);
		((ImageView)black).setColorFilter(0x80000000);
		black.setVisibility(View.VISIBLE);
		Animation anim = new AlphaAnimation( 0, 1 );
		anim.setDuration(300);
		anim.setFillBefore(true);
		anim.setFillAfter(true);
		black.startAnimation(anim);
		RelativeLayout.LayoutParams blp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		back.addView(black, blp);

		customView.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams vlp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		vlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		back.addView(customView, vlp);
		if(animatedshow) {
			AnimationSet as = new AnimationSet(false);
			as.setDuration(300);
			as.setFillAfter(true);
			// Scales from 0 to full size around the view's centre; AnimationSet(false) lets the
			// overshoot interpolator apply to the scale alone.
			Animation sa = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			sa.setInterpolator(new OvershootInterpolator());
			as.addAnimation(sa);
			anim = new AlphaAnimation(0, 1);
			as.addAnimation(anim);
			customView.startAnimation(as);
		}

		// Tapping the dimmed background outside the custom view dismisses the popup.
		black.setOnClickListener((view)->dismiss());

		MainActivity.inst.blurRefresh(300);
	}

	public final void dismiss() {

		// Second pass: the dismiss listener runs before the window is removed.
		if(state==S_DISMISSED) {
			if(ondismis!=null)
				ondismis.run();
			if(black!=null)
				black=null;
			WindowManager wm=(WindowManager) MainActivity.inst.getSystemService(Context.WINDOW_SERVICE);
			if(back.getParent()!=null)
				wm.removeView(back);
			back=null;

			MainActivity.inst.noMoreBackHandler(this);
			// Release the blurer after 5 s unless the tag changes first; with another popup shown
			// in between, t no longer matches and the blurer is kept.
			CP.post(5000, new Runnable () {
				int t=++blurkilltag;
				public void run(){ if(t==blurkilltag) blurer=null; }});
			MainActivity.inst.alertBase=null;
			return;
		} else if(state==S_SHOW) {
			// Calls during the undismissable period are ignored.
			if(undismissdelay>0)
				return;
			if(onpredismis!=null)
				onpredismis.run();
			// With dissmissdelay 500, the first call runs the hook and posts dismiss() after 500
			// ms; because the hook and delay are cleared, that call goes straight to the
			// animation.
			int delay=dissmissdelay;
			if(delay>0) {
				onpredismis=null;
				dissmissdelay=0;
				CP.post(delay, this::dismiss);
				return;
			}
			Animation anim = new AlphaAnimation( 1, 0 );
			anim.setDuration(300);
			anim.setFillBefore(true);
			anim.setFillAfter(true);
			black.startAnimation(anim);
			if(topchik!=null) {
				Animation topanim = new AlphaAnimation(1, 0);
				topanim.setDuration(300);
				topanim.setFillBefore(true);
				topanim.setFillAfter(true);
				topchik.startAnimation(anim);
			}
			if(bottomchik!=null) {
				Animation bottomanim = new AlphaAnimation(1, 0);
				bottomanim.setDuration(300);
				bottomanim.setFillBefore(true);
				bottomanim.setFillAfter(true);
				bottomchik.startAnimation(anim);
			}

			// The custom view fades in 200 ms, and shrinks too only if it was scaled in.
			AnimationSet as=new AnimationSet(false);
			as.setDuration(200);
			as.setFillAfter(true);
			if(animatedshow) {
				Animation sa = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				sa.setInterpolator(new AccelerateInterpolator());
				as.addAnimation(sa);
			}
			anim = new AlphaAnimation( 1, 0 );
			as.addAnimation(anim);

			customView.startAnimation(as);

			as.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) { state=S_DISMISSED; dismiss(); }

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationStart(Animation animation) {}});

			state=S_DISMISSING;
			// Fallback in case the animation end callback does not arrive; it does nothing if the
			// listener has already moved the state on.
			CP.post(300, ()->{ if(state==S_DISMISSING) { state=S_DISMISSED; dismiss(); } });
		}

	}
}
