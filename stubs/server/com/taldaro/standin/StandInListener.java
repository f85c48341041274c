// Stand-in of the app's servers: a JUnit listener (surefire registers it) that starts the stand-in
// server when a test run starts and stops it when the run finishes.
package com.taldaro.standin;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

@RunListener.ThreadSafe
public class StandInListener extends RunListener {
	@Override
	public void testRunStarted(Description description) {
		try {
			StandIn.start();
		} catch (RuntimeException e) {
			System.err.println(e.getMessage());
			throw e;
		}
	}

	@Override
	public void testRunFinished(Result result) {
		StandIn.stop();
	}
}
