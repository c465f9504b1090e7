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

	public static <I, O> void process(IOProcessors<I, O> io) {
		I in = null;
		O out = null;
		try {
			in = io.openIn();
			out = io.openOut();
			io.process(in, out);
			io.flush(out);
		} catch (IOException e) {
			Log.e(TAG, "I/O failed", e);
		} finally {
			if (out != null) {
				try {
					io.closeOut(out);
				} catch (IOException e) {
				}
			}
			if (in != null) {
				try {
					io.closeIn(in);
				} catch (IOException e) {
				}
			}
		}
	}
}
