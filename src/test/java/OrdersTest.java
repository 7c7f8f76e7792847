/*
 * Drives orders through the stations over HTTP and checks the stored status. A save gives status
 * 1, or 0 with the elf station on; the elf station then gives 1, the photo station 2, the POS 3
 * and a cancel 9. The tests also cover the one-day and ninety-day searches, manual codes and
 * escaping of form text. save posts the form with fixed fields plus extra pairs, code pulls the
 * order code from the answer, and Server.status reads the status from bamboo.db.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import Common.CPrefs;

public class OrdersTest {
	/** Saves an order through the form's POST, as the counter does; answers the page. */
	static String save(String returnloc, String name, String... more) throws Exception {
		// phone is 555 plus the name's length, so Saul and Posy both give 5554. childname,
		// agerange and ordertext hold one entry per child, split by semicolons: Elfie is 6 and
		// wants a pony and a kite, Max is 4 and wants a robot.
		String[] fields = {"firstname", name, "lastname", "Kid", "email", name.toLowerCase() + "@example.com", "phone", "555" + name.length(),
				"childname", name + ";Max", "agerange", "6;4", "orderedpackages", "P1,P2", "orderedaddons", "A1", "ordertext", "pony,kite;robot"};
		// Extra name, value pairs go after the fixed ones, e.g. "code", "MAN001".
		String[] all = Arrays.copyOf(fields, fields.length + more.length);
		System.arraycopy(more, 0, all, fields.length, more.length);
		return Server.post("/registrationorders/save/?returnloc=" + returnloc, all);
	}
	static String code(String page) {
		// The code appears either in the confirm page's Code field or in a code= parameter of a
		// redirect; whichever group matched holds it.
		Matcher m = Pattern.compile("Code:</div><div class=\"formfield\">([A-Z0-9]+)<|code=([A-Z0-9]+)").matcher(page);
		assertTrue(page, m.find());
		return m.group(1) != null ? m.group(1) : m.group(2);
	}
	static String saved(String name) throws Exception {
		// returnloc %20 decodes to a space, which names no station.
		return code(save("%20", name));
	}

	@Test
	public void saveStoresTheOrderAtStatusOneAndShowsItsTotal() throws Exception {
		String page = save("%20", "Saul");
		String code = code(page);
		assertTrue(code.matches("[A-Z0-9]{6}"));
		// P1, P2 and A1 together come to 50.0.
		assertTrue(page.contains("Total: </div><div class=\"formfieldvalue\">" + Server.money.format(50.0)));
		assertEquals("1", Server.status(code));
		// The CSV line starts with the quoted code and then the first name, as
		// saveRegistrationToCSV writes it.
		assertTrue(Files.readString(Paths.get("registrations.csv")).contains("\"" + code + "\",\"Saul\""));
	}
	@Test
	public void saveFromPosRedirectsToPosConfirm() throws Exception {
		String page = save("poslist", "Pia");
		assertTrue(page.contains("window.location='/registrationorders/posconfirm/?code="));
		String code = code(page);
		assertTrue(Server.get("/registrationorders/posconfirm/?code=" + code).contains("Pia Kid"));
	}
	@Test
	public void manualCodeIsTakenAndADuplicateIsRefused() throws Exception {
		// manualcode is a pref of the one running program shared by all tests, so the finally
		// block resets it whatever the outcome.
		CPrefs.setStringPref("manualcode", "true");
		try {
			assertEquals("MAN001", code(save("%20", "Manny", "code", "MAN001")));
			// The second save with MAN001 changes no row, the page shows the error, and the count
			// stays at 1.
			assertTrue(save("%20", "Other", "code", "MAN001").contains("There was an error saving"));
			assertEquals("1", Server.sql("SELECT count(*) FROM registrations WHERE code = 'MAN001'"));
		} finally {
			CPrefs.setStringPref("manualcode", "false");
		}
	}
	@Test
	public void editFillsTheFormAndSelectsItsPackages() throws Exception {
		String code = saved("Eddie");
		String form = Server.get("/registrationorders/editregorder/?code=" + code + "&confloc=pos");
		assertTrue(form.contains("name=\"firstname\" value=\"Eddie\""));
		assertTrue(form.contains("name=\"code\" value=\"" + code + "\""));
		// Each stored package gets its own selectPackage line, in stored order.
		assertTrue(form.contains("selectPackage(\"P1\")\nselectPackage(\"P2\")"));
		assertTrue(form.contains("/registrationorders/updateregorder/?confloc=pos"));
		assertTrue(form.contains("window.location='/registrationorders/posconfirm/?code=" + code + "'\">CANCEL"));
	}
	@Test
	public void quotesAndBracketsInTheFormAreShownAsText() throws Exception {
		String page = Server.post("/registrationorders/save/?returnloc=%20", "firstname", "Jo \"JJ\"", "lastname", "<Kid>", "email", "jo@example.com", "orderedpackages", "P1");
		// escape turns the quotes and brackets into entities on the confirm page, in the station
		// list and in the edit form's value attribute.
		assertTrue(page.contains("Jo &quot;JJ&quot; &lt;Kid&gt;"));
		assertTrue(Server.get("/registrationorders/photostationlist/").contains("Jo &quot;JJ&quot;  (jo@example.com)"));
		assertTrue(Server.get("/registrationorders/editregorder/?code=" + code(page) + "&confloc=pos").contains("value=\"Jo &quot;JJ&quot;\""));
	}
	@Test
	public void updateStoresTheChangesAndGoesBackToTheStation() throws Exception {
		String code = saved("Uma");
		// The update changes the order to D1 with no add-ons, totalling 15.0, renames the
		// registration and leaves its status at 1; confloc picks the confirm page to return to.
		String page = Server.post("/registrationorders/updateregorder/?confloc=photostation", "code", code, "firstname", "Umberto",
				"lastname", "Kid", "orderedpackages", "D1", "orderedaddons", "", "ordertext", "train");
		assertTrue(page.contains("/registrationorders/photostationconfirm/?code=" + code));
		assertTrue(page.contains("Total: </div><div class=\"formfieldvalue\">" + Server.money.format(15.0)));
		assertEquals("Umberto", Server.sql("SELECT name FROM registrations WHERE code = '" + code + "'"));
		assertEquals("1", Server.status(code));
	}
	@Test
	public void elfStationListsNewOrdersAndPutsThemOnSantasLap() throws Exception {
		// With the elf station on, a save waits at status 0 for the elf list.
		CPrefs.setStringPref("orderselfstation", "true");
		String code;
		try {
			code = saved("Elfie");
		} finally {
			CPrefs.setStringPref("orderselfstation", "false");
		}
		assertEquals("0", Server.status(code));
		assertTrue(Server.get("/registrationorders/elflist/").contains("elfconfirm/?code=" + code));
		assertTrue(Server.get("/registrationorders/searchelflist/?searchfield=elfie@").contains("elfconfirm/?code=" + code));
		assertTrue(Server.get("/registrationorders/elfconfirm/?code=" + code).contains("/registrationorders/elfdata/?code=" + code));
		HttpURLConnection data = Server.open("/registrationorders/elfdata/?code=" + code);
		assertTrue(Server.read(data).contains("DONE"));
		assertTrue(data.getHeaderField("PhotoTouch-Registration").contains("\"code\":\"" + code + "\""));
		assertEquals("1", Server.status(code));
		String santa = Server.get("/registrationam/santa/");
		// The santa page pairs each child with its age and its own wish list, split at the
		// semicolons.
		assertTrue(santa.contains("<h4>Elfie, 6</h4>"));
		assertTrue(santa.contains("<li>pony</li><li>kite</li>"));
		assertTrue(santa.contains("<h4>Max, 4</h4>"));
		assertTrue(santa.contains("<li>robot</li>"));
	}
	@Test
	public void photoStationListsSearchesAndMovesToStatusTwo() throws Exception {
		String code = saved("Phoebe");
		assertTrue(Server.get("/registrationorders/photostationlist/").contains("photostationconfirm/?code=" + code));
		assertTrue(Server.get("/registrationorders/searchphotolist/?searchfield=" + code).contains("Phoebe (phoebe@example.com)"));
		assertTrue(Server.get("/registrationorders/photostationconfirm/?code=" + code).contains("photostationdata/?code=" + code));
		HttpURLConnection data = Server.open("/registrationorders/photostationdata/?code=" + code);
		Server.read(data);
		assertTrue(data.getHeaderField("PhotoTouch-Registration").contains("\"packages\":\"P1,P2\""));
		assertEquals("2", Server.status(code));
	}
	@Test
	public void listsAndShortSearchesCoverADayLongSearchesNinetyDays() throws Exception {
		String code = saved("Olga");
		// Both the registration and its order are backdated two days, past the one-day window of
		// the lists and short searches.
		Server.sql("UPDATE registrations SET created = datetime('now', '-2 days') WHERE code = '" + code + "'");
		Server.sql("UPDATE regorders SET created = datetime('now', '-2 days') WHERE regid = (SELECT regid FROM registrations WHERE code = '" + code + "')");
		assertFalse(Server.get("/registrationorders/photostationlist/").contains(code));
		assertTrue(Server.get("/registrationorders/searchphotolist/?searchfield=olga").contains("No Results Found"));
		assertTrue(Server.get("/registrationorders/searchphotolistlong/?searchfield=olga").contains("photostationconfirm/?code=" + code));
		assertTrue(Server.get("/registrationorders/searchposlistlong/?searchfield=olga").contains("posconfirm/?code=" + code));
		// Only the registration is moved 91 days back, past the long searches' 90 days.
		Server.sql("UPDATE registrations SET created = datetime('now', '-91 days') WHERE code = '" + code + "'");
		assertTrue(Server.get("/registrationorders/searchposlistlong/?searchfield=olga").contains("No Results Found"));
	}
	@Test
	public void posListsSearchesAndMovesToStatusThree() throws Exception {
		String code = saved("Posy");
		// Passing the photo station first puts the order at status 2 before the POS.
		Server.get("/registrationorders/photostationdata/?code=" + code);
		assertTrue(Server.get("/registrationorders/poslist/").contains("posconfirm/?code=" + code));
		assertTrue(Server.get("/registrationorders/searchposlist/?searchfield=5554").contains("posconfirm/?code=" + code));
		// A short search with no match offers the long search, keeping O%27Neil encoded inside the
		// JavaScript string.
		assertTrue(Server.get("/registrationorders/searchposlist/?searchfield=O%27Neil").contains("searchposlistlong/?searchfield=O%27Neil'"));
		String confirm = Server.get("/registrationorders/posconfirm/?code=" + code);
		assertTrue(confirm.contains("Total: </div><div class=\"formfieldvalue\">" + Server.money.format(50.0)));
		assertTrue(confirm.contains("posdata/?code=" + code));
		HttpURLConnection data = Server.open("/registrationorders/posdata/?code=" + code);
		Server.read(data);
		assertTrue(data.getHeaderField("PhotoTouch-Registration").contains("\"code\":\"" + code + "\""));
		assertEquals("3", Server.status(code));
	}
	@Test
	public void cancelSetsStatusNineAndTheOrderLeavesTheLists() throws Exception {
		String code = saved("Cass");
		assertTrue(Server.get("/registrationorders/cancel/?code=" + code).contains("Registration Cancelled!"));
		assertEquals("9", Server.status(code));
		assertFalse(Server.get("/registrationorders/photostationlist/").contains(code));
	}
}
