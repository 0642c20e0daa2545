/*
 * Runs sessionFor on a worker thread while the test plays the browser against its loopback
 * listener. Both a refused sign-in and a redirect carrying a state that sessionFor did not issue
 * must end the sign-in with an IOException whose message names that case.
 */
package com.mivitix.launcher;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class DiscordSignInTest
{
	@Test
	void aDeclinedOrForeignRedirectEndsTheSignIn() throws Exception
	{
		ExecutorService launcher = Executors.newSingleThreadExecutor();
		String[][] cases = { { "error=access_denied", "declined" }, { "code=c1&state=forged", "did not belong" } };
		for (String[] c : cases)
		{
			// The previous case's get() returned only after sessionFor stopped its listener, so
			// the fixed PORT is free for this new sign-in.
			Future<DiscordSignIn.Session> signIn = launcher.submit(() -> DiscordSignIn.sessionFor(new String[] { "--discord=42" }));
			// The browser, once the listener is up.
			for (;;)
			{
				// A refused connection means the listener is not bound yet, so the request is
				// retried every 50 ms until it is accepted.
				try
				{
					HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(DiscordSignIn.REDIRECT + "?" + c[0])).build(),
						HttpResponse.BodyHandlers.discarding());
					break;
				}
				catch (ConnectException notYet)
				{
					Thread.sleep(50);
				}
			}
			// The future wraps the IOException thrown by sessionFor in an ExecutionException.
			ExecutionException e = assertThrows(ExecutionException.class, signIn::get);
			assertTrue(e.getCause() instanceof IOException && e.getCause().getMessage().contains(c[1]), e.getCause().toString());
		}
		launcher.shutdown();
	}
}
