/*
 * Handles two concerns: posting delayed timeout messages to a caller's Handler, and mapping
 * failures to error codes and localized messages. init(Context) fills the message table from
 * resources; until it runs, getErrorMessage returns null for every code.
 */
package com.solvitor.smartzone.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.solvitor.smartzone.R;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;

public class NetworkErrors {

    public static final long SHORT_DELAY_MS = 5 * 1000;
    public static final long LONG_DELAY_MS = 10 * 1000;
    
    /**
     * Message what-codes that the caller's Handler receives after SHORT_DELAY_MS (5 s) or
     * LONG_DELAY_MS (10 s).
     */
    public static final int MSG_SHORT_TIMEOUT = 2000;

    public static final int MSG_LONG_TIMEOUT = 2001;

    public static final int STATUS_SUCCESS = 1;
    
    public static final int ERROR_GENERIC = -9999;
    public static final int ERROR_TIMEOUT = -9998;
    public static final int ERROR_NET_TIMEOUT = -9997;
    public static final int ERROR_SERVER = -9996;
    
    
    private static String defaultErrorMessage;
    
    private static HashMap<Integer, String> errorMessages = new HashMap<Integer, String>();

    public static void scheduleShortTimeout(Handler handler) {
        if (handler != null) {
            // Removing pending copies first restarts the countdown, so repeated calls leave one
            // message due 5 s after the latest call.
            handler.removeMessages(MSG_SHORT_TIMEOUT);
            handler.sendEmptyMessageDelayed(MSG_SHORT_TIMEOUT, SHORT_DELAY_MS);
        }
    }

    public static void scheduleLongTimeout(Handler handler) {
        if (handler != null) {
            handler.removeMessages(MSG_LONG_TIMEOUT);
            handler.sendEmptyMessageDelayed(MSG_LONG_TIMEOUT, LONG_DELAY_MS);
        }
    }

    public static void cancelShortTimeout(Handler handler) {
        if (handler != null) {
            handler.removeMessages(MSG_SHORT_TIMEOUT);
        }
    }
    
    public static void cancelLongTimeout(Handler handler) {
        if (handler != null) {
            handler.removeMessages(MSG_LONG_TIMEOUT);
        }
    }

    
    public static void init(Context context) {
    	Resources res = context.getResources();
    	defaultErrorMessage = res.getString(R.string.error_unknown);
        errorMessages.put(ERROR_TIMEOUT, res.getString(R.string.error_time_out));
        errorMessages.put(ERROR_NET_TIMEOUT, res.getString(R.string.error_net_time_out));
        errorMessages.put(ERROR_SERVER, res.getString(R.string.error_server_error));
    }
    
    public static int classifyError(Throwable tr) {
    	int errorCode =  ERROR_GENERIC;
    	if (tr != null) {
    		// SocketTimeoutException is itself an IOException, so it is tested first to get
    		// ERROR_NET_TIMEOUT rather than ERROR_SERVER; null and other throwables give
    		// ERROR_GENERIC.
    		if (tr instanceof SocketTimeoutException) {
    			errorCode = ERROR_NET_TIMEOUT;
    		} else if (tr instanceof IOException) {
    			errorCode = ERROR_SERVER;
    		}
    	}
    	return errorCode;
    }

    public static String getErrorMessage(int errorCode) {
    	// Codes with no table entry, such as ERROR_GENERIC, fall back to the error_unknown text.
    	String errorMessage = errorMessages.get(errorCode);
    	return errorMessage == null ? defaultErrorMessage : errorMessage;
    }
}
