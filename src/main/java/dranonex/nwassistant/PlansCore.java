/*
 * Keeps a list of Bible reading plans, each pairing a 365-slot day schedule of verse ranges with a
 * start date and a count of days read, and persists them as JSON in App.settings.readplans.
 * Schedules are built once per type and cached in tables. One type groups the chapters of
 * translation 0 into days of roughly 84 verses; the other is read from a raw resource, one line of
 * verse links per day. The new-plan dialog writes name, type and start shift into instance fields,
 * which createPlan then consumes, and markRead advances a plan only one day at a time and in
 * order. Dates are packed as year<<16 | zero-based day of year, and widgets are tied to plans
 * through a flat comma-separated list of widget id and plan id pairs in App.settings.wpbinds.
 */
package dranonex.nwassistant;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

import dranonex.nwassistant.TextBuilder.ClickableText;
import dranonex.nwassistant.Utils.vrange;
import dranonex.nwassistant.ctls.ScaleButton;
import dranonex.nwassistant.popups.PopupBuilder;
import dranonex.nwassistant.popups.VersesViewer;
import dranonex.nwassistant.spans.VectorSpan;
import dranonex.nwassistant.widget.Widget;

public class PlansCore
{
  /**
   * These values are both plan type codes and indexes into tables; showPlanTypeMenu maps menu
   * position i straight to plantype, so the order there must match.
   */
  public static final int  SCH_ORIG  = 0;
  public static final int  SCH_CHRONO= 1;

  /**
   * instance() reads this reference but never assigns it, so each call where it holds nothing
   * builds a new PlansCore that reloads plans from settings.
   */
  private static SoftReference<PlansCore>  inst = null;

  /**
   * Per-type schedule cache filled lazily by buildTable; a Plan's schedule points at the shared
   * entry, so schedule lists must not be changed by callers.
   */
  private YearSchedule[]  tables = new YearSchedule[2];
  private ArrayList<Plan> plans = new ArrayList<>();

  /**
   * Dialog state for the next plan: days to shift the start (negative means started in the past),
   * chosen type, and typed name.
   */
  private int dayshift = 0;
  private int plantype = 0;
  private String planname = "";

  private PlansCore()
  {
    loadplans();
  }

  public static PlansCore instance()
  {
    PlansCore in = (inst!=null) ? inst.get() : null;
    return (in!=null) ? in : new PlansCore();
  }
//________________________________________________________________ YearSchedule +
  static class YearSchedule
  {
    /**
     * Slot i holds an ArrayList<vrange> for zero-based day i, or null when no reading was assigned
     * to that day.
     */
    final Object[] days = new Object[365];

    /**
     * Creates the day's list on first use, so several ranges for one day pile up in order.
     */
    final void addRange( int dayno, vrange vr )
    {
      @SuppressWarnings("unchecked") ArrayList<vrange> a = (ArrayList<vrange>) days[ dayno ];
      if( a == null ) { a = new ArrayList<>(); days[ dayno ] = a; }

      a.add( vr );
    }

    final void setLinks( int dayno, ArrayList<vrange> A )
    {
      days[ dayno ] = A;
    }

    /**
     * Length of the schedule is the index of the last filled slot plus one; an all-empty schedule
     * still reports 1, which keeps listItemDesc's percentage division away from zero.
     */
    final int numdays()
    {
      for( int i=days.length-1; i>=0; i-- )
      if( days[i] != null ) return i+1;
      return 1;
    }
  }

//________________________________________________________________ Plan +
  class Plan
  {
    String  name;
    int     type = 0;
    int     days_done;            // number of days read so far
    int     start;                // year<<16 | zero-based day of year
    int     id;                   // unique among the plans
    /**
     * Shared with every plan of the same type through PlansCore.tables; it is null if buildTable
     * failed.
     */
    YearSchedule  schedule;

    Plan()
    {
      id = findFreeId();
    }

    /**
     * Reads the form written by save(): "n" holds "id|name", and the id part is split off and
     * parsed.
     */
    Plan( JSONObject o )
    {
      name = o.optString("n","");
      int q = name.indexOf('|');
      // With no '|' or a leading '|', id stays 0 and loadplans assigns a free one afterwards; a
      // non-numeric prefix throws out of the constructor.
      if( q>0 )
      {
        id = Integer.parseInt( name.substring(0,q) );
        name = name.substring(q+1);
        // Only plans already loaded are checked, so when two entries share an id the later one
        // gets the smallest free id.
        if( isIdPresent( id ) )
        {
          id = findFreeId();
        }
      }
      type      = o.optInt("t",SCH_ORIG);
      schedule  = buildTable( type );
      days_done = o.optInt("d",0);
      // A missing start defaults to today in packed form.
      start     = o.optInt("s",PlansCore.curDateShift( 0 ));
    }

    final int numdays()
    {
      return schedule.numdays();
    }

