package com.Telvalin;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, a new one each call.
 */
final class RequestCodes
{
	private static final AtomicInteger last = new AtomicInteger(1000);

	static int next()
	{
		return last.incrementAndGet();
	}
}
