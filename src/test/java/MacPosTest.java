/*
 * Checks that the macpos page shows a connection error while MacPosStub is down and the package
 * XML once the stub runs from ../stubs. The first assertion needs the stub not yet started in this
 * JVM.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MacPosTest {
	@Test
	public void macPosPageShowsThePackageXmlOrTheError() throws Exception {
		assertTrue(Server.get("/registrationorders/macpos/").contains("MacPOS Test<br>java.net.ConnectException"));
		MacPosStub.main(new String[] {"../stubs"});
		assertTrue(Server.get("/registrationorders/macpos/").contains("MacPOS Test<br><?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<package id=\"PKG349068726\">"));
	}
}
