package com.sec.analytics.data.collection.utils;

import android.util.Log;

import java.io.IOException;

/**
 * Runs an open-process-flush-close sequence, closing what was opened whatever fails.
 */
public class IOExceptionHandler {
	private static final String TAG = "IOExceptionHandler";

	public interface IOProcessors<I, O> {
		I openIn() throws IOException;

		O openOut() throws IOException;

		void process(I in, O out) throws IOException;

		void closeIn(I in) throws IOException;

		void closeOut(O out) throws IOException;

		void flush(O out) throws IOException;
	}

	/**
	 * @return false when any step failed
	 */
	public static <I, O> boolean process(IOProcessors<I, O> io) {
		I in = null;
		O out = null;
		boolean ok = false;
		try {
			in = io.openIn();
			out = io.openOut();
			io.process(in, out);
			io.flush(out);
			ok = true;
		} catch (IOException e) {
			Log.e(TAG, "I/O failed", e);
		} finally {
			if (out != null) {
				try {
					io.closeOut(out);
				} catch (IOException e) {
					ok = false;
				}
			}
			if (in != null) {
				try {
					io.closeIn(in);
				} catch (IOException e) {
					ok = false;
				}
			}
		}
		return ok;
	}
}
