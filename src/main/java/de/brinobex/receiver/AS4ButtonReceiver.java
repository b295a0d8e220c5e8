/*
 * Turns key broadcasts into key callbacks on the Activity that receives them. The intent's extras
 * give a key code and a down/up flag, a KeyEvent is built from them, and the event goes to
 * onKeyDown or onKeyUp. A per-key memory of the last action drops repeats.
 */
package de.brinobex.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

public class AS4ButtonReceiver extends BroadcastReceiver {

	/**
	 * Last action delivered per key code; e.g. DOWN for 131 followed by another DOWN for 131 drops
	 * the second, while an UP in between lets it through.
	 */
	private final Map<Integer, Integer> keyActionMap = new HashMap<Integer, Integer>();

	public void onReceive(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			return;
		}
		try {
			Activity catcher = (Activity) context;
			// A key code or action missing under both spellings throws IllegalArgumentException
			// here, so the broadcast is only logged and the map stays unchanged.
			KeyEvent event = new KeyEvent(readKeyAction(intent), readKeyCode(intent));

			if (keyActionMap.containsKey(event.getKeyCode()) && Integer.valueOf(event.getAction()).equals(keyActionMap.get(event.getKeyCode()))) {
				return;
			}

			keyActionMap.put(event.getKeyCode(), event.getAction());

			switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				catcher.onKeyDown(event.getKeyCode(), event);
				break;
			case KeyEvent.ACTION_UP:
				catcher.onKeyUp(event.getKeyCode(), event);
				break;
			}
		} catch (IllegalArgumentException ex) {
			Log.e(this.getClass().getSimpleName(), "Could not create KeyEvent from broadcast action android.rfid.FUN_KEY", ex);
		}
	}

	private int readKeyCode(Intent intent) {
		if (intent.hasExtra("keyCode")) {
			return intent.getIntExtra("keyCode", 0);
		} else if (intent.hasExtra("keycode")) {
			return intent.getIntExtra("keycode", 0);
		} else {
			throw new IllegalArgumentException("No keyCode found from intent");
		}
	}

	private int readKeyAction(Intent intent) {
		if (intent.hasExtra("keyDown")) {
			return intent.getBooleanExtra("keyDown", true) ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
		} else if (intent.hasExtra("keydown")) {
			return intent.getBooleanExtra("keydown", true) ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
		} else {
			throw new IllegalArgumentException("No keyAction found from intent");
		}
	}

}