    /**
     * Counts tabs in a window of 14 days either side of days_done, clipped to the schedule.
     * Example: days_done 5 in 365 days gives a=0, b=19, so 20 tabs.
     */
    final int numtabs()
    {
      int a = days_done-14;
      int b = days_done+14;
      if( a<0 ) a=0;
      int y = schedule.numdays();
      if( b >= y ) b = y-1;
      return b-a+1;
    }

    /**
     * Position of day days_done within that window; with days_done 20, a=6 and the result is 14.
     */
    final int gettabindex()
    {
      int a = days_done-14;
      if( a<0 ) a=0;
      return days_done-a;
    }

    /**
     * Inverse of the window mapping: tab t shows day a+t, where a is the same clipped start used
     * above.
     */
    final int dayIndexByTabIndex( int t )
    {
      int a = days_done-14;
      if( a<0 ) a=0;
      return a+t;
    }

    /**
     * Builds widget text: bold plan name, the verses of the current day in the default
     * translation, then a smaller line with that day's date and its status.
     */
    final CharSequence textForWidget()
    {
      ClickableText ht = new ClickableText();
      if( name != null && name.length()>0 )
      {
        ht.append( name ).append("\n");
        ht.setSpan( new StyleSpan(Typeface.BOLD), 0, ht.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
      }
      int defBible = getDefTr();
      int defTrNotMak = App.getDefTrNotMak();
      // Clamped to 364 so a finished plan (days_done 365) still shows the last day instead of
      // indexing past the array.
      @SuppressWarnings("unchecked") ArrayList<vrange> va = (ArrayList<vrange>) schedule.days[Math.min( this.days_done, schedule.days.length-1 )];
      // Schedules are stored against translation 0; any other default translation needs the ranges
      // converted.
      if( defBible!=SCH_ORIG )
        va = Utils.calcSameBibleView( SCH_ORIG, va, defBible, defTrNotMak );
      ht.append( TextBuilder.buildVersesString( App.bible(defBible), defTrNotMak, va, -1 ) );
      ht.append('\n');
      int a = ht.length();
      ht.append( dateStr(days_done) );
      // Status uses the whole-plan offset: 0 means due today, negative means behind (drawn yellow
      // on red), positive means ahead.
      int sf = calcslowfast();
      if( sf==0 )
        ht.append(" (").append( App.gets(R.string.s_plantoday) ).append(')');
      else
      if( sf<0 )
      {
        ht.append(" (");
        int b = ht.length();
        ht.append( App.gets(R.string.s_planunreadslow) );
        ht.setSpan( new ForegroundColorSpan(0xFFFFFF00), b, ht.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        ht.setSpan( new BackgroundColorSpan(0xFFFF0000), b, ht.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        ht.append(')');
      }
      else
        ht.append(" (").append( App.gets(R.string.s_planunread) ).append(')');
      ht.setSpan( new RelativeSizeSpan(0.8f), a, ht.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
      return ht;
    }

    /**
     * Date on which schedule day findex falls: start plus findex days, formatted as day of month
     * and month name.
     */
    final String dateStr( int findex )
    {
      GregorianCalendar cal = new GregorianCalendar();
      cal.set( Calendar.YEAR, start>>16 );
      cal.set( Calendar.DAY_OF_YEAR, 1+ (start&0xFFFF) );
      int pair = PlansCore.dateShift( cal, findex );
      cal.set( Calendar.YEAR, pair>>16 );
      cal.set( Calendar.DAY_OF_YEAR, 1+ (pair&0xFFFF) );
      String[] months = App.ctx().getResources().getStringArray( R.array.months );
      return   cal.get( Calendar.DAY_OF_MONTH )
            +" "+months[ cal.get( Calendar.MONTH ) ]
            ;
    }

    /**
     * Accepts only the next unread day, so marking is strictly in order; any other day leaves the
     * plan unchanged and returns false.
     */
    final boolean markRead( int day )
    {
      if( this.days_done == day )
      {
        // findFreeId sees this plan's current id as taken, so nid always differs from it;
        // replaceId moves every widget binding from the old id to nid.
        int nid = findFreeId();
        replaceId( this.id, nid );
        this.id = nid;
        this.days_done++;
        saveplans();
        Widget.refresh();
        return true;
      }
      return false;
    }

    /**
     * Day's ranges ready for VersesViewer, or null when index is past the schedule or the day is
     * empty; a negative index throws.
     */
    ArrayList<Utils.vrange> verses( int index )
    {
      final int defBible = getDefTr();
      final int defTrNotMak = App.getDefTrNotMak();

      if( index >= schedule.days.length ) return null;
      @SuppressWarnings("unchecked") ArrayList<Utils.vrange> a
                                    = (ArrayList<Utils.vrange>) schedule.days[ index ];
      if( a==null ) return null;
      if( defBible==SCH_ORIG )
      {
        // When adoptArray(a,true) reports true, a new list with the same vrange elements is
        // adopted instead, so the list stored in the shared YearSchedule is not the one handed
        // over.
        if( VersesViewer.adoptArray(a,true) )
        {
          ArrayList<Utils.vrange> oldS = a;
          a = new ArrayList<>();
          for( Utils.vrange P : oldS)
            a.add( P );
          VersesViewer.adoptArray( a );
        }
      }
      else
      {
        a = Utils.calcSameBibleView( SCH_ORIG, a, defBible, defTrNotMak );
        VersesViewer.adoptArray( a );
      }
      return a;
    }

    /**
     * Header for tab index: that day's date, a status, then the day's verses smaller and in the
     * chorus color, all aligned to the opposite side.
     */
    CharSequence genHeader( int index )
    {
      int defBible = getDefTr();
      @SuppressWarnings("unchecked") ArrayList<Utils.vrange> a
                = (ArrayList<Utils.vrange>) schedule.days[ index ];
      int defTrNotMak = App.getDefTrNotMak();
      if( defBible!=SCH_ORIG )
        a = Utils.calcSameBibleView( SCH_ORIG, a, defBible, defTrNotMak );
      ClickableText ht = new ClickableText( dateStr(index) );
      if( index < this.days_done )
        ht.append(" (").append( App.gets(R.string.s_planread) ).append(')');
      else
      {
        // For unread days the status follows the plan's overall offset, so when the plan is
        // behind, every unread day shows the slow label.
        int sf = calcslowfast();
        if( index == this.days_done && sf==0 )
          ht.append(" (").append( App.gets(R.string.s_plantoday) ).append(')');
        else
        if( sf<0 )
          ht.append(" (").append( App.gets(R.string.s_planunreadslow) ).append(')');
        else
          ht.append(" (").append( App.gets(R.string.s_planunread) ).append(')');
      }
      ht.append('\n');
      int b = ht.length();
      ht.append( TextBuilder.buildVersesString( App.bible(defBible), defTrNotMak, a, 0 ) );
      ht.setSpan( new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, ht.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
      ht.setSpan( new RelativeSizeSpan(0.8f), b, ht.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
      ht.setSpan( new ForegroundColorSpan(Colors.c_chorus_text), b, ht.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
      return ht;
    }

    /**
     * Serialized with the same keys the JSON constructor reads; any exception yields null, which
     * saveplans then stores in the array.
     */
    JSONObject save()
    {
      try
      {
        JSONObject o = new JSONObject();
        // The id travels inside the name field, so a name containing '|' still round-trips: the
        // constructor splits at the first '|' only.
        o.put( "n", id+"|"+name );
        o.put( "t", type );
        o.put( "d", days_done );
        o.put( "s", start );
        return o;
      }
      catch(Exception ignored) { }
      return null;
    }

    /**
     * Date on which day days_done is due, packed. Example: start day 360 (zero-based) in a 365-day
     * year with days_done 10 gives d=371 > 365, so the year increases, d=6, and the zero-based
     * result is 5.
     */
    final int curReadDate()
    {
      int y = start>>16;
      int d = ((start&0xFFFF)+1) + days_done;
      GregorianCalendar cal = new GregorianCalendar(y,Calendar.DECEMBER,31);
      int y31 = cal.get(Calendar.DAY_OF_YEAR);
      // Only one year boundary is crossed in either direction.
      if     ( d > y31 ) { y++; d-=y31; }
      else if( d < 1   ) { y--; cal = new GregorianCalendar(y,Calendar.DECEMBER,31); d += cal.get(Calendar.DAY_OF_YEAR);; }
      d--;
      return d | (y<<16);
    }

    /**
     * Whole days from today to the day on which day days_done is due. 0 means due today, negative
     * means behind by that many days, positive means ahead. Both calendars start from the current
     * time, so the time of day cancels out; rounding absorbs the moment between the two reads.
     */
    final int calcslowfast()
    {
      int v = curReadDate();
      Calendar cal = Calendar.getInstance();
      int y = cal.get(Calendar.YEAR);
      int d = cal.get( Calendar.DAY_OF_YEAR );
      GregorianCalendar icd = new GregorianCalendar();
      // Both calendars start from the current instant and only year and day are set, so their
      // times of day match.
      icd.set( Calendar.YEAR, y );
      icd.set( Calendar.DAY_OF_YEAR, d );
      long nd = icd.getTimeInMillis();

      GregorianCalendar rcd = new GregorianCalendar();
      rcd.set( Calendar.YEAR, v>>16 );
      rcd.set( Calendar.DAY_OF_YEAR, 1+(v&0xFFFF) );
      long rd = rcd.getTimeInMillis();

      // Example: due two days ago gives about -2.0 and so -2; across a 23-hour daylight-saving day
      // the span is about -1.96 and still rounds to -2.
      long absdays = Math.round( (rd - nd) / (1000.0*60.0*60.0*24.0) );
      return (int) absdays;
    }

    /**
     * List entry for the plan: name, then smaller lines for type, start date with year, progress,
     * and a status line chosen from completion or calcslowfast.
     */
    final SpannableStringBuilder listItemDesc()
    {
      SpannableStringBuilder S = new SpannableStringBuilder( name );
      if( S.length()>0 )
      {
        S.setSpan( new ForegroundColorSpan(Colors.calcColorOnBg( 0xFF002030, false )), 0, S.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        S.append('\n');
      }
      int a = S.length();
      int b = S.length();
      int col = Colors.calcColorOnBg( 0xFF202030, false );
      S.append( App.gets( R.string.s_plantype, App.gets( type==SCH_ORIG ? R.string.s_plan0 : R.string.s_plan1 ) ) );
      S.setSpan( new ForegroundColorSpan(col), a, S.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
      S.append('\n'); a = S.length();
      S.append( App.gets( R.string.s_planstartdate, dateStrByYearday(start,true) ) );
      S.setSpan( new ForegroundColorSpan(col), a, S.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
      S.append('\n'); a = S.length();
      int n = numdays();
      // Integer percentage: 73 of 365 days gives 7300/365 = 20; numdays is at least 1.
      S.append( App.gets( R.string.s_planprogress, ""+days_done, ""+n, ""+(days_done*100/n) ) );
      S.setSpan( new ForegroundColorSpan(col), a, S.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );

      if( days_done == numdays() )
      {
        S.append('\n'); a = S.length();
        S.append( App.gets( R.string.s_plandone ) );
        S.setSpan( new ForegroundColorSpan(Colors.calcColorOnBg( 0xFF205020, false )), a, S.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
      }
      else
      {
        int f = calcslowfast();
        if( f==0 )
        {
          S.append('\n'); a = S.length();
          S.append( App.gets( R.string.s_plannr ) );
          S.setSpan( new ForegroundColorSpan(Colors.calcColorOnBg( 0xFF802030, false )), a, S.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        }
        else if( f < 0 )
        {
          S.append('\n'); a = S.length();
          S.append( App.gets( R.string.s_planslow, Utils.makeNiceDaysCount( -f ) ) );
          S.setSpan( new ForegroundColorSpan(Colors.calcColorOnBg( 0xFF802030, false )), a, S.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        }
        else if( f > 1 )
        {
          // An offset of exactly 1 adds no line. Once reading has begun, one day is taken off the
          // shown lead; with nothing read yet, the not-yet text shows the full f.
          int F = f;
          if( days_done != 0 ) F--;
          S.append('\n'); a = S.length();
          S.append( App.gets( days_done==0 ? R.string.s_plannotyet : R.string.s_planfast, Utils.makeNiceDaysCount( F ) ) );
          S.setSpan( new ForegroundColorSpan(Colors.calcColorOnBg( 0xFF205020, false )), a, S.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        }
      }
      // Starts at b, after the name line, so only the name keeps full size.
      S.setSpan( new RelativeSizeSpan(0.8f), b, S.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
      return S;
    }
  }
//________________________________________________________________ Plan -

  public static int getDefTr()
  {
    // Falls back to the first visible translation when the stored one does not decode or is
    // hidden.
    int tr = Bible.decode(App.settings.brtr);
    if( tr<0 || !App.isVisibleTr(tr) ) tr = App.visibleTr( 0 );
    return tr;
  }

  /**
   * Walks chapters of translation 0's 66 books, keeping accVs as the verse count of the open day;
   * each chapter either joins that day or opens the next one, whichever leaves the total closer to
   * 84.
   */
  private YearSchedule buildOrigTable() throws Utils.LoadFailException
  {
    YearSchedule sch = new YearSchedule();

    Bible bibleOrig = App.bible(0);
    int schi = 0;
    for( int bi=0,accVs=0; bi<66; bi++ )
    {
      BibleBook B = bibleOrig.getBook(bi);
      for( int cc=0; cc<B.numchaps; cc++ )
      {
        // Chapter index 118 of book id 19 is split over two days of its own, with ranges 1–88 and
        // 88–176.
        if( B.id==19/*Ps*/ && cc==118 )
        {
          // handle ps119 specially...
          sch.addRange( ++schi, new vrange( Utils.encodeVersp(19,119, 1), Utils.encodeVersp(19,119,88) ) );
          sch.addRange( ++schi, new vrange( Utils.encodeVersp(19,119,88), Utils.encodeVersp(19,119,176) ) );
          // Skips past the second half and resets accVs, so the next chapter goes into an empty
          // slot and starts a new day.
          schi++;
          accVs = 0;
          continue;
        }
        int nv = B.getChapNumVerses( bibleOrig, cc );
        // Example: accVs 80 and a 26-verse chapter give pre=4, post=22, so the chapter opens a new
        // day; with accVs 56 and 24 verses, pre=28 beats neither post=4, so it joins.
        int pre = Math.abs( accVs - 84 );
        accVs += nv;
        int post = Math.abs( accVs - 84 );
        // Chapter index 9 of book id 3 and chapter index 0 of book id 39 always start a new day,
        // whatever the counts.
        if( (B.id==3/*Lev*/&&cc==9) || (B.id==39/*Mal*/&&cc==0) || pre < post )
        {
          // new schedule entry after schi
          sch.addRange( ++schi, new vrange( Utils.encodeVersp(B.id,(cc+1), 1), Utils.encodeVersp(B.id, (cc+1), nv) ) );
          accVs = nv;
        }
        else
        {
          // add all verses to last schedule entry
          sch.addRange( schi, new vrange( Utils.encodeVersp(B.id,(cc+1), 1), Utils.encodeVersp(B.id, (cc+1), nv) ) );
        }
      }
    }
    return sch;
  }

  /**
   * Reads exactly 365 entries from R.raw.chrono, one verse-link string per day, so every slot gets
   * a list, possibly empty.
   */
  private YearSchedule buildChronoTable()
  {
    YearSchedule sch = new YearSchedule();

    Utils.Reader D = new Utils.Reader( R.raw.chrono );
    for( int i=0; i<365; i++ )
    {
      String tokens = D.readString8( null );
      ArrayList<vrange> a = new ArrayList<>();
      TextBuilder.parseVerseLinks( tokens, 0, a );
      sch.setLinks( i, a );
    }
    return sch;
  }

  /**
   * Returns the cached schedule for type or builds and caches it; any failure, including a type
   * outside 0..1, returns null and caches nothing, so the next call tries again.
   */
  private YearSchedule buildTable( int type )
  {
    try
    {
      if( tables[type] != null ) return tables[type];

      if( SCH_ORIG == type ) tables[type] = buildOrigTable();
      else
      if( SCH_CHRONO== type ) tables[type] = buildChronoTable();
      return tables[type];
    }
    catch( Exception e )
    {
    }
    return null;
  }

  /**
   * Consumes the dialog state: start is today shifted by dayshift; only planname is reset here,
   * while addPlan resets dayshift and plantype.
   */
  public final void createPlan()
  {
    Plan P = new Plan();
    P.name = planname;
    P.schedule = buildTable( plantype );
    P.type = plantype;

    P.start = curDateShift( dayshift );
    // A plan started in the past counts those days as read: dayshift -3 gives days_done 3, so
    // curReadDate is today and calcslowfast is 0.
    P.days_done = (dayshift < 0) ? -dayshift : 0;

    planname = "";
    plans.add( P );
    saveplans();
  }

  /**
   * Drops the plan's widget binding before removing it, so the widget does not point at a missing
   * id.
   */
  public final void remove( Plan P )
  {
    unbind( P.id );
    plans.remove( P );
    saveplans();
  }

  public final int findIndex( int id )
  {
    for( int i=0; i<plans.size(); i++ ) { if( plans.get(i).id == id ) return i; }
    return -1;
  }

  public final int size()
  {
    return plans.size();
  }

  public final Plan get( int i )
  {
    return plans.get(i);
  }

  /**
   * Smallest positive id not in use: with ids 1, 2 and 4 it returns 3.
   */
  public int findFreeId()
  {
    int id = 1;
    while( isIdPresent( id ) ) id++;
    return id;
  }

  private boolean isIdPresent( int id )
  {
    for( Plan P : plans )
    {
      if( P.id==id ) return true;
    }
    return false;
  }

  /**
   * Any parse error ends loading quietly: plans read before the failing entry stay, and the id
   * fix-up below is skipped.
   */
  private void loadplans()
  {
    try
    {
      JSONArray a = new JSONArray( App.settings.readplans );
      for( int i=0; i<a.length(); i++ )
      {
        plans.add( new Plan( a.getJSONObject(i) ) );
      }
      for( Plan P : plans )
      {
        // Entries saved without an id prefix arrive with id 0 and get a free id only after every
        // plan is in the list.
        if( P.id==0 ) P.id = findFreeId();
      }
    }
    catch( Exception e )
    {

    }
  }

  /**
   * Rewrites readplans from the current list; settings are saved even if building the array
   * failed.
   */
  public final void saveplans()
  {
    try
    {
      JSONArray a = new JSONArray();
      for( Plan P : plans )
      {
        a.put(P.save());
      }
      App.settings.readplans = a.toString();
    }
    catch( Exception e )
    {

    }
    // Runs outside the try, so an unchanged readplans string is still written out.
    App.saveSettings();
  }

  public static int curDateShift( int shift )
  {
    return dateShift( Calendar.getInstance(), shift );
  }

  /**
   * Adds shift days to cal's date and packs it. Example: day 1 with shift -3 gives -2, so the year
   * drops and 365 is added, giving 363, stored zero-based as 362; only one year boundary is
   * handled.
   */
  private static int dateShift( Calendar cal, int shift )
  {
    int yy = cal.get(Calendar.YEAR);
    int yd = cal.get(Calendar.DAY_OF_YEAR) + shift;
    GregorianCalendar cal_31 = new GregorianCalendar(yy,Calendar.DECEMBER,31);
    int y31 = cal_31.get(Calendar.DAY_OF_YEAR);
    if     ( yd > y31 ) { yd-=y31; yy++; }
    else if( yd < 1   ) { yy--; cal_31 = new GregorianCalendar(yy,Calendar.DECEMBER,31); yd += cal_31.get(Calendar.DAY_OF_YEAR); }
    yd--;
    return yd | (yy<<16);
  }

  public static String dateShiftStr( int shift )
  {
    int pair = curDateShift( shift );

    String[] months = App.ctx().getResources().getStringArray( R.array.months );
    GregorianCalendar cal = new GregorianCalendar();
    cal.set( Calendar.YEAR, pair>>16 );
    cal.set( Calendar.DAY_OF_YEAR, 1+ (pair&0xFFFF) );
    return   cal.get( Calendar.DAY_OF_MONTH )
            +" "+months[ cal.get( Calendar.MONTH ) ]
            ;
  }

  /**
   * Formats a packed date as day and month name, with the packed year added when withYear is set.
   */
  private static String dateStrByYearday( int pair, boolean withYear )
  {
    String[] months = App.ctx().getResources().getStringArray( R.array.months );
    GregorianCalendar cal = new GregorianCalendar();
    cal.set( Calendar.YEAR, pair>>16 );
    cal.set( Calendar.DAY_OF_YEAR, 1+ (pair&0xFFFF) );
    StringBuilder B = new StringBuilder();
    B  .append( cal.get( Calendar.DAY_OF_MONTH ) )
       .append( ' ' )
       .append( months[ cal.get( Calendar.MONTH ) ] )
       ;
    if( withYear ) B.append(' ').append(pair>>16);
    return B.toString();
  }

  static public String curDate()
  {
    String[] months = App.ctx().getResources().getStringArray( R.array.months );
    Calendar cal = Calendar.getInstance();
    return   cal.get( Calendar.DAY_OF_MONTH )
            +" "+months[ cal.get( Calendar.MONTH ) ]
            ;
  }

  /**
   * Draws the submenu icon by spanning a one-character text with a VectorSpan; clearing the
   * transformation keeps a Button's text transformation from replacing the spanned text.
   */
  public static void makemenuanchor( TextView tv )
  {
    VectorSpan vs = new VectorSpan( V.submenu, Colors.makeTextColor( Colors.c_mode_bg ), Utils.DpToPix(24) );
    SpannableString S = new SpannableString("1");
    S.setSpan( vs, 0, S.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
    tv.setText( S );
    tv.setTransformationMethod( null );
  }

  //________________________________________________________________ ui
  interface PlanSelectHandler
  {
    public void onClick( int index, Plan S );
  }

  interface PlanMenuHandler
  {
    public void onClick( View v, Plan S );
  }

  public final void add( LinearLayout lla, SpannableStringBuilder ssb, PlanSelectHandler onClick, PlanMenuHandler onMenu, Plan P )
  {
    add( lla, ssb, lla.getChildCount(), onClick, onMenu, P );
  }

  /**
   * Each row takes two child slots in lla, the row at index and a 1 dp separator at index+1, which
   * fillList relies on.
   */
  public final void add( LinearLayout lla, SpannableStringBuilder ssb, int index, PlanSelectHandler onClick, PlanMenuHandler onMenu, Plan P )
  {
    LinearLayout ll = new LinearLayout( lla.getContext() );
    ll.setOrientation( LinearLayout.HORIZONTAL );
    lla.addView( ll, index, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) );
    Utils.setClickableBackground( ll );
    // The position is looked up at click time, so it follows later changes to plans; a null P
    // gives -1.
    ll.setOnClickListener( v -> onClick.onClick(plans.indexOf(P),P) );
    ll.setWeightSum( 1f );
    ll.setGravity( Gravity.CENTER_VERTICAL );

    TextView tv = new TextView( lla.getContext() );
    tv.setPadding( Utils.const_dp2pix10, Utils.const_dp2pix10, Utils.const_dp2pix10, Utils.const_dp2pix10 );
    tv.setText( ssb );
    tv.setGravity( Gravity.CENTER_VERTICAL );
    tv.setMinHeight( Utils.const_dp2pix56 );
    ll.addView( tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f) );

    // The menu anchor is added only when there is both a plan and a menu handler.
    if( P != null && onMenu != null )
    {
      TextView tvMenu = new TextView( lla.getContext() );
      tvMenu.setGravity( Gravity.CENTER );
      ll.addView( tvMenu, new LinearLayout.LayoutParams(Utils.const_dp2pix20*2,Utils.const_dp2pix20*2) );
      makemenuanchor( tvMenu );
      tvMenu.setOnClickListener( v -> onMenu.onClick(tvMenu,P) );
    }

    View sepV = new View( lla.getContext() );
    Utils.setBg( sepV, new ColorDrawable( Colors.lerpColor(Colors.c_mode_bg,Colors.makeTextColor(Colors.c_mode_bg),0.30f) ) );
    lla.addView( sepV, index+1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.DpToPix(1)) );
  }

  /**
   * A negative index appends after the current children; each plan advances index by 2 because add
   * inserts a row and a separator.
   */
  public final void fillList( LinearLayout lla, PlanSelectHandler onClick, PlanMenuHandler onMenu, int index )
  {
    if( index<0 ) index = lla.getChildCount();
    for( Plan S : plans )
    {
      add( lla, S.listItemDesc(), index, onClick, onMenu, S );
      index += 2;
    }
  }

  /**
   * Shows the type title with a smaller, indented green description; an unknown plantype leaves
   * the text unchanged.
   */
  private void updatePlanType( TextView tv )
  {
    int s=0, d=0;
    if( plantype==SCH_ORIG  ) { s=R.string.s_plan0; d=R.string.s_plan0desc; }
    if( plantype==SCH_CHRONO) { s=R.string.s_plan1; d=R.string.s_plan1desc; }
    if( s != 0 )
    {
      SpannableStringBuilder S = new SpannableStringBuilder( App.gets(s) );
      S.append("\n");
      int a = S.length();
      S.append( App.gets(d) );
      S.setSpan( new ForegroundColorSpan(0xFF306020), a, S.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
      S.setSpan( new RelativeSizeSpan(0.7f), a, S.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
      S.setSpan( new LeadingMarginSpan.Standard(Utils.const_dp2pix10,Utils.const_dp2pix10), a, S.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
      tv.setText(S);
    }
  }

  /**
   * Start text depends on dayshift: today, days back, tomorrow, or days forward with the resulting
   * date.
   */
  private void updateStartInfo( TextView tv )
  {
    if( dayshift==0 ) tv.setText( App.gets(R.string.s_starttoday, curDate()) );
    else
    if( dayshift<0 ) tv.setText( App.gets(R.string.s_startback, Utils.makeNiceDaysCount(-dayshift)) );
    else
    if( dayshift==1 ) tv.setText( App.gets(R.string.s_startfwd1) );
    else
    if( dayshift >1 ) tv.setText( App.gets(R.string.s_startfwd, Utils.makeNiceDaysCount(dayshift), PlansCore.dateShiftStr(this.dayshift) ) );
  }

  private void showPlanTypeMenu( TextView tv, View anchor, View warn )
  {
    PopupMenu menu = new PopupMenu( tv.getContext(), anchor );
    // Both items share id 0, so the listener finds the choice by identity in this array and uses
    // its position as plantype.
    final MenuItem[] types = {
      menu.getMenu().add(0,0,0, App.gets(R.string.s_plan0)),
      menu.getMenu().add(0,0,0, App.gets(R.string.s_plan1)),
    };
    types[0].setChecked( this.plantype == SCH_ORIG );
    types[1].setChecked( SCH_CHRONO== this.plantype );
    // Makes group 0 single-choice, so only the current type shows a check.
    menu.getMenu().setGroupCheckable(0, true, true);
    menu.setOnMenuItemClickListener(item ->
    {
      for( int i=0; i<types.length; i++ )
      if( types[i] == item )
      {
        plantype = i;
        updatePlanType( tv );
        // The warning view is shown only for the chronological type.
        warn.setVisibility( plantype==SCH_CHRONO ? View.VISIBLE : View.GONE );
        break;
      }
      return true;
    });
    menu.show();
  }


  /**
   * Opens the new-plan dialog with dayshift 0 and the first type; planname carries over from an
   * earlier dialog that was not confirmed.
   */
  public final void addPlan( Activity ctx, Runnable onFinish )
  {
    dayshift = 0;
    plantype = SCH_ORIG;

    PopupBuilder builder = PopupBuilder.dayonly( ctx );
    View cusView = ctx.getLayoutInflater().inflate( R.layout.newreadplan, null, false );
    builder.setView( cusView );

    EditText et = cusView.findViewById(R.id.name);
    if( !this.planname.isEmpty() ) et.setText( this.planname );
    I.onChange( et, a -> this.planname = a );

    TextView tv = cusView.findViewById(R.id.startinfo);
    updateStartInfo( tv );

    ScaleButton bt = cusView.findViewById(R.id.back);
    bt.setImage( V.expandleft, 0xFF16B7D0 );
    ScaleButton.setAction( bt, () -> {
      dayshift--;
      // Going back is capped at 364 days; going forward has no cap here.
      if( dayshift < -364 ) dayshift = -364;
      updateStartInfo( tv );
    },true);

    ScaleButton bt2 = cusView.findViewById(R.id.fwd);
    bt2.setImage( V.expandrite, 0xFF16B7D0 );
    ScaleButton.setAction( bt2, () -> {
      dayshift++;
      updateStartInfo( tv );
    },true );

    View warn = cusView.findViewById(R.id.warn);

    TextView tvType = cusView.findViewById(R.id.plantype);
    updatePlanType( tvType );

    Button b = cusView.findViewById(R.id.plantypesel);

    b.setOnClickListener( v -> showPlanTypeMenu( tvType, b, warn ) );

    cusView.findViewById(R.id.plantypebg).setOnClickListener( v -> showPlanTypeMenu( tvType, b, warn ) );
    makemenuanchor( b );
    builder.customTitle( App.gets( R.string.s_newreadplan ), 18 );
    // Only the positive button creates the plan and then runs onFinish.
    builder.setPositiveButton( R.string.s_popup_create, (dia,sel) -> {
      createPlan();
      onFinish.run();
    });
    builder.summon();
  }

//____________________________________________________ some stuff for a widget +
  //
  //  We want to bind imagined widget to one of predefined plans;
  //  For a specific widget we may want just to show a message:
  //  "select plan" ... and we may want just to show the plan!
  //

  private static ArrayList<Integer>  loadbindarray()
  {
    ArrayList<Integer> a = new ArrayList<>();
    // wpbinds holds widget id, plan id pairs as a flat comma list; a non-numeric token throws.
    StringTokenizer tkns = new StringTokenizer(App.settings.wpbinds,",");
    while( tkns.hasMoreTokens() ) a.add(Integer.parseInt(tkns.nextToken()));
    // An odd count cannot be split into pairs, so every binding is dropped.
    if( (a.size() & 1) != 0 ) a.clear();
    return a;
  }

  private static void  savebindarray( ArrayList<Integer> a )
  {
    StringBuilder B = new StringBuilder();
    for( int s : a )
    {
      B.append(s).append(',');
    }
    // Removes the trailing comma; an empty list stores an empty string.
    if(B.length()>0) B.setLength(B.length()-1);
    App.settings.wpbinds = B.toString();
    App.saveSettings();
  }

  static void unbind( int planId )
  {
    boolean haschanges = false;
    ArrayList<Integer> a = loadbindarray();
    // Stops at the first pair for planId, removing both of its entries at index i since the list
    // shifts left.
    for( int i=0; i<a.size(); i+=2 )
    if( a.get(i+1) == planId )
    {
      a.remove(i);
      a.remove(i);
      haschanges = true;
      break;
    }
    if( haschanges ) savebindarray( a );
  }

  static void bind( int appWidgetId, int planId )
  {
    boolean haschanges = false;
    ArrayList<Integer> a = loadbindarray();
    for( int i=0; i<a.size(); i+=2 )
    {
      if( a.get(i) == appWidgetId )
      {
        // Rebinding a widget to its current plan writes nothing.
        if( a.get(i+1) == planId ) return;
        a.set( i+1, planId );
        haschanges = true;
        break;
      }
    }

    // An unknown widget gets a new pair appended.
    if( !haschanges )
    {
      a.add(appWidgetId);
      a.add(planId);
    }
    savebindarray( a );
    App.saveSettingsNow();
  }

  /**
   * Moves every widget bound to oldId over to newId; the list is written back even if nothing
   * matched.
   */
  private void replaceId( int oldId, int newId )
  {
    ArrayList<Integer> a = loadbindarray();
    for( int i=0; i<a.size(); i+=2 )
    {
      if( a.get(i+1) == oldId )
      {
        a.set( i+1, newId );
      }
    }
    savebindarray( a );
  }

  final Plan findBind( int appWidgetId )
  {
    // With one plan, every widget shows it, whatever is bound.
    if( plans.size()==1 ) return plans.get(0);
    ArrayList<Integer> a = loadbindarray();
    for( int i=0; i<a.size(); i+=2 )
    {
      if( a.get(i) == appWidgetId )
      {
        for( Plan P : plans )
        {
          if( P.id == a.get( i+1 ) ) return P;
        }
        // A binding to a plan that no longer exists is removed, and null is returned.
        unbind( a.get( i+1 ) );
        break;
      }
    }
    return null;
  }

  /**
   * Picks the text for a widget: the only plan if there is one, otherwise the bound plan,
   * otherwise the s_plannsel string.
   */
  public static CharSequence getWidgetText( int appWidgetId )
  {
    PlansCore C = PlansCore.instance();
    if( C.size()==1 ) return C.get(0).textForWidget();
    ArrayList<Integer> a = loadbindarray();
    // Counts pairs checked up to and including a widget match.
    int boundedcount = 0;
    int boundid = 0;
    for( int i=0; i<a.size(); i+=2 )
    {
      boundedcount++;
      if( a.get(i) == appWidgetId )
      {
        int id = a.get( i+1 );
        boundid = id;
        for( Plan P : C.plans )
        {
          if( P.id == id ) return P.textForWidget();
        }
        break;
      }
    }
    if( boundedcount == 1 )
    {
      for( Plan P : C.plans )
      {
        if( P.id == boundid ) return P.textForWidget();
      }
    }
    return new SpannableString( App.gets(R.string.s_plannsel) );
  }

}
