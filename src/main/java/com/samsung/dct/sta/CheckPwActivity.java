/*
 * Password prompt that reports its outcome to the caller as a boolean "ret" extra with RESULT_OK.
 * OK first requires payload data from RmPayload.readRmPayload that AccessUtils.verifyPayloads
 * accepts. It then trims the input and hands it to processInput, which picks a path from the
 * "auth_type" extra. Developer input goes to AccessUtils.verifyDevelInput. Carrier input, the
 * default, tries a stored user-token cookie, then a channel-specific check, then a channel-generic
 * check. A match finishes with ret=true. Cancel and back finish with ret=false, and leaving the
 * screen finishes without setting a result.
 */
package com.samsung.dct.sta;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.dct.retailagent.library.R;
import com.samsung.dct.sta.storage.RMSettings;
import com.samsung.dct.sta.utils.DeviceUtils;
import com.samsung.dct.sta.utils.Preference;
import com.samsung.dct.utils.AccessUtils;
import com.samsung.dct.utils.Log;
import com.cyretra.retailmode.tool.RmPayload;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.List;

public class CheckPwActivity extends RMActivity {
	private static final String TAG = CheckPwActivity.class.getSimpleName();

	/**
	 * Lowercase hex MD5 that the input's hash must equal before the generic check runs, in its
	 * flagged form, for channel Program_28.
	 */
	public static final String OVERRIDE_MD5 = "a8e2d6621ffd1baf5a79cf4b926754c1";

	private TextView passwordTitle = null;
	private EditText passwordInput = null;
	private CheckBox passwordCheckBox = null;
	private Button passwordCancel = null;
	private Button passwordOk = null;

	public static final String KEY_AUTH_TYPE = "auth_type";
    public static final String AUTH_TYPE_CARRIER = "carrier";
    public static final String AUTH_TYPE_DEVELOPER = "developer";
    /**
     * Set from the intent in onCreate. Any value other than AUTH_TYPE_CARRIER, including unknown
     * strings, takes the developer path in processInput.
     */
    private String mAuthType = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Log.d(TAG, "[PasswordDialog][onCreate]");
		setContentView(R.layout.check_pw);

		passwordTitle = (TextView) findViewById(R.id.passwordTitle);
		passwordInput = (EditText) findViewById(R.id.passwordInput);
		passwordCheckBox = (CheckBox) findViewById(R.id.passwordCheckBox);
		passwordCancel = (Button) findViewById(R.id.passwordCancel);
		passwordOk = (Button) findViewById(R.id.passwordOk);

		passwordTitle.setText(R.string.validate_user);
		
		// A missing extra defaults to carrier validation.
		mAuthType = getIntent().getStringExtra(KEY_AUTH_TYPE);
        if ( mAuthType == null) {
            mAuthType = AUTH_TYPE_CARRIER;
        }
		
        passwordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                passwordCheckBox.playSoundEffect(SoundEffectConstants.CLICK);

