/*
 * Times the gap between two taps and turns it into a distance, shown in a dialog in a unit the
 * user picks from the action bar. init draws the first screen, whose button calls eclair to draw
 * the second screen and record a start time. That screen's button calls tonnerre, which computes
 * the distance and shows the result dialog; its buttons and its cancel lead back to init. The
 * static state field records which step is up (1 start, 2 waiting, 3 result, 4 the extra dialog, 0
 * before any tap) so onResume can rebuild it. The timing and result fields are static too, so they
 * outlive a recreated activity in the same process, while the unit index is saved in
 * SharedPreferences and read again at each result.
 */
package com.selvato.stormfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.math.BigDecimal;
import java.util.Locale;

public class StormFree extends SherlockActivity {
    private Button button_eclair, button_tonnerre;
    private TextView text_eclair, text_tonnerre;

    // The action bar menu
    private static final int MENU_HELP = 0;
    private static final int MENU_ABOUT = 1;
    private static final int MENU_UNITS = 2;
    private static final int MENU_QUIT = 3;

    /**
     * Static, so a recreated activity in the same process still sees the start time and the
     * computed distances; original is written by eclair and read by tonnerre.
     */
    private static long current;
    private static long elapsed;
    private static long original;
    private static double distance;
    private static double distanceLong;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * The unit index stored under these names runs from 0 to 4 and selects both the coefficient in
     * tonnerre and the entry in the units menu list.
     */
    public static final String PREFS_NAME = "PREFS_StormFree";
    public static final String PREFS_UNITS = "PREFS_Units";

    /**
     * Each coefficient multiplies a distance in meters, for example 1029 m times units_km gives
     * 1.029.
     */
    private static final double units_m = 1;
    private static final double units_km = 0.001;
    private static final double units_ml = 0.000621371192;
    private static final double units_y = 1.0936133;
    private static final double units_f = 3.2808399;

    /**
     * Loaded in onCreate, reread in tonnerre and changed by the units menu; any value outside 0 to
     * 4 falls back to meters in the switch.
     */
    private int units_choice = 0;
    private static double units_coeff;
    private static String units_label;

    /**
     * Kept along with units_label after tonnerre so onResume can show the same result again in
     * state 3 without measuring again.
     */
    private static double units_distance;
    private AlertDialog.Builder builder;
    private AlertDialog alert;
    private Dialog dialogRun;

    /**
     * Set before each screen change so onResume and onBackPressed can tell which step is on
     * screen.
     */
    private static int state;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The editor is kept for the units menu, which writes the chosen index through it.
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        editor = prefs.edit();
        units_choice = prefs.getInt(PREFS_UNITS, 0);

