/*
 * Shows a login dialog and resolves a system id for the device. openLoginDialog fills in the name
 * and registration, lets the user see the password while holding an icon, and passes the typed
 * values to the listener only when OK is pressed. getSystemId uses a stored preference first, then
 * the ANDROID_ID, and otherwise asks through a dialog whose OK button needs at least ten
 * characters. setSystemId writes under the same preference key that getSystemId reads.
 */
package de.brinobex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import de.brinobex.R;

public class Login {
	public static void openLoginDialog(final Activity activity, final String user, final String registration, final Boolean showRegistration, final OnLoginResultListener listener) {

		final View loginView = activity.getLayoutInflater().inflate(R.layout.login, null);
		final EditText etUsername = loginView.findViewById(R.id.etUsername);
		final EditText etPassword = loginView.findViewById(R.id.etPassword);
		final EditText etRegistration = loginView.findViewById(R.id.etRegistration);
		// The hidden registration field is still filled and read, so the listener receives the
		// passed registration.
		if (!showRegistration) etRegistration.setVisibility(View.GONE);
		// If the layout has no reveal icon, findViewById yields null and the resulting
		// NullPointerException is caught, leaving the password always masked.
		try {
			final View ivvisiblePW = loginView.findViewById(R.id.ivShowPassword);
			ivvisiblePW.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// Noticed the eye being touched, show password
							etPassword.setTransformationMethod(null);
							// Returning true for the press lets this view receive the release and
							// cancel events of the same gesture.
							return true;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							// Noticed the eye being left alone, hide password again
							etPassword.setTransformationMethod(new PasswordTransformationMethod());
							// Call performClick() for accessibility
							v.performClick();
					}
					return false;
				}
			});
		}
		catch (NullPointerException | NoSuchFieldError e) {}
		etUsername.setText(user);
		etRegistration.setText(registration);
		new AlertDialog.Builder(activity).setTitle(R.string.menu_login)
				.setView(loginView)
				.setIcon(android.R.drawable.ic_menu_edit)
				.setCancelable(false).setPositiveButton(R.string.button_OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String typedUsername = etUsername.getText().toString();
				String typedPassword = etPassword.getText().toString();
				@SuppressWarnings("ConstantConditions") String typedRegistration = etRegistration.getText().toString();
				// Cancel has no listener, so this callback runs only on OK.
				listener.onLoginConfirm(typedUsername, typedPassword, typedRegistration);
			}
		}).setNegativeButton(R.string.button_abbrechen, null).create().show();
	}

	public static String getSystemId(final Activity activity) {
		final SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
		String systemId = sharedPref.getString(StringHelper.getString(R.string.pref_systemid), null);

		// Wenn die Datei mit der Sytem ID nicht vorhanden ist, wird nachgeschaut, ob eine ANDROID_ID vorhanden ist
		if (systemId == null) {
			// A usable ANDROID_ID is saved to preferences in the else branch, so later calls take
			// the stored value.
			systemId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
			// Wenn die ANDROID_ID leer ist oder sie den Wert 000000000000000 hat, so ist sie unsinnig als SystemId zu gebrauchen.
			if (systemId == null || systemId.isEmpty() || systemId.equals("000000000000000")) {
				//Ein neuer Dialog wird gezeigt um die SystemId manuell einzugeben
				final View dialogView = activity.getLayoutInflater().inflate(R.layout.system_id, null);
				final EditText etSystemId = dialogView.findViewById(R.id.etSystemId);

				// The dialog does not block. This call goes on to return the null, empty or
				// all-zero value, and a typed id reaches preferences only for later calls.
				final AlertDialog alertDialog = new AlertDialog.Builder(activity)
						.setTitle(R.string.title_systemid)
						.setView(dialogView)
						.setIcon(android.R.drawable.ic_menu_edit)
						.setCancelable(false)
						.setPositiveButton(R.string.button_OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String typedSystemId = etSystemId.getText().toString();
								setSystemId(sharedPref, typedSystemId);
							}
						}).create();

				etSystemId.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						Button btn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE); //select which button (pos,neg,neutral)
						btn.setEnabled(etSystemId.getText().toString().length() >= 10); //enable only with at least 10 characters
					}
				});
				alertDialog.show();
				// getButton returns the button only after the dialog is shown, so disabling must
				// follow show(). The watcher re-enables it at ten or more characters.
				Button btn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE); //select which button (pos,neg,neutral)
				btn.setEnabled(false); //disable it
			} else {
				setSystemId(sharedPref, systemId);
			}
		}
		// Only the result is shortened, not the stored value: a 16-character id "0123456789abcdef"
		// returns "0123456789abcde".
		return (systemId != null && systemId.length() > 15 ? systemId.substring(0, 15) : systemId);
	}

	private static void setSystemId(SharedPreferences sharedPref, String typedSystemID) {
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(StringHelper.getString(R.string.pref_systemid), typedSystemID); // value to store
		editor.apply();
	}

	public interface OnLoginResultListener {
		void onLoginConfirm(String username, String password, String registration);
	}
}
