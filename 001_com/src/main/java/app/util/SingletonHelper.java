/*
 * Lazily creates one shared SingletonHelper on the first getInstance call and returns it
 * afterwards.
 */
package app.util;

public final class SingletonHelper
{
	private static SingletonHelper instance;

	private SingletonHelper()
	{

	}

	public static SingletonHelper getInstance()
	{
		if (instance == null)
		{
			instance = new SingletonHelper();
		}
		return instance;
	}

	public void handle(Object data)
	{

	}
}
