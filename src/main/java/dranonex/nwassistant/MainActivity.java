/*
 * Hosts the app's single screen: one "mode" fragment at a time in R.id.frame, a left navigation
 * drawer and an optional right drawer, all driven by Bundle entry points. Each entry point names
 * its mode with a "mode" string, and navto maps it by reflection to the class
 * "dranonex.nwassistant.Mode" plus that string. That instance is reused when it exists, or created
 * with the bundle as its arguments. Incoming intents, saved state, drawer clicks and Back all end
 * in navto, and each move can push onto App.retstack and App.history. The activity also imports
 * settings files and fonts from picked or shared content.
 */
package dranonex.nwassistant;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EdgeEffect;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import dranonex.nwassistant.ctls.APanel;
import dranonex.nwassistant.drawables.VectorDrawable;
import dranonex.nwassistant.popups.AlertBase;
import dranonex.nwassistant.popups.Bookmarks;
import dranonex.nwassistant.popups.PopupBuilder;
import dranonex.nwassistant.widget.Widget;

/**
 * Each constructed activity publishes itself in the static inst, so the static helpers (navto,
 * storeReturnPoint, toolbarHeight, modeFontSize) act on the most recent instance and do nothing
 * while it is null.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Compared in onActivityResult against the request code masked to its low 16 bits, so a match
     * holds even when upper bits of the code are set.
     */
    public static final int RESULT_CODE_IMPORT_CFG = 0x2c;
    public static final int RESULT_CODE_IMPORT_FONT = 0x2d;

    /**
     * Contract for every mode; navtoint casts the current Nav to Fragment, so implementations must
     * also be Fragments for the replace transaction to work.
     */
    public interface Nav {

        /**
         * Each value is the class-name suffix after "Mode": navtoint loads
         * "dranonex.nwassistant.Mode" + value, so "Zam" resolves to ModeZam and "Insight" to
         * ModeInsight.
         */
        String M_START = "Start"
                , M_BIBLE_SEARCH = "BibleSearch"
                , M_BIBLE_READ = "BibleRead"
                , M_BIBLE = "Bible"
                , M_DV = "DailyVerse"
                , M_ZAMETKI = "Zam"
                , M_SONGS = "Songs"
                , M_PP = "Insight"
                , M_RS = "Reasoning"
                , M_SETTINGS = "Settings"
                , M_ADDITION = "Addition"
                ;

        /**
         * Read through modeFontSize, which falls back to 16 when no mode is current.
         */
        int fontSize();

        /**
         * Called up to twice per Back press: first with true before the return stack is tried,
         * then with false only when the stack is empty; returning true consumes the press.
         */
        boolean onBackPressed(boolean ifAPanelClosed);

        /**
         * The returned bundle is stored under "rp" in saved state, pushed onto App.retstack and
         * passed through reinitUI, then fed back to navto later, so it needs a "mode" string to
         * reopen this mode.
         */
        Bundle getReturnPoint();

        /**
         * Invoked right after the fragment replace is committed, before brightness, right-menu
         * lock and history are updated.
         */
        void selected();

        /**
         * A null result makes storeHistoryPointInt record nothing for this mode.
         */
        default App.HistoryItem getHistoryItem() {
            return null;
        }

        /**
         * Called with null from updateRiteMenu only to ask whether the right drawer should be
         * usable, and with the nav_view_rite view from doBeforeOpen to fill it.
         */
        default boolean setupRightMenu(LinearLayout linearLayout) {
            if (this instanceof ModeBase)
                return ((ModeBase) this).setupRightMenuBase(linearLayout);
            else
                return false;
        }

        default boolean handleMenu(MenuItem item) {
            if (this instanceof ModeBase)
                return ((ModeBase) this).handleMenuBase(item);
            else
                return false;
        }

        /**
         * Returning true lets navtoint keep the current fragment and only record a history point,
         * without reflection or a fragment swap.
         */
        default boolean handleEntryPoint(@NonNull Bundle entry) {
            return false;
        }

        default void updateMenu(Menu menu) {
        }

        default void refresh() {
        }
    }

    /**
     * Current mode; null until the first navto and briefly during navtoint, so callers check it
     * before use.
     */
    Nav m = null;

    public static MainActivity inst;

    /**
     * Held weakly, so once the runnable is collected the handler lapses and onBackPressed falls
     * through to its other steps.
     */
    public WeakReference<Runnable> backHandler;

    /**
     * Mode static state is reset before this instance becomes inst, so a recreated activity does
     * not reuse modes left from an earlier one.
     */
    public MainActivity() {
        super();
        ModeBase.reset();
        inst = this;
    }

    public DrawerLayout drawer;

    public AlertBase alertBase;

    /**
     * While non-null, Back only hides this panel.
     */
    public APanel activepanel;

    NavigationView navigationView;

    /**
     * Menu item id of the active entry; icon colouring compares each item id with it to pick the
     * active colour.
     */
    static int navm_current = -1;

    /**
     * Chooses the active or inactive colour for the night or day palette, creates a VectorDrawable
     * from the glyph bytes when the item has no icon, and otherwise only recolours an existing
     * VectorDrawable; other icon types stay untouched.
     */
    static void icon(MenuItem menuItem, byte[] ttf, boolean act) {
        int cres, cn;

        if (App.settings.nightmode) {
            cres = 0xFFA0A0FF;
            cn = 0xFFA0A0A0;
        } else {
            cres = 0xFF6060F0;
            cn = 0xFF606060;
        }

        Drawable drt = menuItem.getIcon();

        if (drt == null) {
            menuItem.setIcon(new VectorDrawable(ttf, act ? cres : cn));
        } else {
            if (drt instanceof VectorDrawable) {
                VectorDrawable vdr = (VectorDrawable) drt;
                vdr.setColor(act ? cres : cn);
                vdr.invalidateSelf();
            }
        }
    }

    /**
     * res and ttf are parallel: ttf[i] is the glyph for item res[i], so ttf needs at least
     * res.length entries.
     */
    final void incons(final Menu m, int[] res, byte[]... ttf) {

        final int cmi = navm_current;

        for (int i = 0; i < res.length; i++) {
            int ri = res[i];
            icon(m.findItem(ri), ttf[i], (cmi == ri));
        }
    }

    /**
     * Builds the drawer toggle even when toolbar is null; each call registers another listener on
     * the drawer.
     */
    public void applytoolbar(Toolbar toolbar) {
        if (toolbar != null) {
            toolbar.setContentInsetStartWithNavigation(0);
            setSupportActionBar(toolbar);
        }

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.s_menu_open,
                R.string.s_menu_close) {

            // Makes the keyboard hide at most once per opening; set back to true when the drawer
            // settles open or closed.
            boolean keyboardNeedsHide = true;
            // True only while both drawers are fully closed, so doBeforeOpen runs once at the
            // start of each opening gesture and is re-armed in onDrawerClosed.
            boolean before_open = true;

            // Refreshes both drawers' content just before they become visible: the right menu from
            // the current mode, translation entries, icon colours and the publication entry's
            // visibility.
            void doBeforeOpen() {
                if (m != null)
                    m.setupRightMenu(drawer.findViewById(R.id.nav_view_rite));

                if (keyboardNeedsHide) {
                    App.hideKeyboard();
                    keyboardNeedsHide = false;
                }

                App.findOtherTranslations();

                Menu menu = navigationView.getMenu();

                // In expanded mode the single Bible item is hidden and one item per shown
                // translation is added to group menu_bibs; removing the group first stops repeated
                // openings from adding duplicates.
                if (App.settings.bexpand) {
                    menu.findItem(R.id.nav_bible).setVisible(false);
                    menu.removeGroup(R.id.menu_bibs);


                    // Stays -1 when no Bible mode exists, so no translation item is drawn as
                    // active.
                    int cidx = -1;

                    if (ModeBible.instance() != null) {
                        cidx = ModeBible.instance().getCurrentTr();
                    }

                    final int cmi = navm_current;

                    int order = 0;
                    for (App.BibleOption bioi : App.bio)
                        if (bioi.show) {
                            // Items get id 0 and an order counting only shown translations, e.g.
                            // the third shown gets order 2; onNavigationItemSelected turns that
                            // order back into a translation through App.visibleTr.
                            MenuItem mi = menu.add(R.id.menu_bibs, 0,
                                    order++, App.trname(bioi.bible.trn));

                            icon(mi, V.lmbible, (cmi == R.id.nav_bible && cidx == bioi.bible.trn));
                        }

                    menu.setGroupVisible(R.id.menu_bibs, true);
                } else {
                    MenuItem mi = menu.findItem(R.id.nav_bible);
                    mi.setVisible(true);
                    icon(mi, V.lmbible, (navm_current == R.id.nav_bible));
                    menu.removeGroup(R.id.menu_bibs);
                }

                // Twelve ids and twelve glyphs in matching positions; both publication items share
                // V.lmpub.
                incons(menu,
                        new int[]{
                                R.id.nav_dv,
                                R.id.nav_bible_search,
                                R.id.nav_bible_read,
                                R.id.nav_zametki,
                                R.id.nav_songs,
                                R.id.nav_addi_plans,
                                R.id.nav_addi_answers,
                                R.id.nav_addi_skills,
                                R.id.nav_addi_themes,
                                R.id.nav_pubs_pp,
                                R.id.nav_pubs_rs,
                                R.id.nav_settings},
                        V.lmdv,
                        V.qs,
                        V.disciples,
                        V.qz,
                        V.lmsongs,
                        V.lmplans,
                        V.lmanswers,
                        V.lmskills,
                        V.lmthemes,
                        V.lmpub,
                        V.lmpub,
                        V.lmsettings
                );

                // A negative isAvailable is treated as not yet checked, so a search runs first;
                // the item is then shown when hiding is off or isAvailable is positive.
                if (App.settings.hidenopub &&
                        ModeInsight.isAvailable < 0) {
                    App.findExternalPublications();
                }

                menu.findItem(R.id.nav_pubs_pp).setVisible(
                        !App.settings.hidenopub ||
                                ModeInsight.isAvailable > 0);
            }

            // Remembers the RecyclerView that already has the scroll listener, so repeated passes
            // don't attach it again.
            private View lastRecyclerView;

            // Walks the view tree: TextViews without an id (negative id) get a light blue text
            // colour, other leaf views except ViewStubs get a grey background, and ViewGroups are
            // only descended into. On API 23 and later the first RecyclerView found gets a scroll
            // listener that reruns the pass in night mode, so children that appear during
            // scrolling are coloured too.
            private void applyThemeRecursive(View root) {
                if (root instanceof RecyclerView &&
                        lastRecyclerView != root) {
                    lastRecyclerView = root;

                    if (Build.VERSION.SDK_INT >= 23) {
                        ((RecyclerView) root).setOnScrollChangeListener
                                ((View.OnScrollChangeListener)
                                        (v, scX, scY, oscX, oscY) -> {

                                            if (App.settings.nightmode)
                                                applyThemeRecursive(navigationView);
                                        });
                    }
                }

                if (root instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) root;

                    int cc = vg.getChildCount();
                    for (int i = 0; i < cc; i++) {
                        applyThemeRecursive(vg.getChildAt(i));
                    }
                } else if (root instanceof TextView) {
                    if (((TextView) root).getId() < 0) {
                        ((TextView) root).setTextColor(0xFFAAAAFF);
                    }
                } else if (!(root instanceof ViewStub))
                    root.setBackgroundColor(0xFF888888);
            }

            /** Called when a drawer's position changes. */
            public void onDrawerSlide(View drawerView, float slideOffset) {

                // Sends event 1 once when the drawer starts to move from closed and event 2 when
                // it returns to offset 0; onotified keeps event 1 from repeating on every slide
                // step.
                super.onDrawerSlide(drawerView, slideOffset);

                if (slideOffset == 0) {
                    App.evthub.evt(2);
                    onotified = false;
                } else if (slideOffset > 0) {
                    if (!onotified) {
                        App.evthub.evt(1);
                    }
                    onotified = true;
                }
            }

            boolean onotified = false;

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {

                // The night colours are applied each time the drawer settles open.
                if(App.settings.nightmode)
                    applyThemeRecursive(navigationView);

                super.onDrawerOpened(drawerView);
                keyboardNeedsHide = true;
            }

            /** Called when a drawer's motion state changes. The new state will be one of STATE_IDLE, STATE_DRAGGING or STATE_SETTLING. */
            public void onDrawerStateChanged(int newState) {
                // Dragging or settling that starts with both drawers closed triggers the menu
                // rebuild, so content is ready before any of it is shown.
                if(newState == DrawerLayout.STATE_DRAGGING
                    || newState == DrawerLayout.STATE_SETTLING) {
                    if(before_open
                        && !drawer.isDrawerOpen(Gravity.RIGHT)
                        && !drawer.isDrawerOpen(Gravity.LEFT))
                    {
                        doBeforeOpen();
                        before_open = false;
                    }
                }
            }

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                // Re-arms the keyboard hide, the pre-open rebuild and the open event for the next
                // opening.
                super.onDrawerClosed(view);
                keyboardNeedsHide = true;
                before_open = true;
                onotified = false;
            }
        };

        drawer.addDrawerListener(toggle);
        // Aligns the toggle's indicator with the drawer's present state.
        toggle.syncState();
    }

    public void updateKeepOnScreen() {
        if (App.settings.keepon)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        processIntent(intent, null);
    }

    /**
     * Reads one-shot extras, removes them and clears the activity intent so they are not replayed.
     * Precedence from low to high: "rp", then "dv", then "br", then a newly installed ".insight"
     * publication, then a newly installed translation, which navigates and returns at once.
     * ACTION_SEND treats the stream as a font and opens settings on success. Any exception while
     * reading is swallowed and the fallback navigation still runs.
     */
    private void processIntent(Intent intent, Bundle saved) {
        boolean navToDv = false;
        int navToBible = 0;
        String installed_tr = null;
        String installed_pp = null;
        Bundle intentep = null;
        try {
            String action = intent.getAction();

            if (Intent.ACTION_SEND.equals(action)) {
                Uri f = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                intent.removeExtra(Intent.EXTRA_STREAM);
                intent.setAction(null);
                setIntent(null);
                if (tryImportFont(f))
                    intentep = ModeSettings.buildEntryPoint();
            } else {
                navToDv = intent.getBooleanExtra("dv", false);
                navToBible = intent.getIntExtra("br", 0);
                installed_tr = intent.getStringExtra("onnewtr");
                installed_pp = intent.getStringExtra("onnewpub");
                intentep = intent.getBundleExtra("rp");
                intent.putExtra("rp", (Bundle) null);
                intent.removeExtra("dv");
                intent.removeExtra("br");
                intent.removeExtra("onnewtr");
                intent.removeExtra("onnewpub");
                setIntent(null);
            }
        } catch (Exception ignore) {

        }
        // A plan reading target: the part passed on is one more than PlansCore's index for that
        // value.
        if(navToBible != 0) {
            int brpart = PlansCore.instance().findIndex(navToBible);
            intentep = ModeBibleRead.buildEntryPoint(navToBible, brpart + 1);
        } else if(navToDv) {
            intentep = ModeDailyVerse.buildEntryPoint(true);
        }

        if (installed_pp != null) {
            if (installed_pp.endsWith(".insight")) {
                App.findExternalPublications();
                intentep = ModeInsight.buildEntryPoint();
            }
        }

        if (installed_tr != null)
        {
            // Cuts the translation list back to its first three entries and clears the last-check
            // time, so findOtherTranslations rescans installed packages; App.bibles must hold at
            // least three entries for the copy. Indices from 3 up are then matched against the new
            // package; with no match trep stays null and navto opens the start mode.
            Bible[] rf = new Bible[3];
            System.arraycopy(App.bibles, 0, rf, 0, 3);
            App.bibles = rf;
            App.TR_COUNT = 3;
            App.lastcheckothertranslations = 0;
            App.findOtherTranslations();

            Bundle trep = null;

            for(int i = 3; i < App.TR_COUNT; ++i) {
                if(App.bible(i).packageName.equals(installed_tr)) {
                    trep = ModeBible.buildEntryPoint(i);
                    break;
                }
            }

            navto(trep);
            return;
        }

        // With no explicit target, a fresh start with no mode and no saved state opens the start
        // mode, and a recreation restores the saved return point.
        if (intentep != null) {
            navto(intentep);
        } else if(m == null && saved == null) {
            navto(null);
        } else if(saved != null){
            navto(saved.getBundle("rp"));
        }
    }

    /**
     * Restores the saved return point only when processIntent left no mode current.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(m==null)
            navto(savedInstanceState.getBundle("rp"));
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if(m != null)
            bundle.putBundle("rp", m.getReturnPoint());
        // Records that the right drawer was visible; onCreate sees this flag and closes the
        // drawers after a delay.
        if(drawer.isDrawerVisible(Gravity.RIGHT))
            bundle.putBoolean("rm", true);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Settings are loaded before any App.settings read below, including keep-on, night-mode
        // colours and brightness.
        App.loadSettings();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        updateKeepOnScreen();

        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Both colours resolve to the same value for either theme, e.g. night mode gives
        // 0xFFEEEEEE for enabled and pressed alike.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{android.R.attr.state_pressed}  // pressed
        };

        int[] colors = new int[]{
                App.settings.nightmode ? 0xFFEEEEEE : 0xFF304000,
                !App.settings.nightmode ? 0xFF304000 : 0xFFEEEEEE
        };

        ColorStateList csl = new ColorStateList(states, colors);
        navigationView.setItemTextColor(csl);

        // Left-to-right gradient whose last stop has alpha 0xF0, leaving the drawer's far edge
        // slightly translucent.
        GradientDrawable gdren = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            App.settings.nightmode ?
                new int[]{0xFF303030, 0xFF303030, 0xF0303030}
                :
                new int[]{0xFFEEEEEE, 0xFFEEEEEE, 0xF0EEEEEE});

        Utils.setBg(navigationView, gdren);

        processIntent(getIntent(), savedInstanceState);

        setBrightness(App.settings.brightness);

        if(savedInstanceState != null &&
                savedInstanceState.getBoolean("rm", false)) {
            CP.post(500L, () -> {
                drawer.closeDrawers();
            });
        }
    }

    /**
     * Default 100 ms delay; the runnable checks alertBase again because it may be cleared before
     * the delay ends.
     */
    public final void blurRefresh() {
        blurRefresh(100);
    }

    public final void blurRefresh(int delay) {
        if(alertBase != null) {
            CP.post(delay, ()-> {
                if(alertBase != null)
                    alertBase.refresh();
            });
        }
    }

    /**
     * Clears the handler only if it is still the given runnable, so a newer handler stays
     * registered.
     */
    public final void noMoreBackHandler(Runnable runnable) {
        if((backHandler != null ? backHandler.get() : null) == runnable)
            backHandler = null;
    }

    /**
     * Only one handler exists at a time; adding replaces any earlier one.
     */
    public final void addBackHandler(Runnable runnable) {
        backHandler = new WeakReference<>(runnable);
    }

    /**
     * Back is tried in order: a one-shot handler (cleared before it runs), the active panel, open
     * drawers, the mode with true, the return stack, the mode with false, and finally the default
     * behaviour.
     */
    @Override
    public void onBackPressed() {
        if(backHandler != null) {
            Runnable ra = backHandler.get();
            if(ra != null) {
                backHandler = null;
                ra.run();
                return;
            }
        }

        if(activepanel != null) {
            activepanel.hide(true);
            return;
        }

        if (drawer.isDrawerOpen(Gravity.LEFT)
            || drawer.isDrawerOpen(Gravity.RIGHT)) {
            drawer.closeDrawer(Gravity.LEFT);
            drawer.closeDrawer(Gravity.RIGHT);
        } else {
            App.highliteVerse = null;
            if(m != null && m.onBackPressed(true))
                return;
            // Pops the newest return point; storeReturnPointInt keeps at most three.
            if (App.retstack.size() > 0) {
                Bundle rp = App.retstack.get(App.retstack.size() - 1);
                App.retstack.remove(App.retstack.size() - 1);
                navto(rp);
                return;
            } else {
                if(m != null && m.onBackPressed(false))
                    return;
                super.onBackPressed();
            }
        }
    }

    /**
     * The mode adjusts the menu first; icons are created only when an item has none, so repeated
     * calls keep existing drawables.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (m != null)
            m.updateMenu(menu);

        MenuItem menuItem;

        menuItem = menu.findItem(R.id.menu_lightpanel);

        if(menuItem != null && menuItem.getIcon() == null)
            menuItem.setIcon(new VectorDrawable(V.lite, Colors.c_text_on_main));

        menuItem = menu.findItem(R.id.menu_bookmark);

        if(menuItem != null && menuItem.getIcon() == null)
            menuItem.setIcon(new VectorDrawable(V.qbm, Colors.c_text_on_main));


        if ((menuItem = menu.findItem(R.id.menu_history)) != null) {
            if (App.settings.nohist)
                menuItem.setVisible(false);
            if (!App.settings.nohist && menuItem.getIcon() == null)
                menuItem.setIcon(new VectorDrawable(V.history, Colors.c_text_on_main));
        }

        return true;
    }

    /**
     * Restarts the activity with no transition animation, passing the current return point as "rp"
     * so processIntent reopens the same place.
     */
    void reinitUI() {
        finish();
        overridePendingTransition(0, 0);
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), MainActivity.class);
        if (m != null)
            intent.putExtra("rp", m.getReturnPoint());
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {

        // While the right drawer is visible, options items are left unhandled.
        if (drawer.isDrawerVisible(Gravity.RIGHT))
            return false;

        if (menuItem.getItemId() == R.id.menu_bookmark) {
            new Bookmarks().exec();
            return true;
        }

        if (m != null && m.handleMenu(menuItem))
            return true;

        return super.onOptionsItemSelected(menuItem);
    }


    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        NavigationView navigationView = findViewById(R.id.nav_view);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }

    /**
     * Builds an entry point for the chosen item; for search, reading, daily verse, notes and
     * songs, choosing the active mode only closes the drawer. Ids matched by none of the branches
     * leave er null, which navto turns into the start mode.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Handle navigation view item clicks here.
        int id = menuItem.getItemId();

        Bundle er = null;

        // Translation items added in doBeforeOpen carry id 0 and group menu_bibs, and their order
        // indexes the shown translations.
        if (id == 0 && menuItem.getGroupId() == R.id.menu_bibs) {
            er = ModeBible.buildEntryPoint(App.visibleTr(menuItem.getOrder()));
        } else if (id == R.id.nav_bible) {
            er = ModeBible.buildEntryPoint();
        }

        if (id == R.id.nav_bible_search) {
            if (m instanceof ModeBibleSearch) {
                drawer.closeDrawer(GravityCompat.START);
                return true;
            }

            er = ModeBibleSearch.buildEntryPoint();
        }

        if (id == R.id.nav_bible_read) {
            if (m != null && m instanceof ModeBibleRead) {
                drawer.closeDrawer(GravityCompat.START);
                return true;
            }

            er = ModeBibleRead.buildEntryPoint();
        }

        if (id == R.id.nav_dv) {
            if (m != null && m instanceof ModeDailyVerse) {
                drawer.closeDrawer(GravityCompat.START);
                return true;
            }

            er = ModeDailyVerse.buildEntryPoint(true);
        }

        if (id == R.id.nav_zametki) {
            if (m != null && m instanceof ModeZam) {
                drawer.closeDrawer(GravityCompat.START);
                return true;
            }

            er = ModeZam.buildEntryPoint();
        } else if (id == R.id.nav_songs) {
            if (m != null && m instanceof ModeSongs) {
                drawer.closeDrawer(GravityCompat.START);
                return true;
            }

            er = ModeSongs.buildEntryPoint();
        } else if (id == R.id.nav_addi_plans) {
            er = ModeAddition.buildEntryPointPlans();
        } else if (id == R.id.nav_addi_skills) {
            er = ModeAddition.buildEntryPointSkills();
        } else if (id == R.id.nav_addi_themes) {
            er = ModeAddition.buildEntryPointThemes();
        } else if (id == R.id.nav_addi_answers) {
            er = ModeAddition.buildEntryPointAnswers();
        } else if (id == R.id.nav_pubs_pp) {
            er = ModeInsight.buildEntryPoint();
        } else if (id == R.id.nav_pubs_rs) {
            er = ModeReasoning.buildEntryPoint();
        } else if (id == R.id.nav_settings) {
            Bundle ep = null;
            if (m != null)
                ep = m.getReturnPoint();
            navto(ModeSettings.buildEntryPoint());
            ((ModeSettings) m).returnpoint = ep;
            drawer.closeDrawer(GravityCompat.START);
            return true;
        }

        // The current place is pushed before leaving it, so Back can return to it.
        storeReturnPoint();
        navto(er);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * True only when the package has a launch intent that resolves to at least one activity.
     */
    public boolean isInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        Intent appStartIntent = pm.getLaunchIntentForPackage(packageName);
        if (null != appStartIntent)
            return pm.queryIntentActivities(appStartIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
        return false;
    }

    @Override
    public void onPause() {
        // Settings are saved before the widget is refreshed.
        App.saveSettingsIfChanged(true);

        Widget.refresh();

        super.onPause();
    }

    /**
     * 0 means not yet resolved.
     */
    int cachedToolbarHeight = 0;

    /**
     * Reads actionBarSize from the theme once; if the theme yields 0, the 56 dp constant is
     * returned without caching, so later calls try again.
     */
    private int toolbarHeightInt() {
        if (cachedToolbarHeight == 0)
        {
            TypedArray styledAttributes = this.getTheme().obtainStyledAttributes(
                    new int[]{R.attr.actionBarSize});
            cachedToolbarHeight = (int) styledAttributes.getDimension(0, 0);
            if(cachedToolbarHeight == 0)
                return Utils.const_dp2pix56;
        }

        return cachedToolbarHeight;
    }

    public static int toolbarHeight() {
        if (inst != null)
            return inst.toolbarHeightInt();
        return Utils.const_dp2pix56;
    }

    public static int modeFontSize() {
        int r = 16;
        if (inst != null && inst.m != null)
            r = inst.m.fontSize();
        return r;
    }

    /**
     * When set, the next history recording is skipped once and the flag resets.
     */
    public boolean skipOneHistoryShot = false;

    /**
     * Bundle does not override equals, so this compares identity: two separately built bundles
     * with the same contents count as different.
     */
    static boolean notequals(Bundle b, Bundle r) {
        return !b.equals(r);
    }

    public static void storeReturnPoint() {
        if (inst != null)
            inst.storeReturnPointInt();
    }

    /**
     * Pushes the current return point unless it is the same bundle as the top, then caps the stack
     * at three by dropping the oldest, e.g. [A,B,C] plus D becomes [B,C,D].
     */
    private void storeReturnPointInt() {
        if (m != null) {
            Bundle rp = m.getReturnPoint();

            if (App.retstack.size() == 0
                    || notequals(App.retstack.get(App.retstack.size() - 1), rp))
                App.retstack.add(rp);

            if (App.retstack.size() > 3)
                App.retstack.remove(0);
        }
    }

    public static void storeHistoryPoint() {
        if (inst != null)
            inst.storeHistoryPointInt();
    }

    /**
     * Drops existing entries the new item covers, appends it, then counts the item's group from
     * the newest end and removes entries past the fifteenth. With 16 entries in a group after the
     * append, the oldest one goes. Removing while iterating backwards leaves the lower indices
     * still to be visited unchanged. Settings are saved afterwards.
     */
    private void storeHistoryPointInt(){
        if (skipOneHistoryShot) {
            skipOneHistoryShot = false;
            return;
        }

        if (App.settings.nohist)
            return;

        if (m != null) {
            App.HistoryItem hi = m.getHistoryItem();

            if (hi == null)
                return;

            for(int i = App.history.size() - 1; i >= 0; --i)
                if(hi.covers(App.history.get(i)))
                    App.history.remove(i);

            App.history.add(hi);

            int g = hi.getGroup();

            int gusage = 0;

            for(int i = App.history.size() - 1; i >= 0; --i)
                if(App.history.get(i).getGroup() == g) {
                    ++gusage;
                    if(gusage > 15)
                        App.history.remove(i);
                }

            App.saveSettings();
        }
    }

    /**
     * Runs navigation directly on the main thread and posts it to the UI thread from any other
     * thread; does nothing without an activity.
     */
    public static void navto(Bundle rp){
        if (inst != null) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                inst.navtoint(rp);
            } else {
                inst.runOnUiThread(() -> inst.navtoint(rp));
            }
        }
    }

    private void navtoint(Bundle rp) {

        App.hideKeyboard();

        // A mode that accepts the entry point in place keeps its fragment; only history is
        // recorded.
        if (m != null
                && rp != null
                && m.handleEntryPoint(rp)) {
            storeHistoryPoint();
            return;
        }

        String s = m != null ?
                m.getClass().getCanonicalName()
                : null;

        if (s != null) {
            // Turns "dranonex.nwassistant.ModeBible" into "Bible", so it can be compared with the
            // Nav constants.
            s = s.substring(s.indexOf(".Mode") + 5);
        }

        // Cleared before lookup, so a failed class lookup leaves no current mode and nothing is
        // shown.
        m = null;

        // A null target picks the configured start mode (1 Bible, 2 Songs, 3 notes) unless that
        // mode is already current, in which case it falls through to "Start"; so asking for null
        // from the Bible mode opens Start.
        if (rp == null) {
            if (App.settings.startmode == 1
                    && !Nav.M_BIBLE.equals(s))
                rp = ModeBible.buildEntryPoint();
            else if (App.settings.startmode == 2
                    && !Nav.M_SONGS.equals(s))
                rp = ModeSongs.buildEntryPoint();
            else if (App.settings.startmode == 3
                    && !Nav.M_ZAMETKI.equals(s))
                rp = ModeZam.buildEntryPoint();
        }

        String statestr = rp != null ?
                rp.getString("mode", Nav.M_START) :
                Nav.M_START;

        try {
            Class<?> clss = Class.forName("dranonex.nwassistant.Mode" + statestr);

            // Each mode class needs a static instance() method; a non-null result is reused as is
            // and does not get rp as its arguments.
            m = (Nav) clss.getDeclaredMethod("instance").invoke(null);

            if (m == null) {
                m = (Nav) clss.newInstance();
                if (m != null && rp != null)
                    ((Fragment) m).setArguments(rp);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        App.vnums = null;

        if (m != null) {
            // The replace is committed asynchronously, so the fragment's views may not exist yet
            // when selected() runs.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame, (Fragment) m).commit();

            m.selected();

            setBrightness(App.settings.brightness);
            updateRiteMenu();
            storeHistoryPoint();
        }
    }

    /**
     * Locks the right drawer closed unless the current mode reports a right menu; needs a non-null
     * m.
     */
    final void updateRiteMenu() {
        View nv_rite = findViewById(R.id.nav_view_rite);
        if (m.setupRightMenu(null))
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, nv_rite);
        else
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, nv_rite);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
    }

    /**
     * Maps a level through ((brv + 1) / 101)^1.5: 100 gives 1.0, 50 gives about 0.359, and 0 gives
     * about 0.00099, which is raised to the floor 0.0039215687f. When brightness control is off,
     * -1 hands brightness back to the system setting.
     */
    public final void setBrightness(int brv) {
        if(!App.settings.usebr)
            brv = -1;

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

        layoutParams.screenBrightness =
                brv < 0 ? -1
                    :
                    (float) Math.pow((brv + 1)
                            * (1 / (double) 101), 1.5)
                ;

        if (layoutParams.screenBrightness >= 0
                && layoutParams.screenBrightness < 0.0039215687f)
            layoutParams.screenBrightness = 0.0039215687f;

        if (layoutParams.screenBrightness > 1f)
            layoutParams.screenBrightness = 1.0f;

        getWindow().setAttributes(layoutParams);
    }

    /**
     * On API 21 and later, swaps AbsListView's private top and bottom glow fields for EdgeEffects
     * of the given colour by reflection; if the view has no such fields the exception is only
     * printed. Older versions tint the system overscroll_glow drawable instead.
     */
    public void ChangeEdgeEffect(View mListView, int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            EdgeEffect edgeEffectTop = new EdgeEffect(this);
            edgeEffectTop.setColor(color);
            EdgeEffect edgeEffectEnd = new EdgeEffect(this);
            edgeEffectEnd.setColor(color);
            try {
                Field f1 = AbsListView.class.getDeclaredField("mEdgeGlowTop");
                f1.setAccessible(true);
                f1.set(mListView, edgeEffectTop);
                Field f2 = AbsListView.class.getDeclaredField("mEdgeGlowBottom");
                f2.setAccessible(true);
                f2.set(mListView, edgeEffectEnd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Drawable mEdgeGlowTop = App.getResDrawable(getResources().getIdentifier("overscroll_glow", "drawable", "android"));
            if (null != mEdgeGlowTop) {
                mEdgeGlowTop.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the low 16 bits are compared against the request codes.
        int mcode = requestCode & 0xFFFF;

        if (mcode == RESULT_CODE_IMPORT_CFG && data != null)
        {
            Uri uri = data.getData();
            try
            {
                InputStream inputStream = getContentResolver().openInputStream(uri);
                // The stream is read until its end, capped at 512*512 = 262144 bytes.
                byte[] item = readAll(inputStream, 512 * 512);
                inputStream.close();
                // The bytes are decoded as US-ASCII before the settings import parses them; any
                // failure shows the exception as a toast.
                String data_str = new String(item, "US-ASCII");

                ModeSettings.instance().doImport(data_str,
                        R.string.s_toast_noimp_file);
            }
            catch (Exception e)
            {
                App.toast(e.toString());
            }
        }

        if (mcode == RESULT_CODE_IMPORT_FONT && data != null)
        {
            Uri uri = data.getData();
            tryImportFont(uri);
        }
    }

    /**
     * Reads until end of stream or until limit bytes are held; each read asks for no more than
     * what remains, so the result never exceeds limit. With limit 10000 the first read asks for
     * 8192 bytes and the next for at most 1808.
     */
    private static byte[] readAll(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int rc;
        while (out.size() < limit
                && (rc = in.read(buf, 0, Math.min(buf.length, limit - out.size()))) >= 0)
            out.write(buf, 0, rc);
        return out.toByteArray();
    }

    /**
     * Reads the whole content; if it is a ZIP, the first .ttf or .otf entry replaces the bytes,
     * otherwise the raw bytes are used. The font name from the data decides the private file
     * "<name>.font", the cached imported-font list is cleared and the settings fonts tab
     * refreshed. Returns true only when that file was written.
     */
    private boolean tryImportFont(Uri uri) {
        try
        {
            InputStream inputStream = getContentResolver().openInputStream(uri);
            byte[] item = readAll(inputStream, Integer.MAX_VALUE);
            inputStream.close();

            ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(item));
            ZipEntry zipEntry;

            while((zipEntry = zipInputStream.getNextEntry()) != null)
            {
                String zentn = zipEntry.getName();
                if((zentn.endsWith(".ttf") ||
                        zentn.endsWith(".otf")))
                {
                    // -1 when the archive does not state the entry's size.
                    long declared = zipEntry.getSize();

                    ByteArrayOutputStream font = new ByteArrayOutputStream();
                    byte[] buf = new byte [8192];

                    int rc;
                    boolean complete = true;

                    // the entry replaces the archive bytes only when it was read completely
                    while((rc = zipInputStream.read(buf, 0, buf.length)) >= 0)
                    {
                        font.write(buf, 0, rc);

                        // Reading stops as soon as more bytes than declared arrive.
                        if(declared >= 0 && font.size() > declared)
                        {
                            complete = false;
                            break;
                        }
                    }

                    // The archive bytes are replaced only by a fully read entry whose length
                    // matches the declared size, or by any fully read entry whose size is unknown.
                    if(complete && (declared < 0 || font.size() == declared))
                        item = font.toByteArray();

                    zipInputStream.close();
                    break;
                }
            }

            Utils.Reader reader = new Utils.Reader(item);

            String ttfn = reader.getTTFOrOTFName();

            // A null name means the data was not recognised as a font, so an info popup is shown
            // and false is returned.
            if(ttfn != null)
            {
                try
                {
                    FileOutputStream fos = openFileOutput(ttfn + ".font", Context.MODE_PRIVATE);
                    fos.write(item);
                    fos.close();
                    App.FontFace.impfonts = null;
                    App.toast(getString(R.string.s_popup_fontimpok));

                    ModeSettings.refreshFontsTab();

                    return true;
                }
                catch (Exception e)
                {
                    App.toast(e.toString());
                }
            }
            else
            {
                PopupBuilder.simple_info(App.gets(R.string.s_popup_fontimpbad), null,
                        R.string.s_popup_ok);
            }
        }
        catch (Exception e)
        {
            App.toast(e.toString());
        }

        return false;
    }
}
