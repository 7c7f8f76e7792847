/*
 * Renders the order form by filling the {name} placeholders of regform.html with a registration's
 * fields and with its order's add-ons and text. It also appends each registration as one fully
 * quoted line to registrations.csv.
 */
package Site;

import java.io.FileWriter;
import java.io.IOException;

import Common.CLog;
import Common.CSource;
import Common.TEPReg;
import Common.TEPRegOrder;

public class Registration {
	public static String getRegForm(TEPReg reg, boolean scan, boolean kiosk, boolean manualcode) {
		// Keeps the registration's own order in the form.
		return getRegForm(reg, scan, kiosk, manualcode, false);
	}
	/** The order form filled from reg, and from its order unless neworder; kiosk: no kiosk form here, every caller passes false. */
	public static String getRegForm(TEPReg reg, boolean scan, boolean kiosk, boolean manualcode, boolean neworder) {
		// A new order, or a registration with no order attached, starts from a blank TEPRegOrder,
		// so the add-on and order-text placeholders come out empty.
		TEPRegOrder tro = neworder || reg.tro == null ? new TEPRegOrder() : reg.tro;
		String data = CSource.getSiteSource("regform.html");
		// With manual codes the code shows as a text input; otherwise it travels in a hidden
		// field.
		data = SiteWorker.replaceContent("codetype", manualcode ? "text" : "hidden", data);
		data = SiteWorker.replaceContent("scandisplay", scan ? "inline" : "none", data);
		// Values are escaped before going into the template, so quotes and brackets show as text
		// inside value attributes. A null field escapes to null, which replaceContent writes as
		// empty.
		data = SiteWorker.replaceContent("code", SiteWorker.escape(reg.code), data);
		data = SiteWorker.replaceContent("firstname", SiteWorker.escape(reg.name), data);
		data = SiteWorker.replaceContent("lastname", SiteWorker.escape(reg.lastname), data);
		data = SiteWorker.replaceContent("email", SiteWorker.escape(reg.email), data);
		data = SiteWorker.replaceContent("phone", SiteWorker.escape(reg.phone), data);
		data = SiteWorker.replaceContent("postalcode", SiteWorker.escape(reg.postalcode), data);
		data = SiteWorker.replaceContent("optin", reg.optin ? "CHECKED" : "", data);
		data = SiteWorker.replaceContent("streetaddress", SiteWorker.escape(reg.streetAddress), data);
		data = SiteWorker.replaceContent("dateofbirth", SiteWorker.escape(reg.dateOfBirth), data);
		data = SiteWorker.replaceContent("agerange", SiteWorker.escape(reg.ageRange), data);
		data = SiteWorker.replaceContent("partysize", SiteWorker.escape(reg.partySize), data);
		data = SiteWorker.replaceContent("childname", SiteWorker.escape(reg.childName), data);
		data = SiteWorker.replaceContent("orderedaddons", SiteWorker.escape(tro.addonsString), data);
		data = SiteWorker.replaceContent("ordertext", SiteWorker.escape(tro.ordertext), data);
		return data;
	}
	public static void saveRegistrationToCSV(TEPReg reg) {
		String[] values = {reg.code, reg.name, reg.lastname, reg.email, reg.phone, reg.postalcode, reg.optin ? "yes" : "no",
				reg.streetAddress, reg.dateOfBirth, reg.ageRange, reg.partySize, reg.childName};
		StringBuilder line = new StringBuilder();
		for (String value : values) {
			// Each field is quoted and inner quotes are doubled: Jo "JJ" becomes "Jo ""JJ""", and
			// null becomes "". A comma goes before every field except the first.
			line.append(line.length() == 0 ? "\"" : ",\"").append(value == null ? "" : value.replace("\"", "\"\"")).append('"');
		}
		// Opens the file in append mode for each call and writes one line; a write error is
		// logged, not thrown.
		try (FileWriter out = new FileWriter("registrations.csv", true)) {
			out.write(line + "\n");
		} catch (IOException e) {
			CLog.logStackTrace(e);
		}
	}
}
