/*
 * Tests the FastPass path over HTTP, with FastPassStub serving orders dated yesterday. The tests
 * cover downloading recent pre-orders, turning a scanned barcode into a registration, refusing
 * orders that can't be taken, sending POS data and storing pre-order status. Each test first calls
 * download, which empties the pre-orders and resets the download times. All tests share one
 * running program and its database.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.junit.Test;

import Common.CPrefs;

public class FastPassTest {
	/** A first download, as on a new machine: no pre-orders and no download times yet. */
	static void download() throws Exception {
		Server.start();
		Server.sql("DELETE FROM preorders");
		for (String pref : new String[] {"orderslastdownload", "orderslastprocessed", "orderslastrefunded"}) {
			CPrefs.setStringPref(pref, "Not Set!");
		}
		assertTrue(Server.get("/registrationorders/fastpass/").contains("Downloaded Pre Orders"));
	}
	static String preorders() throws Exception {
		// Sorting before group_concat makes the answer independent of insertion order, e.g.
		// "FP1001,FP1002,FP1005".
		return Server.sql("SELECT group_concat(barcode) FROM (SELECT barcode FROM preorders ORDER BY barcode)");
	}

	@Test
	public void downloadTakesTheMarketsRecentOrdersAndMovesPastTheNewest() throws Exception {
		download();
		// FastPassStub's FP1003 and FP1004 are not taken; the refusal test shows one as older than
		// six months and the other as belonging to market 22.
		assertEquals("FP1001,FP1002,FP1005", preorders());
		// The download time is stored URL-encoded, with colons as %3A, while the processed time
		// keeps its plain ISO form.
		assertEquals(Server.YESTERDAY + "T10%3A00%3A01.000", CPrefs.getStringPref("orderslastdownload"));
		assertEquals(Server.YESTERDAY + "T12:00:00.000Z", CPrefs.getStringPref("orderslastprocessed"));
		Server.sql("DELETE FROM preorders");
		// A second download starts from the stored times, so FP1002 is not fetched again while
		// FP1001 and FP1005 are.
		Server.get("/registrationorders/fastpass/");
		assertEquals("FP1001,FP1005", preorders());
	}
	@Test
	public void scanReturnOfADownloadedOrderRegistersItUnpaidAndGoesToTheStation() throws Exception {
		download();
		// d carries the whole scanned URL, encoded, and its last path part, FP1002, is the
		// barcode; returnloc picks the station the redirect goes to.
		String page = Server.get("/registrationorders/scanreturn/?d=https%3A%2F%2Ffastpass.example%2Fo%2FFP1002&returnloc=photostationlist");
		assertTrue(page.contains("window.location='/registrationorders/photostationconfirm/?code=FP1002'"));
		String confirm = Server.get("/registrationorders/photostationconfirm/?code=FP1002");
		assertTrue(confirm.contains("Bob"));
		// An order taken at scan is registered unpaid, at 0.0, with FastPass status pending.
		assertTrue(confirm.contains("Total Paid: </div><div class=\"formfieldvalue\">" + Server.money.format(0.0)));
		assertEquals("pending", Server.sql("SELECT fastpassstatus FROM regorders JOIN registrations USING (regid) WHERE code = 'FP1002'"));
	}
	@Test
	public void scanReturnAsksTheServerForAnOrderNotDownloaded() throws Exception {
		download();
		// With the row removed, the program has to ask FastPassStub for FP1005, which reports it
		// refunded; the registration still lands at order status 1.
		Server.sql("DELETE FROM preorders WHERE barcode = 'FP1005'");
		String page = Server.get("/registrationorders/scanreturn/?d=https%3A%2F%2Ffastpass.example%2Fo%2FFP1005");
		assertTrue(page.contains("Eve Back"));
		assertTrue(page.contains("Extra 4x6"));
		assertTrue(page.contains("FP Status: </div><div class=\"formfieldvalue\">refunded"));
		assertEquals("1", Server.status("FP1005"));
	}
	@Test
	public void scanReturnRefusesUnknownOldAndOtherMarketsOrders() throws Exception {
		download();
		// Each case pairs a barcode with the message of its 404 page; none may leave a
		// registration behind, so its status is null.
		String[][] cases = {{"FP9999", "Order Status Error"}, {"FP1003", "Order not found in last 6 months"}, {"FP1004", "Order market id does not match: 22"}};
		for (String[] c : cases) {
			HttpURLConnection page = Server.open("/registrationorders/scanreturn/?d=" + c[0]);
			assertEquals(404, page.getResponseCode());
			assertTrue(Server.read(page).contains(c[1]));
			assertNull(Server.status(c[0]));
		}
	}
	@Test
	public void posDataOfAPaidOrderSendsThePaidTotal() throws Exception {
		download();
		String page = Server.get("/registrationorders/scanreturn/?d=FP1001");
		// The paid total of 32.4 under promo SANTA10 shows on the scan page, goes into the
		// PhotoTouch-Registration header, and posdata moves the order to status 3.
		assertTrue(page.contains("Promo Code: </div><div class=\"formfield\">SANTA10"));
		assertTrue(page.contains("Total Paid: </div><div class=\"formfieldvalue\">" + Server.money.format(32.4)));
		HttpURLConnection data = Server.open("/registrationorders/posdata/?code=FP1001");
		assertTrue(Server.read(data).contains("Total Paid: </div><div class=\"formfieldvalue\">" + Server.money.format(32.4)));
		assertTrue(data.getHeaderField("PhotoTouch-Registration").contains("\"total\":32.4"));
		assertEquals("3", Server.status("FP1001"));
		// The header keeps 32.4 after the pre-order row is gone, so the total comes from the
		// stored order.
		Server.sql("DELETE FROM preorders WHERE barcode = 'FP1001'");
		data = Server.open("/registrationorders/posdata/?code=FP1001");
		Server.read(data);
		assertTrue(data.getHeaderField("PhotoTouch-Registration").contains("\"total\":32.4"));
	}
	@Test
	public void updatePreOrderStatusStoresIt() throws Exception {
		download();
		// The endpoint answers OK and writes the status into the pre-order with that barcode.
		assertEquals("OK", Server.get("/registrationorders/updatepreorderstatus/?code=FP1002&status=picked"));
		assertEquals("picked", Server.sql("SELECT status FROM preorders WHERE barcode = 'FP1002'"));
	}
}
