/*
 * Base for command processors: execute just runs the subclass's process, and the static authorize
 * decides whether a command may run by checking supplied tokens against the stored token_cookie
 * setting. authorize gathers the non-empty inputs, verifyTokenInput tries each in turn, and
 * verifyTokenInputHelper hashes one input twice and compares it to the stored value.
 */
package com.samsung.dct.sta.micommand.processors;

import com.samsung.dct.sta.storage.RMSettings;
import com.samsung.dct.sta.utils.HashingUtils;
import com.samsung.dct.sta.utils.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class MICommandProcessor {
    private static final String LOG_TAG = MICommandProcessor.class.getSimpleName();

    /*
     * execute()
     */
    public void execute() { process(); }

    /*
     * process()
     */
    public abstract void process();
    
    /*
     * authorize()
     */
    public static boolean authorize( boolean allowNoTokenCookie, String inputToken1, String inputToken2 ) {
        Log.d( LOG_TAG, "authorize: allowNoTokenCookie=" + allowNoTokenCookie );
        
        // allowNoTokenCookie is returned only when no non-empty cookie is stored; once a cookie
        // exists, the result comes solely from token matching.
        boolean result = allowNoTokenCookie;
        
        String tokenCookie = RMSettings.getInstance().getSetting( "token_cookie" );
        if ( (tokenCookie != null) && !tokenCookie.isEmpty() ) {
            // Null or empty inputs are dropped, so with both empty the list is empty and
            // verification returns false. Example: cookie set, token1 null, token2 "x" gives a
            // one-element list.
            List<String> inputStrs = new ArrayList<String>();
            if ( (inputToken1 != null) && !inputToken1.isEmpty() ) {
                inputStrs.add( inputToken1 );
            }
            if ( (inputToken2 != null) && !inputToken2.isEmpty() ) {
                inputStrs.add( inputToken2 );
            }
            
            Log.d( LOG_TAG, "authorize: authorizing" );
            result = verifyTokenInput( tokenCookie, inputStrs );
        }
        else { Log.d( LOG_TAG, "authorize: no token" ); }
        
        return result;
    }
    
    /*
     * verifyTokenInput()
     */
    private static boolean verifyTokenInput( String token, List<String> inputStrs ) {
        Log.d( LOG_TAG, "verifyTokenInput:" );

        boolean result = false;
        
        // Inputs are tried in order and the first match stops the loop; an empty list leaves
        // result false.
        for ( String inputStr : inputStrs ) {
            if ( verifyTokenInputHelper( token, inputStr ) ) {
                result = true;
                break;
            }
        }

        return result;
    }
    
    /*
     * verifyTokenInputHelper()
     */
    private static boolean verifyTokenInputHelper( String token, String inputStr ) {
        Log.d( LOG_TAG, "verifyTokenInputHelper:" );
        
        boolean result = false;

        if ( (token != null) && !token.isEmpty() ) {
            if ( (inputStr != null) && !inputStr.isEmpty() ) {
                // The stored token is the double SHA-256 hash of the input
                String prepInputStr = HashingUtils.generate256Hash( inputStr );
                // A null from the first hash skips the second, so the null reaches the error
                // branch below and the input fails.
                if ( prepInputStr != null ) {
                    prepInputStr = HashingUtils.generate256Hash( prepInputStr );
                }
                if ( (prepInputStr != null) && !prepInputStr.isEmpty() ) {
                    // Plain String equality, so the stored value must match the hash output's
                    // exact text, including case.
                    if ( token.equals( prepInputStr ) ) {
                        Log.d( LOG_TAG, "verifyTokenInputHelper: match" );
                        result = true;
                    }
                }
                else { Log.e( LOG_TAG, "verifyTokenInputHelper: could not preprocess inputStr" ); }
            }
            else { Log.e( LOG_TAG, "verifyTokenInputHelper: inputStr invalid" ); }
        }
        else { Log.e( LOG_TAG, "verifyTokenInputHelper: tokens invalid" ); }

        return result;
    }
}
