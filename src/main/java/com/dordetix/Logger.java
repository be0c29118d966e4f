package com.dordetix;

import com.dordetix.lib.LogHolder;

/**
 * Logger of the library. A logger made by getLogger hands its messages to LogHolder.logger, which
 * the app sets; until then they are dropped.
 */
public class Logger {
	public String tag;

	public Logger() {
	}

	public Logger(String tag) {
		this.tag = tag;
	}

	public static Logger getLogger(String tag) {
		return new Logger(tag);
	}

	public Logger forTag(String tag) {
		return new Logger(tag);
	}

	public void log(String message) {
		if (LogHolder.logger != null) {
			LogHolder.logger.forTag(tag).log(message);
		}
	}

	public void debug(String message) {
		log(message);
	}

	public void info(String message) {
		log(message);
	}

	public void trace(String message) {
		log(message);
	}

	public void verbose(String message) {
		log(message);
	}
}