        // Draws the start screen; onResume runs after this and may redraw according to state.
        init();
    }

    @SuppressWarnings("deprecation")
    private void init() {
        // Replacing the content view discards the previous screen's views, so the ad, text and
        // button are looked up and wired again on every call.
        setContentView(R.layout.storm_eclair);
        AdView adView = (AdView) this.findViewById(R.id.ad);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        text_eclair = (TextView) findViewById(R.id.text_eclair);
        button_eclair = (Button) findViewById(R.id.button_eclair);
        text_eclair.setText(R.string.eclair);
        button_eclair.setText(R.string.eclairButton);
        button_eclair.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Set before eclair so that, if onResume runs while waiting for the second tap, it
                // redraws the second screen.
                state = 2;
                eclair();
            }
        });

    }

    @SuppressWarnings("deprecation")
    private void eclair() {
        setContentView(R.layout.storm_tonnerre);
        AdView adView = (AdView) this.findViewById(R.id.ad);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        text_tonnerre = (TextView) findViewById(R.id.text_tonnerre);
        button_tonnerre = (Button) findViewById(R.id.button_tonnerre);

        // Taken when the second screen is drawn; every call, including the one from onResume in
        // state 2, records a new start time.
        original = System.currentTimeMillis();
        text_tonnerre.setText(R.string.tonnerre);
        button_tonnerre.setText(R.string.tonnerreButton);
        button_tonnerre.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                state = 3;
                tonnerre();
            }
        });

    }

    @SuppressWarnings("deprecation")
    private void tonnerre() {
        // Worked example: with 3000 ms between the taps, distance is 3000 × 343 = 1,029,000 and
        // distanceLong is 1029.0; elapsed is a long, so the product is computed in long arithmetic
        // before being widened to double.
        current = System.currentTimeMillis();
        elapsed = current - original;
        distance = elapsed * 343;
        distanceLong = distance / 1000;

        // Reread here, not only in onCreate, so a unit picked from the menu after startup applies
        // to this result.
        units_choice = prefs.getInt(PREFS_UNITS, 0);

        // The cases follow the order of the items in the units menu, so the saved list position
        // maps straight to its coefficient and label.
        switch (units_choice) {
        case 0:
            units_coeff = units_m;
            // Lowercased with the device locale because the label is placed inside the result
            // sentence.
            units_label = getString(R.string.units_meters).toLowerCase(Locale.getDefault());
            break;
        case 1:
            units_coeff = units_km;
            units_label = getString(R.string.units_kmeters).toLowerCase(Locale.getDefault());
            break;
        case 2:
            units_coeff = units_ml;
            units_label = getString(R.string.units_miles).toLowerCase(Locale.getDefault());
            break;
        case 3:
            units_coeff = units_y;
            units_label = getString(R.string.units_yards).toLowerCase(Locale.getDefault());
            break;
        case 4:
            units_coeff = units_f;
            units_label = getString(R.string.units_feets).toLowerCase(Locale.getDefault());
            break;
        default:
            units_coeff = units_m;
            units_label = getString(R.string.units_meters).toLowerCase(Locale.getDefault());
            break;
        }

        // For example 1029.0 m in meters stays 1029.0, which valueOf prints as "1029".
        units_distance = distanceLong * units_coeff;

        builder = new AlertDialog.Builder(this);
        // The number and unit sit between two string resources; the dialog is cancelable, so back
        // or an outside tap triggers the cancel listener below.
        builder.setMessage(getString(R.string.result1) + valueOf(units_distance) + " " + units_label
                + getString(R.string.result2)).setCancelable(true)
                .setNegativeButton(R.string.map, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Returns to the start screen first, then shows a second dialog whose
                        // positive button opens the store page.
                        state = 1;
                        init();
                        dialog.dismiss();
                        AlertDialog.Builder builder3 = new AlertDialog.Builder(StormFree.this);
                        builder3.setMessage(R.string.reserved).setCancelable(true)
                                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }).setPositiveButton(R.string.market, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The store page is addressed by package id through the
                                        // market scheme.
                                        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                                                + "com.selvato.storm"));
                                        startActivity(market);
                                    }
                                });
                        AlertDialog alert3 = builder3.create();
                        alert3.show();
                    }
                }).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        state = 1;
                        init();
                        dialog.dismiss();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the result also returns to the start screen, the same as the
                        // buttons.
                        state = 1;
                        init();
                    }
                });
        // Compares the meter value whatever unit is chosen; for example 250 ms gives 85.75, so the
        // extra button is added.
        if (distanceLong < 100)
            builder.setNeutralButton("RUN !", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // State 4 lets onResume recreate this dialog if the activity returns while it
                    // is expected on screen.
                    state = 4;
                    dialogRun = new Dialog(StormFree.this);
                    dialogRun.setContentView(R.layout.run);
                    dialogRun.setTitle("You're just behind the storm !");
                    dialogRun.findViewById(R.id.capish).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            state = 1;
                            init();
                            dialogRun.dismiss();
                        }
                    });
                    dialogRun.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            state = 1;
                            init();
                        }
                    });
                    dialogRun.show();
                }
            });
        // Stored in the field so onResume can check whether this dialog is still showing before
        // building another.
        alert = builder.create();
        alert.show();
    }

    // Creates the action bar menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids are the MENU_ constants that onOptionsItemSelected switches on.
        menu.add(0, MENU_HELP, 0, R.string.help).setIcon(R.drawable.help)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, MENU_ABOUT, 0, R.string.about).setIcon(R.drawable.about)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, MENU_UNITS, 0, R.string.units).setIcon(R.drawable.units)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, MENU_QUIT, 0, R.string.quit).setIcon(R.drawable.quit)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled id returns true; any other id falls through to return false.
        switch (item.getItemId()) {
        case MENU_HELP:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.helpMess).setCancelable(true)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        case MENU_ABOUT:
            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
            builder2.setMessage(R.string.aboutMess).setCancelable(true)
                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).setPositiveButton(R.string.market, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Opens a store search by publisher rather than a single app page.
                            Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:CocoNuts"));
                            startActivity(market);
                        }
                    });
            AlertDialog alert2 = builder2.create();
            alert2.show();
            return true;
        case MENU_UNITS:

            final CharSequence[] items = { getString(R.string.units_meters), getString(R.string.units_kmeters),
                    getString(R.string.units_miles), getString(R.string.units_yards), getString(R.string.units_feets) };
            AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
            builder3.setTitle(getString(R.string.units));
            // Preselects the saved index; a pick is written to preferences and to units_choice
            // before the dialog closes, and items[item] names it in the toast.
            builder3.setSingleChoiceItems(items, units_choice, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    editor.putInt(PREFS_UNITS, item);
                    // commit stores the value before the dialog closes, so the next tonnerre call
                    // reads the new index.
                    editor.commit();
                    units_choice = item;

                    dialog.cancel();
                    Toast.makeText(getApplicationContext(), getString(R.string.units) + " : " + items[item],
                            Toast.LENGTH_SHORT).show();
                }
            });
            AlertDialog alert3 = builder3.create();
            alert3.show();

            return true;
        // Killing the process also drops every static field, so the next launch starts again at
        // state 0.
        case MENU_QUIT:
            // exit the application
            android.os.Process.killProcess(android.os.Process.myPid());
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the screen for the current state. State 0 does nothing here because onCreate
        // has already drawn the start screen. A dialog still showing in this instance is kept.
        if (state == 1)
            init();
        else if (state == 2)
            eclair();
        else if (state == 3 && (alert == null || !alert.isShowing())) {
            // Rebuilds the result dialog from the stored units_distance and units_label instead of
            // measuring again; the check on alert skips this while the dialog from this instance
            // is still up.
            builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.result1) + valueOf(units_distance) + " " + units_label
                    + getString(R.string.result2)).setCancelable(true)
                    .setNegativeButton(R.string.map, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            state = 1;
                            init();
                            AlertDialog.Builder builder3 = new AlertDialog.Builder(StormFree.this);
                            builder3.setMessage(R.string.reserved).setCancelable(true)
                                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    }).setPositiveButton(R.string.market, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent market = new Intent(Intent.ACTION_VIEW, Uri
                                                    .parse("market://details?id=" + "com.selvato.storm"));
                                            startActivity(market);
                                        }
                                    });
                            AlertDialog alert3 = builder3.create();
                            alert3.show();
                        }
                    }).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            state = 1;
                            init();
                            dialog.dismiss();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            state = 1;
                            init();
                        }
                    });
            // Same threshold as in tonnerre, applied to the stored meter value.
            if (distanceLong < 100)
                builder.setNeutralButton("RUN !", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        state = 4;
                        dialogRun = new Dialog(StormFree.this);
                        dialogRun.setContentView(R.layout.run);
                        dialogRun.setTitle("You're just behind the storm !");
                        dialogRun.findViewById(R.id.capish).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                state = 1;
                                init();
                                dialogRun.dismiss();
                            }
                        });
                        dialogRun.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                state = 1;
                                init();
                            }
                        });
                        dialogRun.show();
                    }
                });
            alert = builder.create();
            alert.show();
        } else if (state == 4 && (dialogRun == null || !dialogRun.isShowing())) {
            // Recreates the extra dialog with the same layout and listeners as the one built from
            // the result dialog.
            dialogRun = new Dialog(StormFree.this);
            dialogRun.setContentView(R.layout.run);
            dialogRun.setTitle("You're just behind the storm !");
            dialogRun.findViewById(R.id.capish).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    state = 1;
                    init();
                    dialogRun.dismiss();
                }
            });
            dialogRun.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    state = 1;
                    init();
                }
            });
            dialogRun.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back on the waiting screen returns to the start screen; in every other state it closes
        // the activity.
        if (state == 2) {
            state = 1;
            init();
        } else
            finish();
    }

    // Tronque les doubles à trois décimales au plus
    public static String valueOf(double dbl) {
        String text;
        // A whole value prints with no fraction, for example 1029.0 gives "1029".
        if ((dbl % 1) == 0) {
            text = String.valueOf((int) dbl);
        } else {
            // The fraction's plain string, never in E notation, keeps its leading "0", so
            // substring(1, 5) takes the point and up to three digits before "…" is added. For
            // example, 3.14159 gives "3.141…" and 1.0002 gives "1.000…". A fraction string of
            // three characters or fewer, such as 0.5, prints in full: 2.5 gives "2.5".
            String virg = BigDecimal.valueOf(dbl - (int) dbl).toPlainString();
            if (virg.length() > 3) {
                text = String.valueOf((int) dbl) + (virg.substring(1, Math.min(5, virg.length()))) + "…";
            } else {
                // A short fraction string means at most one digit after the point, so the full
                // double text is used as is.
                text = String.valueOf(dbl);
            }
        }
        return text;
    }
}
