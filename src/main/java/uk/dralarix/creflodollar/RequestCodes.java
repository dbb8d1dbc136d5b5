package uk.dralarix.creflodollar;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, a new one each call, so that no two of them match
 * and replace each other.
 */
public final class RequestCodes
{
	/**
	 * Starts above the screens' fixed request codes.
	 */
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	private RequestCodes()
	{
	}

	public static int next()
	{
		return lastCode.incrementAndGet();
	}
}
