/*
 * Shows one page per saved location in a view flipper, lets the user swipe between pages, and
 * keeps the displayed page stored as the current location in the preferences. onCreate sets up the
 * swipe detector and calls initialize with the "id" and "topic" extras. initialize rebuilds every
 * page, registers each location's notification topic and picks the page to show. It runs again
 * after the street picker returns and after a location is deleted. The options menu is then
 * rebuilt so the delete item appears only while locations exist.
 */
package de.brinobex.abfallkalenderappstwendel;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.MapsInitializer;

import de.brinobex.abfallkalenderapp.AbfallkalenderMessagingService;
import de.brinobex.abfallkalenderapp.data.Preferences;
import de.brinobex.abfallkalenderapp.data.Standort;
import de.brinobex.common.PermissionsChecker;

import java.util.ArrayList;
import java.util.List;

public class StartActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Shared state for the whole screen: its Standorte list decides the pages and its
     * AktuellerStandort index is kept equal to the displayed page.
     */
    private Preferences preferences = null;
    /**
     * Holds one entry per location page, in the same order as the flipper's children, so one index
     * means the same location in Standorte, here and in vfStandorte; it stays empty when the
     * placeholder page is shown.
     */
    private List<StandortView> standortViews;

    private ViewFlipper vfStandorte;
    private LinearLayout llStandorte;
    private GestureDetector gestureDetector;
    /**
     * Holds the last menu the system passed in, so initialize can rebuild it; it is null until the
     * menu is first created.
     */
    private Menu optionsMenu;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.start);
        MapsInitializer.initialize(this.getApplicationContext());

        preferences = new Preferences(this);
        
        vfStandorte = findViewById(R.id.vfStandorte);
		llStandorte = (LinearLayout) findViewById(R.id.llStandorte);
		
        gestureDetector = new GestureDetector(this, new SwipeGestureListener());
        vfStandorte.setOnTouchListener(new View.OnTouchListener() {
 			@Override
 			public boolean onTouch(View v, MotionEvent event) {
                // The result is negated: the default listener's onDown returns false, so onTouch
                // returns true for the down event and the flipper keeps receiving the rest of the
                // gesture for the detector.
                return !gestureDetector.onTouchEvent(event);
 			 }
		});        

		final Intent i = getIntent();
		// Missing extras arrive as -1 and null, and initialize then falls back to the stored
		// current location.
		initialize(i.getIntExtra("id", -1), i.getStringExtra("topic"));

		PermissionsChecker.checkPermissions(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any denied permission other than background location closes the screen; background
        // location may be refused.
        if (requestCode == PermissionsChecker.PERMISSIONS_CHECK) {
            for (int i = 0; i < grantResults.length; i++) {
                int grantResult = grantResults[i];
                String permission = permissions[i];
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    if (!permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        finish();
                    }
                }
            }
       } else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Re-read so the menu matches the latest location list.
        preferences.read();
    	// Both branches clear first, so repeated calls from initialize do not stack duplicate
    	// items; with no locations the delete item is removed.
    	if (preferences.Standorte == null || preferences.Standorte.size() == 0) {
            menu.clear();
            MenuInflater inflater = getMenuInflater();
    		inflater.inflate(R.menu.menu, menu);
    		menu.removeItem(R.id.menuDelete);
    	}
        else {
            menu.clear();
    		MenuInflater inflater = getMenuInflater();
    		inflater.inflate(R.menu.menu, menu);
    	}
        optionsMenu = menu;
        
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case R.id.menuAdd:
	        Intent addStandortIntent = new Intent(this, StrassenActivity.class);
	        // onActivityResult ignores the request and result codes and always rebuilds, so both a
	        // saved and a cancelled pick refresh the pages.
	        startActivityForResult(addStandortIntent, 0);
    		return true;

    	case R.id.menuDelete:
    		openAlert();
    		return true;

        case R.id.menuDatenschutzerklaerung:
            // Each information item opens the same web view with the item's own title and a fixed
            // page address.
            return openWebView(item.getTitle().toString(), "https://www.sankt-wendel.de/datenschutz/");

        case R.id.menuAbfallAbc:
            return openWebView(item.getTitle().toString(), "https://www.sankt-wendel.de/buergerservice/abfallentsorgung/abfall-abc/");

        case R.id.menuGefaessdienste:
            return openWebView(item.getTitle().toString(), "https://www.sankt-wendel.de/buergerservice/abfallentsorgung/gefaessdienste/");

        case R.id.menuSperrmuellabfuhr:
            return openWebView(item.getTitle().toString(), "https://www.sankt-wendel.de/buergerservice/abfallentsorgung/sperrmuellabfuhr/");

        case R.id.menuSatzungenUndEntgeltordnungen:
            return openWebView(item.getTitle().toString(), "https://www.sankt-wendel.de/buergerservice/abfallentsorgung/satzungen-und-entgeltordnungen/");

        case R.id.menuPersoenlicherAbfuhrkalender:
            return openWebView(item.getTitle().toString(), "https://www.sankt-wendel.de/buergerservice/abfallentsorgung/persoenlicher-abfuhrkalender/");

        case R.id.menuAbfrageGewichtsdaten:
            return openWebView(item.getTitle().toString(), "https://www.sankt-wendel.de/buergerservice/abfallentsorgung/gewichtsdaten/");
        }

    	return false;
    }
    
    /**
     * Returns true so menu handlers can return its result directly as handled.
     */
    private boolean openWebView(String title, String url) {
        Intent i = new Intent(this, WebViewActivity.class);
        i.putExtra("title", title);
        i.putExtra("url", url);

        startActivity(i);
        
    	return true;
    }
    
    @Override
    public boolean onMenuItemClick(MenuItem item) {
    	// Popup menu items go through the same switch as the options menu.
    	return onOptionsItemSelected(item);
    }
    
    private void openAlert() {
    	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

    	dialogBuilder.setTitle("Abfall St. Wendel");
    	dialogBuilder.setMessage(R.string.dialog_delete_standort);
    	dialogBuilder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog,int which) {
	    		// Re-read so the removal works on the stored list rather than an older copy.
	    		preferences.read();

                // The topic is unregistered before the location is removed from the list.
                AbfallkalenderMessagingService.unregisterTopic(preferences.getAktuellerStandort());
                preferences.removeStandort(preferences.AktuellerStandort);
	            preferences.write();
	            // With id -1 the rebuild shows the page at the stored current index.
	            initialize(-1, null);
	       }
	    });
    	dialogBuilder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog,int which) {
	           dialog.cancel();
	        }
	    });
    	
	    AlertDialog alert = dialogBuilder.create();
	    alert.show();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	preferences.read();
    	
    	// Any return from the street picker rebuilds the pages from the freshly read list.
    	initialize(-1, null);
    }

    @Override
    public void onBackPressed() {
    	// Back first asks the current page to flip back; the bounds checks cover an empty
    	// standortViews and a stale index, and default back runs only when flipBack is not reached
    	// or returns false.
    	if (!(
                preferences.AktuellerStandort >= 0
                && preferences.AktuellerStandort < standortViews.size()
                && standortViews.get(preferences.AktuellerStandort).flipBack()
                )) {
    		super.onBackPressed();
    	}
    }
    
	/**
	 * Rebuilds all pages from preferences.Standorte. A location whose notification topic equals
	 * topic overrides id; for example, with three locations, id -1 and a topic matching location
	 * 2, page 2 is shown and 2 is stored as current.
	 */
	private void initialize(int id, String topic) {
	    LayoutInflater inflater = getLayoutInflater();

        // Both the list and the flipper are cleared so repeated calls do not add pages twice.
        standortViews = new ArrayList<StandortView>();
        vfStandorte.removeAllViews();

	    if (preferences.Standorte == null || preferences.Standorte.size() <= 0) {
            // With no locations there is a single placeholder page whose link opens the street
            // picker, and standortViews stays empty.
            vfStandorte.addView(inflater.inflate(R.layout.kein_standort, null));

	        TextView textViewNewStandort = vfStandorte.findViewById(R.id.tvNewStandort);

	        textViewNewStandort.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent addStandortIntent = new Intent(v.getContext(), StrassenActivity.class);
			        startActivityForResult(addStandortIntent, 0);
				}
			});
        }
	    else {
            // An out-of-range request, such as id 5 with three locations, falls back to the stored
            // current index.
            if (id < 0 || id >= preferences.Standorte.size()) id = preferences.AktuellerStandort;

            for (int i = 0; i < preferences.Standorte.size(); i++) {
                // Each page gets its own inflated flipper and its position i.
                StandortView standortView = new StandortView(this, (ViewFlipper)inflater.inflate(R.layout.standort, null), i);

                standortViews.add(standortView);
                vfStandorte.addView(standortView.getView());

                Standort standort = preferences.Standorte.get(i);
                // Topics are registered for every location on each rebuild, not only for new ones.
                AbfallkalenderMessagingService.registerTopic(standort);

                // If two locations share a topic, the later one wins.
                if (topic != null && topic.equals(standort.getNotificationTopic())) {
                    id = i;
                }
            }

            vfStandorte.setDisplayedChild(id);
            // The shown page is the current one, also when an extra picked it. Every caller has
            // just read the preferences.
            if (preferences.AktuellerStandort != vfStandorte.getDisplayedChild()) {
                preferences.AktuellerStandort = vfStandorte.getDisplayedChild();
                preferences.write();
            }
        }

        updatePageIndicator();
	    // On the first call from onCreate the menu does not exist yet; onCreateOptionsMenu builds
	    // it later.
	    if (optionsMenu != null) {
            onCreateOptionsMenu(optionsMenu);
        }
	}

	/**
	 * Draws one dot per flipper child, with a filled dot for the displayed one; the placeholder
	 * page alone gives one filled dot.
	 */
	private void updatePageIndicator() {
        llStandorte.removeAllViews();

        for (int i = 0; i < vfStandorte.getChildCount(); i++) {
            ImageView img = new ImageView(this);
            Resources res = getResources();
            Drawable dr = res.getDrawable((i == vfStandorte.getDisplayedChild() ? R.drawable.filled_circle : R.drawable.circle));

            img.setImageDrawable(dr);
            img.setPadding(3, 3, 3, 3);
            llStandorte.addView(img);
        }
    }

    private int getCurrentViewIndex() {
        return vfStandorte.getDisplayedChild();
    }

    /**
     * Wraps around: with three pages and page 2 shown it returns 0.
     */
    private int getNextViewIndex() {
        int index = getCurrentViewIndex();
        index += 1;

        if (index >= vfStandorte.getChildCount()) index = 0;

        return index;
    }

    /**
     * Wraps around: with three pages and page 0 shown it returns 2.
     */
    private int getPreviousViewIndex() {
        int index = getCurrentViewIndex();
        index -= 1;

        if (index < 0) index = vfStandorte.getChildCount() - 1;

        return index;
    }

    /**
     * Turns a horizontal fling into a move of one page, wrapping at both ends, with a sliding
     * animation.
     */
    class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;
				
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // With a single page or the placeholder page, flings do nothing.
            if (vfStandorte.getChildCount() > 1) {
                // A fling that drifts more than 250 px vertically is not treated as a page swipe.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;

                // A right-to-left fling of over 120 px at more than 200 px/s moves to the next
                // page; the mirror case below moves back.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // The target index is computed before showNext, so it is the page the flipper
                    // will land on, and getInAnimation stores it.
                    vfStandorte.setInAnimation(getInAnimation(1.0f, 0.0f, getNextViewIndex()));
                    vfStandorte.setOutAnimation(getOutAnimation(0.0f, -1.0f));
                    vfStandorte.showNext();
                }
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    vfStandorte.setInAnimation(getInAnimation(-1.0f, 0.0f, getPreviousViewIndex()));
                    vfStandorte.setOutAnimation(getOutAnimation(0.0f, 1.0f));
                    vfStandorte.showPrevious();
                }

                // Runs after the flipper has changed page, so the filled dot follows the new page.
                updatePageIndicator();
            }

			// The default SimpleOnGestureListener returns false here.
			return super.onFling(e1, e2, velocityX, velocityY);
		}

    	// Also stores the target page as the current location.
    	private Animation getInAnimation(float fromXDelta, float toXDelta, int target) {
            // The deltas are fractions of the flipper's width; with width 1080 and deltas 1.0 to
            // 0.0, the page slides from x 1080 to 0 over 500 ms.
            TranslateAnimation inAnimation = new TranslateAnimation(Animation.ABSOLUTE, fromXDelta * vfStandorte.getWidth(), Animation.ABSOLUTE, toXDelta * vfStandorte.getWidth(), Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
            inAnimation.setDuration(500);
            inAnimation.setStartOffset(0);

        	preferences.read();
        	preferences.AktuellerStandort = target;
            preferences.write();

            return inAnimation;
        }

    	private Animation getOutAnimation(float fromXDelta, float toXDelta) {
       	 	// For a forward swipe the deltas are 0.0 to -1.0, so the old page leaves by one full
       	 	// width to the left.
       	 	TranslateAnimation outAnimation = new TranslateAnimation(Animation.ABSOLUTE, fromXDelta * vfStandorte.getWidth(), Animation.ABSOLUTE, toXDelta * vfStandorte.getWidth(), Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
            outAnimation.setDuration(500);
            outAnimation.setStartOffset(0);

            return outAnimation;
    	}
	}
}
