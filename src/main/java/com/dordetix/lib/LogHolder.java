package com.dordetix.lib;

import com.dordetix.Logger;

/**
 * The logger that the library's loggers write through; set by the app.
 */
public class LogHolder {
	public static Logger logger;
}
