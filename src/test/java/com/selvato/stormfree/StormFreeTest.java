/*
 * Drives the StormFree activity under Robolectric, through the Flash and Thunder screens, the
 * result, Run and menu dialogs. Before each test, the static screen state is reset by reflection
 * and the app is launched through its launcher intent. restart() then builds a new activity on the
 * same static state, which mimics recreation. Timing comes from the simulated main-looper clock:
 * measure() advances it between the two taps, so each distance is an exact 0.343 meters per
 * millisecond.
 */
package com.selvato.stormfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StormFreeTest {
    private Intent launcher;
    private StormFree activity;

    @Before
    public void launch() throws Exception {
        // The screen state is static and outlives each test's activity: every test starts anew.
        Field state = StormFree.class.getDeclaredField("state");
        // The field is private, so it must be made accessible; setInt gets null because the field
        // is static and has no instance.
        state.setAccessible(true);
        // 0 is the value that the Flash screen tests expect at launch.
        state.setInt(null, 0);
        // Resolved from the package manager, so the test also checks that the manifest declares
        // StormFree as the launcher.
        launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.selvato.stormfree");
        restart();
    }

    private void restart() {
        // setup() runs the activity's lifecycle up to resumed, and each call makes a new instance
        // while the static state stays.
        activity = Robolectric.buildActivity(StormFree.class, launcher).setup().get();
        idle();
    }

    private static void idle() {
        // Runs tasks queued on the main looper, so dialogs and posted work finish before the test
        // asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean onStartScreen() {
        // The start screen is detected by its Flash text view being in the current layout.
        return activity.findViewById(R.id.text_eclair) != null;
    }

    /** Taps Flash, waits ms milliseconds, taps Thunder and returns the result dialog. */
    private AlertDialog measure(long ms) {
        activity.findViewById(R.id.button_eclair).performClick();
        // idleFor moves the simulated clock forward by exactly ms between the taps: 3000 ms gives
        // 1029 meters.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        activity.findViewById(R.id.button_tonnerre).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private AlertDialog menu(int id) {
        // clickMenuItem returns true only if the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(id));
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void launcherOpensFlashScreen() {
        assertEquals(StormFree.class.getName(), launcher.getComponent().getClassName());
        assertEquals(activity.getString(R.string.eclair), text(R.id.text_eclair));
        assertEquals(activity.getString(R.string.eclairButton), text(R.id.button_eclair));
    }

    @Test
    public void flashOpensThunderScreen() {
        activity.findViewById(R.id.button_eclair).performClick();
        assertEquals(activity.getString(R.string.tonnerre), text(R.id.text_tonnerre));
        assertEquals(activity.getString(R.string.tonnerreButton), text(R.id.button_tonnerre));
    }

    @Test
    public void thunderShowsDistanceAndOkOrCancelReturnsToStart() {
        AlertDialog result = measure(3000);
        assertEquals("The storm is 1029 meters away.", message(result));
        click(result, AlertDialog.BUTTON_POSITIVE);
        assertFalse(result.isShowing());
        assertTrue(onStartScreen());

        // cancel() stands for Back on the dialog, the second way out besides OK.
        measure(3000).cancel();
        idle();
        assertTrue(onStartScreen());
    }

    @Test
    public void runShowsOnlyUnder100Meters() {
        // 292 ms gives 100.156 meters, so Run stays hidden; 291 ms gives 99.813, under 100, so Run
        // shows.
        AlertDialog result = measure(292);
        assertEquals(View.GONE, result.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        click(result, AlertDialog.BUTTON_POSITIVE);
        result = measure(291);
        assertEquals("RUN !", result.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals(View.VISIBLE, result.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void runDialogCapishOrCancelReturnsToStart() {
        // 100 ms gives 34.3 meters, well under 100, so the neutral Run button can be clicked.
        click(measure(100), AlertDialog.BUTTON_NEUTRAL);
        Dialog run = ShadowDialog.getLatestDialog();
        assertEquals("You're just behind the storm !", shadowOf(run).getTitle().toString());
        run.findViewById(R.id.capish).performClick();
        idle();
        assertFalse(run.isShowing());
        assertTrue(onStartScreen());

        click(measure(100), AlertDialog.BUTTON_NEUTRAL);
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(onStartScreen());
    }

    @Test
    public void mapReturnsToStartWithNoticeAndMarket() {
        // The negative button is the map choice. It leads back to start, shows a notice, and its
        // OK opens the store.
        click(measure(3000), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(onStartScreen());
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.reserved), message(notice));
        click(notice, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.selvato.storm",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void actionBarMenuHasItsFourItems() {
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals(4, menu.size());
        // Item ids run 0 to 3 in this order; menu(0) to menu(3) and clickMenuItem(3) rely on them.
        int[] titles = { R.string.help, R.string.about, R.string.units, R.string.quit };
        for (int id = 0; id < 4; id++) {
            assertEquals(activity.getString(titles[id]), menu.findItem(id).getTitle().toString());
            assertNotNull(menu.findItem(id).getIcon());
        }
    }

    @Test
    public void helpAndAboutShowTheirMessages() {
        assertEquals(activity.getString(R.string.helpMess), message(menu(0)));
        AlertDialog about = menu(1);
        assertEquals(activity.getString(R.string.aboutMess), message(about));
        click(about, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://search?q=pub:CocoNuts", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void unitChoiceIsStoredKeptAndUsed() {
        AlertDialog units = menu(2);
        assertEquals(5, shadowOf(units).getItems().length);
        // Position 0 is meters, the unit checked when no choice has been stored.
        assertEquals(0, units.getListView().getCheckedItemPosition());
        shadowOf(units).clickOnItem(1);
        idle();
        assertEquals("Units : Kilometers", ShadowToast.getTextOfLatestToast());
        // -1 as the default tells a missing key from a stored 0.
        assertEquals(1,
                activity.getSharedPreferences("PREFS_StormFree", Context.MODE_PRIVATE).getInt("PREFS_Units", -1));

        // A new activity must read the stored unit back: 1000 ms then gives 0.343 km.
        restart();
        assertEquals(1, menu(2).getListView().getCheckedItemPosition());
        assertEquals("The storm is 0.343… kilometers away.", message(measure(1000)));
    }

    @Test
    public void eachUnitHasItsFactorAndOthersFallBackToMeters() {
        // Each is 1029 meters converted and cut to three decimals: 1029 / 1609.344, 1029 / 0.9144
        // and 1029 / 0.3048.
        String[] shown = { "0.639… miles", "1125.328… yards", "3375.984… feet" };
        for (int unit = 2; unit <= 4; unit++) {
            shadowOf(menu(2)).clickOnItem(unit);
            AlertDialog result = measure(3000);
            assertEquals("The storm is " + shown[unit - 2] + " away.", message(result));
            click(result, AlertDialog.BUTTON_POSITIVE);
        }
        // commit() writes at once, so the next measurement sees 7. That is out of the range 0 to 4
        // and gives meters.
        activity.getSharedPreferences("PREFS_StormFree", Context.MODE_PRIVATE).edit().putInt("PREFS_Units", 7).commit();
        assertEquals("The storm is 1029 meters away.", message(measure(3000)));
    }

    @Test
    public void quitKillsTheProcess() {
        shadowOf(activity).clickMenuItem(3);
        // ShadowProcess only records the kill, so the test process lives on to assert it.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void resumeRebuildsThunderScreenResultAndRunDialog() {
        activity.findViewById(R.id.button_eclair).performClick();
        restart();
        assertEquals(activity.getString(R.string.tonnerre), text(R.id.text_tonnerre));

        // No clock advance happens between the two taps, so the distance is under 100 meters and
        // Run is offered.
        activity.findViewById(R.id.button_tonnerre).performClick();
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        restart();
        AlertDialog rebuilt = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must be a new instance, built again from the static state, yet show the same
        // message.
        assertTrue(rebuilt != result && rebuilt.isShowing());
        assertEquals(message(result), message(rebuilt));

        click(rebuilt, AlertDialog.BUTTON_NEUTRAL);
        restart();
        assertEquals("You're just behind the storm !", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void backReturnsFromThunderScreenElseFinishes() {
        activity.findViewById(R.id.button_eclair).performClick();
        // The first Back leaves the Thunder screen without finishing; only Back on the start
        // screen finishes.
        activity.onBackPressed();
        assertTrue(onStartScreen());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void valueOfCutsFractionsToThreeDecimals() {
        assertEquals("1029", StormFree.valueOf(1029.0));
        // Fractions are cut, not rounded: 3.14159 gives 3.141. A value with more than three
        // decimals gets an ellipsis.
        assertEquals("3.141…", StormFree.valueOf(3.14159));
        // 2.5 fits in three decimals, so it is shown as is, with no ellipsis.
        assertEquals("2.5", StormFree.valueOf(2.5));
        // Trailing zeros stay when a value is cut: 1.0002 gives 1.000….
        assertEquals("1.000…", StormFree.valueOf(1.0002));
    }
}
