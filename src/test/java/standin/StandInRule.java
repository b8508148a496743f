package standin;

import org.junit.rules.ExternalResource;

/**
 * Brings the stand-in servers (stubs/standin/StandInServer) up, with a fresh catalogue, before each
 * test and down after it: {@code @Rule public StandInRule server = new StandInRule();}
 */
public class StandInRule extends ExternalResource {

	@Override
	protected void before() throws Throwable {
		StandInServer.start();
	}

	@Override
	protected void after() {
		// ExternalResource calls this even after a failed test, so the servers never outlive it.
		StandInServer.stop();
	}
}
