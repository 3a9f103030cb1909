/*
 * Keeps one process-wide Application reference; setApplication must run before getApplication,
 * which throws IllegalArgumentException while the reference is still null.
 */
package app.util;

import android.app.Application;

/**
 * 实现全局保存Application的引用
 */
public class AppHolder
{
	private static Application application;

	public static void setApplication(Application application)
	{
		AppHolder.application = application;
	}

	public static Application getApplication()
	{
		if (application != null)
		{
			return application;
		}

		throw new IllegalArgumentException("Initialize BaseUtils with invoke init()");
	}
}