                if (isChecked) {
                    passwordInput
                            .setInputType(InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

                // After the input type changes, the cursor is moved to the end of the text, capped
                // at 2000. With 12 characters, for example, it goes to position 12.
                CharSequence text = passwordInput.getText();
                
                if (text == null)
                    return;

                if (text.length() == 0)
                    return;

                int maxlen = 2000;
                int len = Math.min(text.length(), maxlen);

                passwordInput.setSelection(len, len);
            }
        });

        // Cancel reports ret=false with RESULT_OK, the same as back.
        passwordCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("ret", false);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        passwordOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.e(TAG, "passwordOk.onClick:");

                List<RmPayload> payloads = RmPayload.readRmPayload();
                // If the payload data can't be read or fails verification, no password check
                // happens at all.
                if (!AccessUtils.verifyPayloads(payloads)) {
                    Log.e(TAG, "passwordOk.onClick: unable to read payloads file");

                    String perm = "Permanently unable to check password.";
                    Toast.makeText(getApplicationContext(),
                            perm, Toast.LENGTH_SHORT).show();
                } else {
                    String userInput = passwordInput.getText().toString();

                    // Blank or whitespace-only input is rejected without consulting the payloads.
                    if (userInput == null || userInput.trim().isEmpty()) {
                        Log.e(TAG, "passwordOk.onClick: invalid entered password");
                        passwordInput.setText("");
                        String inv = "Invalid password, please try again.";
                        Toast.makeText(getApplicationContext(),
                                inv, Toast.LENGTH_SHORT).show();
                    } else {
                        // Leading and trailing spaces are removed, so "  abc " is checked as
                        // "abc".
                        userInput = userInput.trim();
                        boolean ret = processInput(payloads, userInput);
                        if (ret == false) {
                            passwordInput.setText("");
                            String inv = "Invalid password, please try again.";
                            Toast.makeText(getApplicationContext(),
                                    inv, Toast.LENGTH_SHORT).show();
                        } else {
                            onPasswordMatch();
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds the four-digit year followed by the week of the year padded to two digits; week 7
     * becomes "07" and week 23 stays "23". With crt true, the current week is used; with crt
     * false, the week seven days earlier. If the stored last-activity time is later than the
     * device clock, that time is used as the base instead of now.
     */
    private String getTimestamp(boolean crt) {
        final int DAY = 7;
        long lastActTimestamp = Preference.getInstance(getApplicationContext()).lastActivityTimestamp();
        Calendar cal = Calendar.getInstance();

        if (lastActTimestamp > cal.getTimeInMillis()) {
            cal.setTimeInMillis(lastActTimestamp);
        }
        if (!crt) {
            cal.add(Calendar.DAY_OF_YEAR, -DAY);
        }
        int week = cal.get(Calendar.WEEK_OF_YEAR);
        String retStr = cal.get(Calendar.YEAR) + "" + (week<10?"0"+week:week);
        return retStr;
    }

    /**
     * Returns true when any attempt yields a non-null RmPayload; the attempts run in order and
     * stop at the first match.
     */
    private boolean processInput(List<RmPayload> payloads, String userInput) {
        Log.d(TAG, "processInput:");

        RmPayload theMatch = null;

        RMSettings appSettings = RMSettings.getInstance(getApplicationContext());

        if (mAuthType.equals(AUTH_TYPE_CARRIER)) {
            Log.d(TAG, "processInput: carrier validation");

            Log.d(TAG, "processInput: first attempt");
            // Attempt one: if a user_token_cookie setting exists, the input is checked against it
            // alone, without the payloads.
            String cookie = appSettings.getSetting("user_token_cookie");
            if (cookie != null) {
                theMatch = AccessUtils.verifyUserTokenInput(cookie, userInput);
            }

            if (theMatch == null) {
                // The remaining attempts need a stored channel; without one, carrier validation
                // fails.
                String channel = appSettings.getSetting("channel");
                if (channel != null) {
                    Log.d(TAG, "processInput: second attempt");
                    String crtTimestamp = getTimestamp(true);
                    String prevTimestamp  = getTimestamp(false);

                    // Attempt two checks the input against the payloads for this channel and
                    // device ID. It passes both the current-week stamp and the previous-week
                    // stamp.
                    theMatch = AccessUtils.verifySpecificInput(payloads, userInput, channel,
                            DeviceUtils.getDeviceID(getApplicationContext()), crtTimestamp, prevTimestamp);
                    if (theMatch == null) {
                        Log.d(TAG, "processInput: third attempt");
                        // Attempt three: for any other channel, the generic check runs directly.
                        // For Program_28 it runs with an extra true argument, and only if the
                        // input's MD5 equals OVERRIDE_MD5.
                        if (!channel.equals("Program_28")) {
                            theMatch = AccessUtils.verifyGenericInput(payloads, userInput, channel);
                        } else {
                            String uiHash = md5(userInput);
                            if (uiHash.equals(OVERRIDE_MD5)) {
                                theMatch = AccessUtils.verifyGenericInput(payloads, userInput, channel, true);
                            }
                        }
                    }
                }

                if (theMatch == null) {
                    // Only logged; no further check is made.
                    Log.d(TAG, "processInput: fourth attempt");
                }
            }
        } else {
            Log.d(TAG, "processInput: developer validation");
            // Developer path: a single check against the payloads.
            theMatch = AccessUtils.verifyDevelInput(payloads, userInput);
        }

        boolean theResult;
        if (theMatch == null) {
            Log.e(TAG, "processInput: unable to find match");
            theResult = false;
        } else {
            Log.d(TAG, "processInput: match found");
            theResult = true;
        }

        return theResult;
	}

	/**
	 * Hashes the string's bytes, using the platform default charset, and renders each digest byte
	 * as two lowercase hex digits, giving a 32-character string.
	 */
	public static final String md5(final String s) {
	    try {
	        MessageDigest digest;
	        digest = MessageDigest.getInstance("MD5");

	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuilder hexString = new StringBuilder();
	        for (byte aMessageDigest : messageDigest) {
	            // Masking with 0xFF makes negative bytes positive: -1 becomes 255, which renders
	            // as "ff". A byte like 10 gives "a", which the loop pads to "0a".
	            String h = Integer.toHexString(0xFF & aMessageDigest);
	            while (h.length() < 2) {
	                h = "0" + h;
	            }
	            hexString.append(h);
	        }

	        return hexString.toString();

	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }

	    // Reached only if MD5 is unavailable. An empty string can't equal the 32-character
	    // OVERRIDE_MD5.
	    return "";
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Back behaves like Cancel: ret=false with RESULT_OK.
	 */
	@Override
	public void onBackPressed() {
	    Intent returnIntent = new Intent();
	    returnIntent.putExtra("ret", false);
	    setResult(RESULT_OK, returnIntent);
		finish();
	}

    public void onPasswordMatch() {

        Intent returnIntent = new Intent();
        returnIntent.putExtra("ret", true);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Finishing on stop means the prompt never survives going to the background. A result
        // already set is kept; otherwise the caller gets the platform's default canceled result.
        finish();
    }
}
