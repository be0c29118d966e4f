package com.zaldelin.chmreaderlib;

import android.util.Log;

import com.dordetix.Logger;

// Logger that writes its messages to the Android log under its tag.
public class TaggedLogger extends Logger {
	
	public TaggedLogger() {}
	
	public TaggedLogger(String tag) {
		super(tag);
	}
	
	/**
	 * Returns a new logger; this one keeps its tag.
	 */
	@Override
	public Logger forTag(String tag) {
		return new TaggedLogger(tag);
	}
	
	@Override
	public void log(String message) {
		// Everything is logged at info level.
		Log.i(this.tag, message);
	}

}
