/*
 * Checks the pages that need no stored order: the new order form and where its save and cancel
 * lead, the saved notice, the scan page's return header, the note form, the search forms and the
 * 404 answer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class PagesTest {
	@Test
	public void newOrderFormListsGroupsPackagesAddonsAndCancelFollowsReturnloc() throws Exception {
		// returnloc sets both the form's save action and its CANCEL target; without returnloc,
		// CANCEL goes back to /registrationorders/.
		String form = Server.get("/registrationorders/?returnloc=photostationlist");
		assertTrue(form.contains("showPackages(\"Photo-Packages_group\")"));
		assertTrue(form.contains("selectPackage(\"P2\")'>Family Pack<br>" + Server.money.format(25.0)));
		assertTrue(form.contains("selectPackage(\"A1\")'>Ornament"));
		assertTrue(form.contains("action=\"/registrationorders/save/?returnloc=photostationlist\""));
		assertTrue(form.contains("window.location='/registrationorders/photostationlist'\">CANCEL"));
		assertTrue(Server.get("/registrationorders/?returnloc=poslist").contains("window.location='/registrationorders/poslist'\">CANCEL"));
		assertTrue(Server.get("/registrationorders/").contains("window.location='/registrationorders/'\">CANCEL"));
	}
	@Test
	public void confirmSaveSaysSaved() throws Exception {
		assertTrue(Server.get("/registrationorders/confirmsave/").contains("Registration Saved!"));
	}
	@Test
	public void scanPageTellsPhotoTouchWhereToReturn() throws Exception {
		HttpURLConnection scan = Server.open("/registrationorders/scan/");
		assertTrue(Server.read(scan).contains("action=\"/registrationorders/scanreturn/\""));
		// The header gives the return path with the literal [code] as its d value.
		assertEquals("/registrationorders/scanreturn/?d=[code]", scan.getHeaderField("PhotoTouch-Scan-Return"));
	}
	@Test
	public void addNoteForm() throws Exception {
		assertTrue(Server.get("/registrationorders/addnote/").contains("name=\"notes\""));
	}
	@Test
	public void searchFormsAndDatesFromTwoHoursAgoToAnHourAhead() throws Exception {
		assertTrue(Server.get("/registrationorders/searchldb/").contains("Enter Search Criteria"));
		String form = Server.get("/registrationorders/searchdt/");
		long now = System.currentTimeMillis();
		// The start hour defaults to two hours back, 7200000 ms. The end day defaults to one hour
		// ahead, 3600000 ms, which shows the next day during the last hour before midnight.
		assertTrue(form.contains("name=\"shh\" size=\"2\" value=\"" + new SimpleDateFormat("HH").format(new Date(now - 7200000)) + "\""));
		assertTrue(form.contains("name=\"edd\" size=\"2\" value=\"" + new SimpleDateFormat("dd").format(new Date(now + 3600000)) + "\""));
	}
	@Test
	public void otherPathsAnswer404() throws Exception {
		// /kiosk/ is a path the program doesn't serve, and the 404 page names it.
		HttpURLConnection page = Server.open("/kiosk/");
		assertEquals(404, page.getResponseCode());
		assertTrue(Server.read(page).contains("Page not found: /kiosk/"));
	}
}
