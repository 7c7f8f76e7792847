/*
 * Serves the registration-and-order web pages, picking a page from the action in the request path
 * and building HTML from site templates, database records and preferences. Registrations move
 * through list, confirm and data pages that set a numeric order status, so a record found on one
 * list leaves it and can show up on a later list. Prepaid orders come in two ways:
 * downloadPreOrders saves remote market orders locally and keeps a per-metric timestamp cursor in
 * preferences, while the scanreturn action reads a saved payload or asks the remote service
 * directly. Every page starts from a header template, gets content through placeholder
 * replacement, and is sent with a footer.
 */
package Site;

import Bamboo.Bamboo_2;

import Common.CDatabase;
import Common.CJson;
import Common.CLog;
import Common.CNetwork;
import Common.CPrefs;
import Common.CRegPackage;
import Common.CSource;
import Common.RequestObject;
import Common.TEPReg;
import Common.TEPRegAddon;
import Common.TEPRegGroupProduct;
import Common.TEPRegOrder;
import Common.TEPRegPackage;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;

import javax.swing.DefaultListModel;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class Registrationorders {
	/**
	 * One currency formatter in the default locale, shared by every rendering method here; in a US
	 * locale a price of 12.5 shows as "$12.50".
	 */
	static NumberFormat formatter = NumberFormat.getCurrencyInstance();
	/**
	 * Single entry point for every /registrationorders request. The lowercased last path segment
	 * picks the case, and each case sends exactly one response or hands off to a helper that does.
	 */
	public static void go(Request request, Response response) {
		String data = null;
        String action = CNetwork.getAction(request.getPath());
        String scanheader = CNetwork.getHeader(request, "PhotoTouch-Scan");
        String useragent = CNetwork.getHeader(request, "User-agent");
        // The page works in scan mode when the PhotoTouch-Scan header says "yes" (any case).
        // Without that header, scan mode is still on when the user agent contains PTBrowser.
        boolean scan = scanheader == null ? false:scanheader.equalsIgnoreCase("yes");
        boolean ua = useragent == null ? false : useragent.contains("PTBrowser");
        // The result is that scan is true if either signal is present.
        if (!scan && ua) {
        	scan = ua;
        }
        // A missing action falls through to the registration form in the default branch.
        if (action == null) action = "default";
        action = action.toLowerCase();
		// Most branches append to this header; santa and scan overwrite data with their own
		// headers instead.
		data = CSource.getSiteSource("regheader.html");
        switch (action) 
        {
        	case "fastpass":
	        {
	        	// Runs the full pre-order download, which is synchronous, before replying, so the
	        	// response waits on every remote call it makes.
	        	downloadPreOrders();
	        	data += "Downloaded Pre Orders";
	        	CNetwork.send(response, data, 200);
	            break;
	        	
	        }
        	case "macpos":
	        {
	        	data += "MacPOS Test<br>";
	        	// Appends the raw body returned by the test GET without escaping it.
	        	data += macPOSTest();
	        	CNetwork.send(response, data, 200);
	            break;
	        	
	        }
		case "searchldb":
	    {
	    	data += CSource.getSiteSource("searchldb.html");
	    	// The search page is sent with a prompt in the content placeholder and no footer.
	    	data = SiteWorker.replaceContent("reglistcontent", "Enter Search Criteria", data);
			CNetwork.send(response, data, 200);
	        break;
	    }
		case "searchdt":
	    {
	    	// Appends a form whose start and end fields are filled from the current time; see
	    	// searchByDateForm.
	    	data += searchByDateForm();
			CNetwork.send(response, data, 200);
	        break;
	    }
		case "resultsdt":
	    {
	    	data += "results";
			CNetwork.send(response, data, 200);
	        break;
	    }
		case "elflist":
	    {
	    	data += CSource.getSiteSource("elflist.html");
	    	// Lists orders at level 0, linking each to elfconfirm, and the page reloads itself
	    	// every 10000 so new arrivals appear.
	    	data = SiteWorker.replaceContent("reglistcontent", displayPhotoListRegs(0, "elfconfirm"), data);
				data += "<script type=\"text/javascript\" language=\"javascript\">setRefresh(\"/registrationorders/elflist/\",10000)</script>";
			data += CSource.getFooter(Bamboo_2.networkOnline);
			CNetwork.send(response, data, 200);
	        break;
	    }
		case "searchelflist":
	    {
	    	data += CSource.getSiteSource("elflist.html");
	    	String esrchqry = CNetwork.getQuery("searchfield", request);
	    	// Search results link back to elfconfirm, and their cancel button returns to elflist.
	    	data = SiteWorker.replaceContent("reglistcontent", displayPhotoListSearch(esrchqry, "elfconfirm", "elflist"), data);
	    	data += CSource.getFooter(Bamboo_2.networkOnline);
			CNetwork.send(response, data, 200);
	        break;
	    }
		case "elfconfirm":
	    {
	    	data += CSource.getSiteSource("photostationconfirm.html");
	    	String eregcode =  CNetwork.getQuery("code", request);
	    	// Passing goname "elf" makes the CANCEL and CONFIRM buttons point at
	    	// /registrationorders/elflist/ and /registrationorders/elfdata/.
	    	data = SiteWorker.replaceContent("reglistcontent", displayPhotoListConfirm(eregcode, false, "elf"), data);
	    	data = SiteWorker.replaceContent("regcode", eregcode, data);
	    	data += CSource.getFooter(Bamboo_2.networkOnline);
			CNetwork.send(response, data, 200);
	        break;
	    }
		case "elfdata":
	    {
	    	String edcode =  CNetwork.getQuery("code", request);
	    	// Assumes the code exists, because fields of the returned registration and order are
	    	// read without a null check.
	    	TEPReg etrr = CDatabase.getRegistration(edcode);
	    	TEPRegOrder etror = CDatabase.getRegistrationOrder(etrr.regid);
	    	etror.populatePackages();
	    	data += CSource.getSiteSource("photostationconfirm.html");
	    	data = SiteWorker.replaceContent("reglistcontent", displayPhotoListConfirm(edcode, true, "elf"), data);
	    	data = SiteWorker.replaceContent("regcode", edcode, data);
	    	// Confirming here sets the order status to 1 and also sets the Santa's-lap flag to 1.
	    	// The page is rendered with done=true, so only a DONE button shows.
	    	CDatabase.updateRegOrderStatus(etrr.code, 1);
	    	CDatabase.updateRegOrderSantasLap(etrr.code, 1);
	    	data += CSource.getFooter(Bamboo_2.networkOnline);
			// Sends the page together with the registration and its populated order rather than
			// through the plain send used elsewhere.
			CNetwork.sendRegistration(response, data, etrr, etror, "text/html", 200);
	        break;
	    }
		case "photostationlist":
	    {
	    	data += CSource.getSiteSource("photostationlist.html");
	    	// The photo station list shows level 1 orders, which matches the status that elfdata
	    	// writes.
	    	data = SiteWorker.replaceContent("reglistcontent", displayPhotoListRegs(1), data);
				data += "<script type=\"text/javascript\" language=\"javascript\">setRefresh(\"/registrationorders/photostationlist/\",10000)</script>";
	    	data += CSource.getFooter(Bamboo_2.networkOnline);
			CNetwork.send(response, data, 200);
	        break;
	    }
	    	case "searchphotolist":
	    {
	    	data += CSource.getSiteSource("photostationlist.html");
	    	String srchqry = CNetwork.getQuery("searchfield", request);
	    	// A short search links each match to photostationconfirm.
	    	data = SiteWorker.replaceContent("reglistcontent", displayPhotoListSearch(srchqry), data);
	    	data += CSource.getFooter(Bamboo_2.networkOnline);
			CNetwork.send(response, data, 200);
	        break;
	    }
		case "searchphotolistlong":
	    {
	    	data += CSource.getSiteSource("photostationlist.html");
	    	String lsrchqry = CNetwork.getQuery("searchfield", request);
	    	// The long search passes 90 as an extra argument to searchRegs.
	    	data = SiteWorker.replaceContent("reglistcontent", displayPhotoListSearchLong(lsrchqry), data);
	    	data += CSource.getFooter(Bamboo_2.networkOnline);
			CNetwork.send(response, data, 200);
	        break;
	    }
		case "photostationconfirm":
	    {
	    	data += CSource.getSiteSource("photostationconfirm.html");
	    	String regcode =  CNetwork.getQuery("code", request);
	    	// Shows the registration with CANCEL and CONFIRM buttons built from the default goname
	    	// "photostation".
	    	data = SiteWorker.replaceContent("reglistcontent", displayPhotoListConfirm(regcode), data);
	    	data = SiteWorker.replaceContent("regcode", regcode, data);
	    	data += CSource.getFooter(Bamboo_2.networkOnline);
			CNetwork.send(response, data, 200);
	        break;
	    }
		case "photostationdata":
	    {
	    	String dcode =  CNetwork.getQuery("code", request);
	    	TEPReg trr = CDatabase.getRegistration(dcode);
	    	TEPRegOrder tror = CDatabase.getRegistrationOrder(trr.regid);
	    	tror.populatePackages();
	    	data += CSource.getSiteSource("photostationconfirm.html");
	    	data = SiteWorker.replaceContent("reglistcontent", displayPhotoListConfirm(dcode, true), data);
	    	data = SiteWorker.replaceContent("regcode", dcode, data);
	    	// Confirming at the photo station sets status 2, the level that poslist passes to
	    	// recentRegOrders.
	    	CDatabase.updateRegOrderStatus(trr.code, 2);
	    	data += CSource.getFooter(Bamboo_2.networkOnline);
			CNetwork.sendRegistration(response, data, trr, tror, "text/html", 200);
	        break;
	    }
		case "santa":
	    {
	    	// Uses its own header and refreshes every 5000 through a /registrationam path rather
	    	// than this one.
	    	data = CSource.getSiteSource("regheader-am.html");
	    	data += displaySantaReg();
			data += CSource.getFooter(Bamboo_2.networkOnline);
			data += "<script type=\"text/javascript\" language=\"javascript\">setRefresh(\"/registrationam/santa/\",5000)</script>";
			CNetwork.send(response, data, 200);
			break;
	    }
		case "editregorder":
	    {
	    	// Passes the current header-only page to editRegOrder, which finishes and sends it.
	    	editRegOrder(request, response, data, scan);
	    	break;
	    }
		case "updateregorder":
	    {
	    	try {
	        	TEPReg reg = new TEPReg();
	        	// The confirm location comes from the query string, while every field below comes
	        	// from the multipart body.
	        	String uconfloc = CNetwork.getQuery("confloc", request);
	        	reg.code = CNetwork.getPart("code", request);
				reg.email = CNetwork.getPart("email", request);
				// A first name longer than one character wins; a one-character or empty firstname
				// falls back to the name part. For example, "A" uses name.
				reg.name = CNetwork.getPart("firstname", request).length()>1?CNetwork.getPart("firstname", request):CNetwork.getPart("name", request);
				reg.lastname = CNetwork.getPart("lastname", request);
				reg.phone = CNetwork.getPart("phone", request);
				reg.postalcode = CNetwork.getPart("postalcode", request);
				// Opt-in is true only when the part is present and equals "yes" in any case.
				reg.optin = CNetwork.getPart("optin", request) !=null && CNetwork.getPart("optin", request).equalsIgnoreCase("yes");
				reg.streetAddress = CNetwork.getPart("streetaddress", request);
				reg.dateOfBirth = CNetwork.getPart("dateofbirth", request);
				reg.ageRange = CNetwork.getPart("agerange", request);
				reg.partySize = CNetwork.getPart("partysize", request);
				reg.childName = CNetwork.getPart("childname", request);
				// The record is written to the CSV file before the database update, so a failure
				// in the update still leaves a CSV row.
				Registration.saveRegistrationToCSV(reg);
				CDatabase.updateRegistration(reg);
				// Fetches the registration again by code to get the regid that the updated order
				// must carry.
				int updateregid = CDatabase.getRegistration(reg.code).regid;

				TEPRegOrder tro = new TEPRegOrder();
				tro.regid = updateregid;
				// Ordered packages and addons arrive as strings from the form and are stored as
				// given.
				tro.packagesString = CNetwork.getPart("orderedpackages", request);
				tro.addonsString = CNetwork.getPart("orderedaddons", request);
				tro.ordertext = CNetwork.getPart("ordertext", request);
				CDatabase.updateRegistrationOrder(tro);
				// Only "photostation" and "pos" add a redirect back to their confirm page; any
				// other non-empty value just shows the confirmation.
				if (uconfloc !=null && uconfloc.length()>1) {
					if (uconfloc.equalsIgnoreCase("photostation")) {
						data += SiteWorker.redirect("/registrationorders/photostationconfirm/?code="+reg.code, 10);
				 	} else if (uconfloc.equalsIgnoreCase("pos")) {
				 		data += SiteWorker.redirect("/registrationorders/posconfirm/?code="+reg.code, 10);
				 	}
				} 
				// The confirmation lists the submitted registration and order after the redirect
				// markup.
				data += CSource.getSiteSource("regorderconfirm.html");
				data = SiteWorker.replaceContent("reglistcontent", displayRegOrderConfirmation(reg, tro), data);
				data = SiteWorker.replaceContent("regcode", reg.code, data);
	        } catch (Exception ex) {
	        	// Any failure in the update path is logged and replaced by an error box that
	        	// redirects to the form.
	        	CLog.log(ex.toString());
	            CLog.logStackTrace(ex);
				data += "<div class=\"formbox\">\n" + 
						"    <div class=\"formrow\">\n" + 
						"        <div class=\"formtitle\">\n" + 
						"            There was an error saving your registration data.  Please try again.\n" + 
						"        </div>\n" + 
						"    </div>" + 
						"</div><br>";
				data += SiteWorker.redirect("/registrationorders", 5000);
	        }
	        data += CSource.getFooter(Bamboo_2.networkOnline);
			CNetwork.send(response, data, 200);
			break;
	    }
		case "poslist":
	    {
	    	data += CSource.getSiteSource("poslist.html");
	    	// The POS list reuses displayPhotoListRegs at level 2, with entries linking to
	    	// posconfirm.
	    	data = SiteWorker.replaceContent("reglistcontent", displayPOSListRegs(), data);
				data += "<script type=\"text/javascript\" language=\"javascript\">setRefresh(\"/registrationorders/poslist/\",10000)</script>";
	    	data += CSource.getFooter(Bamboo_2.networkOnline);
			CNetwork.send(response, data, 200);
	        break;
	    }
	    	case "searchposlist":
	    {
	    	data += CSource.getSiteSource("poslist.html");
	    	String posqry = CNetwork.getQuery("searchfield", request);
	    	// A short search whose results page offers a FIND MORE button leading to
	    	// searchposlistlong.
	    	data = SiteWorker.replaceContent("reglistcontent", displayPOSListSearch(posqry), data);
	    	data += CSource.getFooter(Bamboo_2.networkOnline);
			CNetwork.send(response, data, 200);
	        break;
	    }
		case "searchposlistlong":
	    {
	    	data += CSource.getSiteSource("poslist.html");
	    	String aposqry = CNetwork.getQuery("searchfield", request);
	    	// The long search passes 90 as an extra argument to searchRegs.
	    	data = SiteWorker.replaceContent("reglistcontent", displayPOSListSearchLong(aposqry), data);
	    	data += CSource.getFooter(Bamboo_2.networkOnline);
			CNetwork.send(response, data, 200);
	        break;
	    }
		case "posconfirm":
	    {
	    	data += CSource.getSiteSource("poslist.html");
	    	String pregcode =  CNetwork.getQuery("code", request);
	    	// Shows the full order breakdown with CANCEL, CONFIRM or KIOSK, and EDIT buttons.
	    	data = SiteWorker.replaceContent("reglistcontent", displayPOSListConfirm(pregcode), data);
	    	data += CSource.getFooter(Bamboo_2.networkOnline);
			CNetwork.send(response, data, 200);
	        break;
	    }
		case "posdata":
	    {
	    	String pcode =  CNetwork.getQuery("code", request);
	    	TEPReg trrp = CDatabase.getRegistration(pcode);
	    	TEPRegOrder trop = CDatabase.getRegistrationOrder(trrp.regid);
	    	trop.populatePackages();
	    	// A value of -1 means no local pre-order payload exists, so the stored order total is
	    	// left unchanged. Zero or more replaces it: 0 for unpaid orders, otherwise the
	    	// register total.
	    	double chckamt = confirmOrderAmount(request);
        	if (!(chckamt<0)) {//is >= 0
        		trop.total = chckamt;
        	}
	    	data += CSource.getSiteSource("poslist.html");
	    	data = SiteWorker.replaceContent("reglistcontent", displayPOSListConfirm(pcode, true), data);
	    	// Status 3 is written before the branch below, so it is set even when the reply is a
	    	// redirect to a kiosk search.
	    	CDatabase.updateRegOrderStatus(trrp.code, 3);
	    	data += CSource.getFooter(Bamboo_2.networkOnline);
	    	// The postlistkiosk preference picks where the code is searched next; any value other
	    	// than the three listed sends the confirmation page with the registration.
	    	if (CPrefs.getStringPref("postlistkiosk").equalsIgnoreCase("->Kiosk")) {
	    		String kdata = CNetwork.redirect("/kiosk/search/?search="+pcode);
	    		CNetwork.send(response, kdata, 200);
	    	} else if (CPrefs.getStringPref("postlistkiosk").equalsIgnoreCase("->Kiosk2")) {
	    		String kdata = CNetwork.redirect("/kiosk2/search/?search="+pcode);
	    		CNetwork.send(response, kdata, 200);
	    	} else if (CPrefs.getStringPref("postlistkiosk").equalsIgnoreCase("->Standard Mode")) {
	    		String kdata = CNetwork.redirect("/search/?search="+pcode);
	    		CNetwork.send(response, kdata, 200);
	    	} else {
	    		// No matching preference value, so the POS confirmation page goes out together
	    		// with the registration and order.
	    		CNetwork.sendRegistration(response, data, trrp, trop, "text/html", 200);
	    	}
	        break;
	    }
		case "save":
	    {
	    	// goSave builds and sends the response itself.
	    	goSave(request, response, data);
			break;
	    }
		case "confirmsave":
	    {
			// Shows a saved notice and redirects to the form after 5000.
			data += "<div class=\"formbox\">\n" + 
					"    <div class=\"formrow\">\n" + 
					"        <div class=\"formtitle\">\n" + 
					"            Registration Saved!\n" + 
					"        </div>\n" + 
					"    </div>" + 
					"</div><br>";
			data += SiteWorker.redirect("/registrationorders", 5000);
	        data += CSource.getFooter(Bamboo_2.networkOnline);
			CNetwork.send(response, data, 200);
	        break;
	    }
		case "cancel":
	    {
	    	String code =  CNetwork.getQuery("code", request);
	    	// Cancelling sets status 9 for the code and does not check that the code exists.
	    	CDatabase.updateRegOrderStatus(code, 9);
	    	data += "<div class=\"formbox\">\n" + 
	    			"    <div class=\"formrow\">\n" + 
	    			"        <div class=\"formtitle\">\n" + 
	    			"            Registration Cancelled!\n" + 
	    			"        </div>\n" + 
	    			"    </div>" + 
	    			"</div><br>";
	    	data += SiteWorker.redirect("/registrationorders", 5000);
	    	data += CSource.getFooter(Bamboo_2.networkOnline);
	    	CNetwork.send(response, data, 200);
	    	break;
	    }
		case "addnote":
	    {
	    	// The note form is only shown; submitting it is handled by whatever the form posts to.
	    	data += CSource.getSiteSource("addnoteform.html");
	    	data += CSource.getFooter(Bamboo_2.networkOnline);
			CNetwork.send(response, data, 200);
	        break;
	    }
		case "scan":
	    {
	    	data = CSource.getSiteSource("header.html");
	    	data += CSource.getSiteSource("scan.html");
	    	// The [code] token in the return URL is left for the scanning client to fill with the
	    	// scanned value before it calls scanreturn.
	    	String returnURL = "/registrationorders/scanreturn/?d=[code]";
	        CNetwork.sendScan(response, data, returnURL, "text/html", 200);
	        break;
	    }
	    case "updatepreorderstatus":
	    {
	    	String code =  CNetwork.getQuery("code", request);
	    	String status =  CNetwork.getQuery("status", request);
	    	// Sets the pre-order status and replies with the plain text OK and no page markup.
	    	CDatabase.setPreOrderStatus(code, status);
	    	CNetwork.send(response, "OK", 200);
	        break;
	    }
		case "scanreturn":
		    {
	        	TEPReg nreg = new TEPReg();
		    	data = CSource.getSiteSource("header.html");
		    	// Logs the scanned value before it is reduced to a code.
		    	CLog.log("Scanned Data: "+CNetwork.getQuery("d", request));
		    	String rawFPResponse = "";
				String barcodeRaw = "";
				String customerRaw = "";
				String couponRaw = "";
				String fieldsRaw = "";
				// Defaults used when no payload is found; orderstatus stays "none" unless a
				// payload supplies one.
				String orderstatus = "none";
				boolean marketfound = false;
				boolean nomatchingmarket = true;
                try {
                	String checkcode = CNetwork.getQuery("d", request);
                	// The scanned value may be a full URL, so only the code is extracted from it.
                	checkcode = CNetwork.getCodeFromURL(checkcode);
                	rawFPResponse = CDatabase.getPreOrderPayload(checkcode);
                	// A stored payload longer than 10 characters counts as present, and its fields
                	// are read locally with no market or age checks.
                	if (rawFPResponse != null && rawFPResponse.length()>10) {
                		barcodeRaw = CJson.parseJsonString(rawFPResponse, "barcode");
						customerRaw = CJson.parseJsonString(rawFPResponse, "customer");
						orderstatus = CJson.parseJsonString(rawFPResponse, "status");
						couponRaw = CJson.parseJsonString(rawFPResponse, "coupon");
						fieldsRaw = CJson.parseJsonString(rawFPResponse, "fields");
						CLog.log("Retrieved local data");
                	} else {
                		// With no usable local payload the order is fetched from the remote
                		// service and must pass the market and age checks below.
                		rawFPResponse = CNetwork.FastPassRequest(checkcode);
                		orderstatus = CJson.parseJsonString(rawFPResponse, "status");
                		String ordermarketid = CJson.parseJsonString(rawFPResponse, "market_id");
                		String mrawFPResponse = CNetwork.FastPassMarkets();
    	            	// A null market list throws, and the catch below turns that into the
    	            	// generic not-found page.
    	            	String[] markets = CJson.getJsonArray(mrawFPResponse);
    	            	String marketextid = null;
    	            	if (markets == null)
    	            	{
    		            	String rsperr = "Order Status Error (Unable to find Markets)";
    		            	CLog.log(rsperr);
    		            	throw new Exception(rsperr);
    	            	}
		            	// Every market is scanned. A null external_id aborts with a 404 at once,
		            	// and only a market whose external_id matches the ordersmarketsextid
		            	// preference is compared against the order.
		            	nomatchingmarket = true;
    	            	for (String market : markets) {
    	            		marketextid = CJson.parseJsonString(market, "external_id");
    	            		if (marketextid==null) {
    	            			String rsperr = "Order Status Error (Null Market ID)";
    	            			ErrorPage.go(404, request, response, rsperr);
    	            			return;
    	            		} else if (CPrefs.getStringPref("ordersmarketsextid").equalsIgnoreCase(marketextid)) {
    	            			marketfound = true;
    	            			if (ordermarketid.equalsIgnoreCase(CJson.parseJsonString(market, "id"))) {
    	            				//Market found, market id matches
    	            				nomatchingmarket = false;
    	            			}
    	            		}
    	            	}
    	            	// A missing configured market throws into the generic handler, while a
    	            	// market id mismatch reports the specific id in its own 404.
    	            	if (!marketfound) {
    		            	String rsperr = "Order Status Error (Market Not Found)";
    		            	throw new Exception(rsperr);
    	            	} else if (nomatchingmarket) {
    	            		String rsperr = "Order Status Error (Order market id does not match: "+ordermarketid+")";
    	            		ErrorPage.go(404, request, response, rsperr);
    	            		return;
    	            	}
                		if (!orderstatus.equalsIgnoreCase("completed")) {
                			
                		}
                		// The purchase time is parsed as ISO date-time and only its date is kept.
                		// An order dated before today minus six months is rejected.
                		String updatedAt = CJson.parseJsonString(rawFPResponse, "purchased_at");
                	    DateTimeFormatter format = DateTimeFormatter.ISO_DATE_TIME;
                	    LocalDate orderDate = LocalDate.parse(updatedAt, format);
                	    LocalDate sixMonthsAgo = LocalDate.now().minusMonths(6);
                	    if (orderDate.isBefore(sixMonthsAgo)) {
                	    	String rsperr = "Error locating order: Order not found in last 6 months";
                            ErrorPage.go(404, request, response, rsperr);
                            return;
                	    } else {
    						// Reads the same fields as the local path, but only after the checks
    						// pass.
    						barcodeRaw = CJson.parseJsonString(rawFPResponse, "barcode");
    						customerRaw = CJson.parseJsonString(rawFPResponse, "customer");
    						couponRaw = CJson.parseJsonString(rawFPResponse, "coupon");
    						fieldsRaw = CJson.parseJsonString(rawFPResponse, "fields");
    						CLog.log("Retrieved remote data");
                	    }
    				}
                } catch (Exception e) {
                	// Every exception in the lookup, including JSON, date or network failures,
                	// ends in this same 404 message.
                	String rsperr = "Error locating order: Order not found";
    	            ErrorPage.go(404, request, response, rsperr);
    	            return;
                }
                // The registration code is the order's fastpass value, and the customer details
                // come from the nested customer object.
                nreg.code = CJson.parseJsonString(rawFPResponse, "fastpass");
                nreg.email = CJson.parseJsonString(customerRaw, "email");
                nreg.name = CJson.parseJsonString(customerRaw, "first_name");
                nreg.lastname = CJson.parseJsonString(customerRaw, "last_name");
                nreg.phone = CJson.parseJsonString(customerRaw, "phone_number");
                // Opt-in is true only when email_opt equals "in", ignoring case.
                nreg.optin = CJson.parseJsonString(customerRaw, "email_opt").equalsIgnoreCase("in");
                Registration.saveRegistrationToCSV(nreg);
                // As in the form save path, the CSV row is written before the database insert.
                int newregid = CDatabase.insertRegistration(nreg);
                // An id of 0 from the insert is treated as a duplicate, and no order is created.
                if(newregid==0) {
					data += "<div class=\"formbox\">\n" + 
							"    <div class=\"formrow\">\n" + 
							"        <div class=\"formtitle\">\n" + 
							"            There was an error saving your registration data (Duplicate Code).\n" + 
							"        </div>\n" + 
							"    </div>" + 
							"</div><br>";
					data += SiteWorker.redirect("/registrationorders", 5000);
			        data += CSource.getFooter(Bamboo_2.networkOnline);
					CNetwork.send(response, data, 200);
					return;
				}
                TEPRegOrder tro = new TEPRegOrder();
                tro.regid = newregid;
                // The package and addon codes are read from the packages text. The addon code is
                // used only when the addons text is longer than 7 characters; otherwise it is
                // empty.
                String packagestext = CJson.parseJsonArray(rawFPResponse, "packages");
                String addonstext = CJson.parseJsonArray(packagestext, "addons");
                String plucode = CJson.parseJsonString(packagestext, "code");
                String promocode = CJson.parseJsonString(couponRaw, "code");
                String fields = CJson.parseJsonString(rawFPResponse, "fields");
                String aplucode = addonstext.length()>7?CJson.parseJsonString(addonstext, "code"):"";
                tro.packagesString = plucode;
                tro.addonsString = aplucode;
                tro.populatePackages();
                tro.populateAddons();
                // These parses sit outside the try block, so a missing or non-numeric subtotal,
                // tax or register_total propagates out of go.
                tro.subtotal = Double.parseDouble(CJson.parseJsonString(rawFPResponse, "subtotal"));
                tro.tax = Double.parseDouble(CJson.parseJsonString(rawFPResponse, "tax"));
                tro.total = Double.parseDouble(CJson.parseJsonString(rawFPResponse, "register_total"));
                tro.fastPassStatus = orderstatus;
                tro.promocode = promocode;
                tro.fields = fields;
                tro.orderstatus = 0;
                tro.fastpass = true;
                // Any status other than "completed" zeroes subtotal, tax and total, so only paid
                // orders carry amounts.
                if (!orderstatus.equalsIgnoreCase("completed")) {
                	//Not Paid
                	tro.subtotal = 0;
                    tro.tax = 0;
                    tro.total = 0;
                }
				// The order row is inserted only for a positive registration id.
				if(tro.regid>0) {
					CDatabase.insertRegistrationOrder(tro);
		        }
				CLog.log("RegistrationOrder inserted for code: "+nreg.code);
				// returnloc chooses whether a redirect to the photo station or POS confirm page is
				// added ahead of the confirmation.
				String saveloc = CNetwork.getQuery("returnloc", request);
				if (saveloc!=null) {
					if (saveloc.equalsIgnoreCase("photostationlist")) {
						data += SiteWorker.redirect("/registrationorders/photostationconfirm/?code="+nreg.code, 100);
				    	data += CSource.getFooter(Bamboo_2.networkOnline);
		    			CNetwork.send(response, data, 200);
				 	} else if (saveloc.equalsIgnoreCase("poslist")) {
				 		data += SiteWorker.redirect("/registrationorders/posconfirm/?code="+nreg.code, 100);
				    	data += CSource.getFooter(Bamboo_2.networkOnline);
		    			CNetwork.send(response, data, 200);
				 	}
				} 
				// The confirmation page also fills the opt-in placeholders from preferences and
				// from the customer's choice.
				data += CSource.getSiteSource("regorderconfirm.html");
				data = SiteWorker.replaceContent("reglistcontent", displayRegOrderConfirmation(nreg, tro), data);
				data = SiteWorker.replaceContent("regcode", nreg.code, data);
				// The opt-in block is shown as display block or hidden with none, according to the
				// optin preference.
				data = SiteWorker.replaceContent("optinview", CPrefs.getBooleanPref("optin")?"block;":"none;", data);
				data = SiteWorker.replaceContent("optintext", CPrefs.getStringPref("optintext"), data);
				data = SiteWorker.replaceContent("optinrequired", CPrefs.getBooleanPref("optinreq")?"true":"false", data);
				data = SiteWorker.replaceContent("optinchecked", nreg.optin?"CHECKED":"", data);
				// Unless the orderselfstation preference is set, a scanned order is moved straight
				// to status 1.
				if (!CPrefs.getBooleanPref("orderselfstation")) {
					CDatabase.updateRegOrderStatus(nreg.code, 1);
				}
		    	CNetwork.send(response, data, 200);        
		    return;

	        } 
		default:
			// Builds a blank registration form whose package buttons come from the catalog groups.
			TEPReg reg = new TEPReg();
			String returnloc = CNetwork.getQuery("returnloc", request);
			// A missing returnloc becomes a single space because a string switch throws
			// NullPointerException on null.
			returnloc = returnloc==null?" ":returnloc;
			DefaultListModel<TEPRegGroupProduct> regGroupProductList = CRegPackage.getRegGroupProductContents();
			// Passes the manualcode preference so the form can take a typed code; goSave reads the
			// same preference.
			data += Registration.getRegForm(reg, scan, false, CPrefs.getBooleanPref("manualcode"), true);
			// The save action carries returnloc so goSave knows which confirm page to redirect to.
			data = SiteWorker.replaceContent("registrationaction", "/registrationorders/save/?returnloc="+returnloc, data);
			data = SiteWorker.replaceContent("packagegrouplist", displayRegGroups(regGroupProductList), data);
			data = SiteWorker.replaceContent("packageslist", displayRegProducts(regGroupProductList), data);
			data = SiteWorker.replaceContent("addonslist", displayAddonProducts(regGroupProductList), data);
			// The template is told whether any catalog groups exist, which decides if ordering is
			// offered.
			if(regGroupProductList.size()>0) {
	        	data = SiteWorker.replaceContent("regorderbool", "true", data);
	        } else {
	        	data = SiteWorker.replaceContent("regorderbool", "false", data);
	        }
	        switch (returnloc) {
				case "photostationlist": 
	        		data = SiteWorker.replaceContent("cancelaction", "/registrationorders/photostationlist", data);
				case "poslist": 
	        		data = SiteWorker.replaceContent("cancelaction", "/registrationorders/poslist", data);
				default: break;
			}
	        
			data = SiteWorker.replaceContent("cancelaction", "/registrationorders/", data);
			// The fastpass scan block goes after the form, and its search part is hidden unless
			// enablesearch is set.
			data += CSource.getSiteSource("registration_orders_fastpass.html");
			data = SiteWorker.replaceContent("hidesearch", CPrefs.getBooleanPref("enablesearch")?"normal;":"none;", data);
			data += CSource.getFooter(Bamboo_2.networkOnline);
			CNetwork.send(response, data, 200);
		    return;

		}
		
	}
	/**
	 * Makes an SSL GET to a fixed URL and returns the response body as received.
	 */
	private static String macPOSTest() {
		RequestObject ro = new RequestObject();
		ro.url = "https://skyepos.com/v1/xml/PKG349068726.xml";
		RequestObject sro = CNetwork.sendSSLGetRequest(ro, "");
		return sro.response;
	}
	/**
	 * Looks up the stored pre-order payload for the request's code. It returns -1 when the payload
	 * is missing or 10 characters or shorter, 0.00 when the status is not "completed", and
	 * otherwise the parsed register_total.
	 */
	private static double confirmOrderAmount(Request request) {
		String rawFPResponse = CDatabase.getPreOrderPayload(CNetwork.getQuery("code", request));
    	if (rawFPResponse != null && rawFPResponse.length()>10) {
    		String orderstatus = CJson.parseJsonString(rawFPResponse, "status");
			CLog.log("Retrieved local data");
    		if (!orderstatus.equalsIgnoreCase("completed")) {
    			//Not Paid
    			return 0.00;
    		}
    		return Double.parseDouble(CJson.parseJsonString(rawFPResponse, "register_total"));
    	} 
		return -1;
	}
	/**
	 * Renders the edit form for an existing registration with its order's packages preselected.
	 * Its submit goes to updateregorder carrying confloc, so the user returns to the page they
	 * came from.
	 */
	private static void editRegOrder(Request request, Response response, String data, Boolean scan) {
		String ecode = CNetwork.getQuery("code", request);
		String confloc = CNetwork.getQuery("confloc", request);
    	TEPReg trre = CDatabase.getRegistration(ecode);
    	DefaultListModel<TEPRegGroupProduct> gregGroupProductList = CRegPackage.getRegGroupProductContents();
    	TEPRegOrder etro = CDatabase.getRegistrationOrder(trre.regid);
    	// The order is attached to the registration so the form can prefill order fields from it.
    	trre.tro = etro;
		data += Registration.getRegForm(trre, scan, false, false);
		// confloc is concatenated as given, so a null becomes the text "null" in the action URL.
		data = SiteWorker.replaceContent("registrationaction", "/registrationorders/updateregorder/?confloc="+confloc, data);
		data = SiteWorker.replaceContent("packagegrouplist", displayRegGroups(gregGroupProductList), data);
		data = SiteWorker.replaceContent("packageslist", displayRegProducts(gregGroupProductList), data);
		
		if(gregGroupProductList.size()>0) {
			data = SiteWorker.replaceContent("regorderbool", "true", data);
		} else {
			data = SiteWorker.replaceContent("regorderbool", "false", data);
		}
		// Cancel leads back to the photo station or POS confirm page for this code, or to the form
		// root otherwise.
		if (confloc!=null && confloc.equalsIgnoreCase("photostation")) {
			data = SiteWorker.replaceContent("cancelaction", "/registrationorders/photostationconfirm/?code="+ecode, data);
	 	} else if (confloc!=null && confloc.equalsIgnoreCase("pos")) {
	 		data = SiteWorker.replaceContent("cancelaction", "/registrationorders/posconfirm/?code="+ecode, data);
	 	} else {
	 		data = SiteWorker.replaceContent("cancelaction", "/registrationorders/", data);
	 	}
		data = SiteWorker.replaceContent("addonslist", displayAddonProducts(gregGroupProductList), data);
		// The preselection script is appended after the form so the buttons it targets already
		// exist.
		data += setPackages(gregGroupProductList, etro);
		data += CSource.getFooter(Bamboo_2.networkOnline);
		CNetwork.send(response, data, 200);
	}
	/**
	 * Creates a new registration and its order from the posted form, then shows a confirmation.
	 * Any exception is logged and replaced by an error box that redirects to the form.
	 */
	private static void goSave(Request request, Response response, String data) {
		try {
        	TEPReg reg = new TEPReg();
        	boolean gotcode = false;
			String newcode = "";
			// With manualcode the posted code is used unchecked; otherwise codes are generated
			// until one is not found in the database.
			if (CPrefs.getBooleanPref("manualcode")) {
				newcode = request.getPart("code").getContent();
			} else 
			{
				// A code counts as taken when a registration with a non-null code comes back. Each
				// retry waits 500 ms, so there is no upper bound on attempts.
				while (!gotcode) {
					newcode = CNetwork.generateUniqueCode();
					TEPReg treg = CDatabase.getRegistration(newcode);
					if (!(treg==null || treg.code==null)) {
						//Code already exist in DB - generate another
						Thread.sleep(500);
					} else {
						gotcode = true;
						CLog.log("Have code: "+newcode);
					}
				}
			}
			
			String saveloc = CNetwork.getQuery("returnloc", request);
			reg.code = newcode;
			reg.email = CNetwork.getPart("email", request);
			// Same name fallback as updateregorder: a firstname of two or more characters wins,
			// otherwise the name part is used.
			reg.name = CNetwork.getPart("firstname", request).length()>1?CNetwork.getPart("firstname", request):CNetwork.getPart("name", request);
			reg.lastname = CNetwork.getPart("lastname", request);
			reg.phone = CNetwork.getPart("phone", request);
			reg.postalcode = CNetwork.getPart("postalcode", request);
			reg.optin = CNetwork.getPart("optin", request) !=null && CNetwork.getPart("optin", request).equalsIgnoreCase("yes");
			reg.streetAddress = CNetwork.getPart("streetaddress", request);
			reg.dateOfBirth = CNetwork.getPart("dateofbirth", request);
			reg.ageRange = CNetwork.getPart("agerange", request);
			reg.partySize = CNetwork.getPart("partysize", request);
			reg.childName = CNetwork.getPart("childname", request);
			Registration.saveRegistrationToCSV(reg);
			// The CSV row is written before this insert, so it exists even when the insert fails.
			int newregid = CDatabase.insertRegistration(reg);
			// A zero id is reported to the user as a duplicate email, and nothing else is saved.
			if(newregid==0) {
				data += "<div class=\"formbox\">\n" + 
						"    <div class=\"formrow\">\n" + 
						"        <div class=\"formtitle\">\n" + 
						"            There was an error saving your registration data (Duplicate Email).\n" + 
						"        </div>\n" + 
						"    </div>" + 
						"</div><br>";
				data += SiteWorker.redirect("/registrationorders", 5000);
		        data += CSource.getFooter(Bamboo_2.networkOnline);
				CNetwork.send(response, data, 200);
				return;
			}
			TEPRegOrder tro = new TEPRegOrder();
			tro.regid = newregid;
			tro.packagesString = CNetwork.getPart("orderedpackages", request);
			tro.addonsString = CNetwork.getPart("orderedaddons", request);
			tro.ordertext = CNetwork.getPart("ordertext", request);
			tro.orderstatus = 0;
			// The order is inserted only for a positive registration id.
			if(tro.regid>0) {
				CDatabase.insertRegistrationOrder(tro);
	        }
			CLog.log("RegistrationOrder inserted for code: "+newcode);
			if (saveloc.equalsIgnoreCase("photostationlist")) {
				data += SiteWorker.redirect("/registrationorders/photostationconfirm/?code="+reg.code, 100);
		    	data += CSource.getFooter(Bamboo_2.networkOnline);
    			CNetwork.send(response, data, 200);
		 	} else if (saveloc.equalsIgnoreCase("poslist")) {
		 		data += SiteWorker.redirect("/registrationorders/posconfirm/?code="+reg.code, 100);
		    	data += CSource.getFooter(Bamboo_2.networkOnline);
    			CNetwork.send(response, data, 200);
		 	}
			data += CSource.getSiteSource("regorderconfirm.html");
			data = SiteWorker.replaceContent("reglistcontent", displayRegOrderConfirmation(reg, tro), data);
			data = SiteWorker.replaceContent("regcode", reg.code, data);
			data = SiteWorker.replaceContent("optinview", CPrefs.getBooleanPref("optin")?"block;":"none;", data);
			data = SiteWorker.replaceContent("optintext", CPrefs.getStringPref("optintext"), data);
			data = SiteWorker.replaceContent("optinrequired", CPrefs.getBooleanPref("optinreq")?"true":"false", data);
			data = SiteWorker.replaceContent("optinchecked", reg.optin?"CHECKED":"", data);
			// Without orderselfstation the new order moves to status 1 right away.
			if (!CPrefs.getBooleanPref("orderselfstation")) {
				CDatabase.updateRegOrderStatus(reg.code, 1);
			}
        } catch (Exception ex) {
        	CLog.log(ex.toString());
            CLog.logStackTrace(ex);
			data += "<div class=\"formbox\">\n" + 
					"    <div class=\"formrow\">\n" + 
					"        <div class=\"formtitle\">\n" + 
					"            There was an error saving your registration data.  Please try again.\n" + 
					"        </div>\n" + 
					"    </div>" + 
					"</div><br>";
			data += SiteWorker.redirect("/registrationorders", 5000);
        }
        data += CSource.getFooter(Bamboo_2.networkOnline);
		CNetwork.send(response, data, 200);
	}
	/**
	 * Shows the latest Santa registration: the parent's name, then one block per child with age
	 * and wish list. Any failure returns "Error: No Records Found".
	 */
	private static String displaySantaReg() {
		String rsp = "";
		try {
			TEPRegOrder tro = CDatabase.recentSantaReg(1);
	    	TEPReg tr = CDatabase.getRegistrationFromID(tro.regid);
	    	rsp += "<h5 class=\"title\">" + SiteWorker.escape(tr.name) +"</h5>";
	    	
	    	rsp += "<div class=\"copy clearfix\">";
	    	// Children, ages and wish lists are semicolon-separated and matched by position. Child
	    	// i uses ages[i] and wishlists[i], so each list needs at least as many entries as
	    	// there are children.
	    	String[] kids = tr.childName.split(";");
	    	String[] ages = tr.ageRange.split(";");
	    	String[] wishlists = tro.ordertext.split(";");
	    	if (kids.length>0) {
	    		for (int i = 0; i < kids.length; i++) {
	    			// The wish list is escaped before its commas become list items, so "ball,doll"
	    			// renders as two entries.
	    			rsp +="<div class=\"child\">\n" + 
	    				"\t\t\t\t\t<h4>"+SiteWorker.escape(kids[i])+", " + SiteWorker.escape(ages[i])  + "</h4>\n" + 
	    				"\t\t\t\t\t<hr>\n" + 
	    				"\t\t\t\t\t<ol>\n" + 
	    				"\t\t\t\t\t\t<li>"+SiteWorker.escape(wishlists[i]).replace(",", "</li><li>")+"</li>\n" + 
	    				"\t\t\t\t\t</ol>\n" + 
	    				"\t\t\t\t</div>";
	    		}
	    	}
	    	rsp +="</div>";
			return rsp;
		} catch (Exception e) {
			
			// Covers no record, null fields and mismatched list lengths alike.
			return "Error: No Records Found";
		}
		
	}
	/**
	 * Makes one button per catalog group except the special "_addons" group. Each button reveals
	 * its group's package container.
	 */
	private static String displayRegGroups(DefaultListModel<TEPRegGroupProduct> trgp ) {
		String gdata = "";
		for (int i = 0; i < trgp.size(); i++) {
			TEPRegGroupProduct group = trgp.get(i);
			if (!group.groupname.equalsIgnoreCase("_addons")) {
				gdata+="<div class=\"formrow\">";
				// Spaces in the group name become hyphens, so "Big Pack" targets the class
				// Big-Pack_group made in displayRegProducts.
				gdata+="<div class=\"packageButton\" onclick='showPackages(\""+group.groupname.replace(" ", "-")+"_group\")'>"+group.groupname+"</div>";
				gdata+="</div>";
			}
		}
		return gdata;
	}
	/**
	 * Makes one hidden container per group, including "_addons", but fills packages only for the
	 * other groups. The "_addons" container therefore stays empty.
	 */
	private static String displayRegProducts(DefaultListModel<TEPRegGroupProduct> trgp) {
		String gdata = "";
		for (int i = 0; i < trgp.size(); i++) {
			TEPRegGroupProduct group = trgp.get(i);
			gdata+= "<div class=\""+group.groupname.replace(" ", "-")+"_group\" style=\"position: relative; display: none;\">";
			for (int j = 0; j < group.packagelist.size(); j++) {
				if (!group.groupname.equalsIgnoreCase("_addons")) {
					TEPRegPackage tepackage = group.packagelist.get(j);
					gdata+="<div class=\"formrow\">";
					// Each package gets a normal button and a hidden dark twin with ids
					// code_button and code_selected, toggled by the select and deselect scripts.
					gdata+="<div class=\"packageButton\" id=\""+tepackage.code+"_button\" onclick='selectPackage(\""+tepackage.code+"\")'>"+tepackage.title+"<br>"+formatter.format(tepackage.price)+"</div>";
					gdata+="<div class=\"packageButtonDark\" id=\""+tepackage.code+"_selected\" onclick='deselectPackage(\""+tepackage.code+"\")' style=\"display: none;\">"+tepackage.title+"<br>"+formatter.format(tepackage.price)+"</div>";
					gdata+="</div>";
				}
			}
			gdata+="</div>";
		}
		return gdata;
	}
	/**
	 * Renders only the packages of the "_addons" group, with the same button pair as packages, so
	 * addons use the same select scripts.
	 */
	private static String displayAddonProducts(DefaultListModel<TEPRegGroupProduct> trgp) {
		String gdata = "";
		for (int i = 0; i < trgp.size(); i++) {
			TEPRegGroupProduct group = trgp.get(i);
			for (int j = 0; j < group.packagelist.size(); j++) {
				if (group.groupname.equalsIgnoreCase("_addons")) {
					TEPRegPackage tepackage = group.packagelist.get(j);
					gdata+="<div class=\"formrow\">";
					gdata+="<div class=\"packageButton\" id=\""+tepackage.code+"_button\" onclick='selectPackage(\""+tepackage.code+"\")'>"+tepackage.title+"<br>"+formatter.format(tepackage.price)+"</div>";
					gdata+="<div class=\"packageButtonDark\" id=\""+tepackage.code+"_selected\" onclick='deselectPackage(\""+tepackage.code+"\")' style=\"display: none;\">"+tepackage.title+"<br>"+formatter.format(tepackage.price)+"</div>";
					gdata+="</div>";
				}
			}
		}
		return gdata;
	}
	
	/**
	 * Builds the order summary rows. The Total shown is the sum of package and addon prices; for
	 * example, 20.00 plus a 5.00 addon shows 25.00, whatever the stored total is.
	 */
	private static String displayRegOrderConfirmation(TEPReg reg, TEPRegOrder tro) {
		String data = "";
		data += "<div class=\"formrow formborder\"><div class=\"formlabel\">Name:</div><div class=\"formfield\">"+SiteWorker.escape(reg.name)+" "+SiteWorker.escape(reg.lastname)+"</div></div>";
		data += "<div class=\"formrow formborder\"><div class=\"formlabel\">Email:</div><div class=\"formfield\">"+SiteWorker.escape(reg.email)+"</div></div>";
		data += "<div class=\"formrow formborder\"><div class=\"formlabel\">Code:</div><div class=\"formfield\">"+reg.code+"</div></div>";
		// Packages and addons are resolved from the order strings before they are listed.
		tro.populatePackages();
		tro.populateAddons();
		double orderTotal = 0.00;
		data += "<div class=\"formrow\"><div class=\"formlabel\">Photo Order: </div><div class=\"formfield\">&nbsp;</div></div>";
		if (tro.packages!=null) {
			for (int i = 0; i < tro.packages.size(); i++) {
				TEPRegPackage tpack = tro.packages.get(i);
				data += "<div class=\"formrow\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">"+tpack.title+"</div><div class=\"formfieldvalue formborder\">"+formatter.format(tpack.price)+"</div></div>";
				orderTotal+=tpack.price;
			}
		}
		if (tro.addons!=null) {
			for (int j = 0; j < tro.addons.size(); j++) {
				TEPRegAddon tra = tro.addons.get(j);
				data += "<div class=\"formrow\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">"+tra.name+"</div><div class=\"formfieldvalue formborder\">"+formatter.format(tra.price)+"</div></div>";
				orderTotal+=tra.price;
			}
		}
		// orderTotal stays 0.00 when both lists are null or empty.
		data += "<div class=\"formrow formborder\" style=\"font-weight: bold;\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">Total: </div><div class=\"formfieldvalue\">"+formatter.format(orderTotal)+"</div></div>";
		if (reg.childName != null && reg.childName.length()>2) {
			data += "<div class=\"formrow\"><div class=\"formlabel\">Child's Name: </div><div class=\"formfield\">"+SiteWorker.escape(reg.childName)+"</div></div>";
		}
		if (tro.ordertext != null && tro.ordertext.length()>2) {
			data += "<div class=\"formrow\"><div class=\"formlabel\">Product Text: </div><div class=\"formfield\">"+SiteWorker.escape(tro.ordertext).replaceAll("\n", "<br>")+"</div></div>";
		}
		// A promo code is shown only when it is longer than 2 characters and is not the literal
		// text "null", which a missing JSON coupon can produce.
		if (tro.promocode != null && tro.promocode.length()>2 && !tro.promocode.equalsIgnoreCase("null")) {
			data += "<div class=\"formrow\"><div class=\"formlabel\">Promo Code: </div><div class=\"formfield\">"+tro.promocode+"</div></div>";
		}
		// Prepaid orders also show the stored paid total and the remote status, which can differ
		// from the summed Total above.
		if (tro.fastpass) {
			data += "<div class=\"formrow formborder\"\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">Total Paid: </div><div class=\"formfieldvalue\">"+formatter.format(tro.total)+"</div></div>";
			data += "<div class=\"formrow formborder\"\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">FP Status: </div><div class=\"formfieldvalue\">"+tro.fastPassStatus+"</div></div>";
		}
		return data;
	}
	/**
	 * Emits a script that calls selectPackage for every catalog package whose code matches an
	 * ordered package, ignoring case. An ordered code missing from the catalog produces no call.
	 */
	private static String setPackages(DefaultListModel<TEPRegGroupProduct> trgp, TEPRegOrder tro) {
		tro.populatePackages();
		String rstr = "<script>";
		for (int i = 0; i < trgp.size(); i++) {
			TEPRegGroupProduct group = trgp.get(i);
			for (int j = 0; j < group.packagelist.size(); j++) {
				TEPRegPackage tepackage = group.packagelist.get(j);
				for (int k = 0; k < tro.packages.size(); k++) {
					TEPRegPackage opack = tro.packages.get(k);
					// A package ordered twice produces two calls for the same code.
					if (opack.code.equalsIgnoreCase(tepackage.code)) {
						rstr += "selectPackage(\""+tepackage.code+"\")\n";
					}
				}
				
			}
		}
		rstr += "</script>";
		return rstr;
	}
	/**
	 * Lists recent level 0 orders with full names, linking to photostationconfirm. The ADD button
	 * opens the form with returnloc=photostationlist.
	 */
	private static String displaysearchldbRegs(String search) {
		DefaultListModel<TEPRegOrder> tros = CDatabase.recentRegOrders(0);
		String rsp = "";
		for (int i = 0; i < tros.size(); i++) {
			TEPRegOrder tro = tros.get(i);
			TEPReg tr = CDatabase.getRegistrationFromID(tro.regid);
			rsp+="<div class=\"formrow\">";
			rsp+="<div class=\"packageButton\" onclick=\"window.location='/registrationorders/photostationconfirm/?code="+tr.code+"'\">";
			rsp+= SiteWorker.escape(tr.name)+" "+SiteWorker.escape(tr.lastname)+" ("+SiteWorker.escape(tr.email)+")";
			rsp+="</div>";
			rsp+="</div>";
		}
		rsp+="<div class=\"formrow\"><div class=\"formbuttons\"><div class=\"shoppingToolButton\" onclick=\"displaySearch();\" style=\"vertical-align: top; display: \">SEARCH</div><div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/?returnloc=photostationlist'\" style=\"vertical-align: top; display: \">ADD</div></div></div>";
		return rsp;
	}
	/**
	 * Defaults to level 0.
	 */
	private static String displayPhotoListRegs (){
		return displayPhotoListRegs(0);
	}
	/**
	 * Defaults the link target to photostationconfirm.
	 */
	private static String displayPhotoListRegs (int level){
		return displayPhotoListRegs(level, "photostationconfirm");
	}
	/**
	 * Lists orders from recentRegOrders(level), one button per order that opens gotoname with the
	 * registration code, plus a SEARCH button.
	 */
	private static String displayPhotoListRegs (int level, String gotoname){
		DefaultListModel<TEPRegOrder> tros = CDatabase.recentRegOrders(level);
		String rsp = "";
		for (int i = 0; i < tros.size(); i++) {
			TEPRegOrder tro = tros.get(i);
			TEPReg tr = CDatabase.getRegistrationFromID(tro.regid);
			rsp+="<div class=\"formrow\">";
			rsp+="<div class=\"packageButton\" onclick=\"window.location='/registrationorders/"+gotoname+"/?code="+tr.code+"'\">";
			rsp+= SiteWorker.escape(tr.name)+"  ("+SiteWorker.escape(tr.email)+")";
			rsp+="</div>";
			rsp+="</div>";
		}
		rsp+="<div class=\"formrow\"><div class=\"formbuttons\"><div class=\"shoppingToolButton\" onclick=\"displaySearch();\" style=\"vertical-align: top; display: \">SEARCH</div></div></div>";
		return rsp;
	}
	/**
	 * POS entries are level 2 orders linking to posconfirm.
	 */
	private static String displayPOSListRegs (){
		return displayPhotoListRegs(2, "posconfirm");
	}
	
	/**
	 * Defaults to the not-yet-confirmed view.
	 */
	private static String displayPhotoListConfirm (String code){
		return displayPhotoListConfirm(code, false);
	}
	
	
	/**
	 * Defaults the page prefix to "photostation".
	 */
	private static String displayPhotoListConfirm (String code, boolean done) {
		return displayPhotoListConfirm(code, done, "photostation");
	}
	
	/**
	 * Shows name, email, code and, for prepaid orders, the paid total. Buttons are built from
	 * goname, so "elf" yields elflist and elfdata links.
	 */
	private static String displayPhotoListConfirm (String code, boolean done, String goname) {
		TEPReg reg = CDatabase.getRegistration(code);
    	TEPRegOrder tro = CDatabase.getRegistrationOrder(reg.regid);
		String rsp = "";
		rsp += "<div class=\"formrow formborder\"><div class=\"formlabel\">Name:</div><div class=\"formfield\">"+SiteWorker.escape(reg.name)+" </div></div>";
		rsp += "<div class=\"formrow formborder\"><div class=\"formlabel\">Email:</div><div class=\"formfield\">"+SiteWorker.escape(reg.email)+"</div></div>";
		rsp += "<div class=\"formrow formborder\"><div class=\"formlabel\">Code:</div><div class=\"formfield\">"+reg.code+"</div></div>";
		tro.populatePackages();
		tro.populateAddons();
		// Only the stored paid total is shown here; the package list appears on the POS confirm
		// page.
		if (tro.fastpass) {
			rsp += "<div class=\"formrow formborder\"\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">Total Paid: </div><div class=\"formfieldvalue\">"+formatter.format(tro.total)+"</div></div>";
		}
		rsp += "<div class=\"formrow formborder\">&nbsp;</div><div class=\"formrow\">\n" + 
				"            <div class=\"formbuttons\" id=\"confirmname\">";
		// Before confirming there are CANCEL and CONFIRM; after confirming, only DONE, which
		// returns to the list.
		if (!done) {
			rsp += "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/"+goname+"list/'\">CANCEL</div>";
			rsp += "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/"+goname+"data/?code="+reg.code+"'\">CONFIRM</div>";
		} else {
			rsp += "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/"+goname+"list/'\">DONE</div>";

		}
			
        rsp += "</div></div>";
		return rsp;
	}
	/**
	 * Photo station search results link to photostationconfirm and cancel back to
	 * photostationlist.
	 */
	private static String displayPhotoListSearch (String code){
		return displayPhotoListSearch(code, "photostationconfirm", "photostationlist");
	}
	/**
	 * Searches registrations and renders one link per match to goname. The CANCEL button returns
	 * to cancelname.
	 */
	private static String displayPhotoListSearch (String code, String goname, String cancelname){
		DefaultListModel<TEPReg> reglist = CDatabase.searchRegs(code);
		String rsp = "";
		if (reglist.size() >0) {
			for (int i = 0; i < reglist.size(); i++) {
				TEPReg tr = reglist.get(i);
				rsp+="<div class=\"formrow\">";
				rsp+="<div class=\"packageButton\" onclick=\"window.location='/registrationorders/"+goname+"/?code="+tr.code+"'\">";
				rsp+= SiteWorker.escape(tr.name)+" ("+SiteWorker.escape(tr.email)+")";
				rsp+="</div>";
				rsp+="</div>";
			}
		} else {
			// With no matches the text replaces the list, and the CANCEL button is still appended.
			rsp = "No Results Found";
		}
		rsp += "<div class=\"formrow\">\n" + 
				"            <div class=\"formfield\" id=\"confirmname\">\n" + 
				"                 <div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/"+cancelname+"/'\" style=\"vertical-align: top;\">CANCEL</div>" + 
				"        </div>";
		return rsp;
	}
	/**
	 * Like the short photo station search, but passes 90 as an extra argument to searchRegs.
	 */
	private static String displayPhotoListSearchLong(String code) {
		DefaultListModel<TEPReg> reglist = CDatabase.searchRegs(code, 90);
		String rsp = "";
		if (reglist.size() >0) {
			for (int i = 0; i < reglist.size(); i++) {
				TEPReg tr = reglist.get(i);
				rsp+="<div class=\"formrow\">";
				rsp+="<div class=\"packageButton\" onclick=\"window.location='/registrationorders/photostationconfirm/?code="+tr.code+"'\">";
				rsp+= SiteWorker.escape(tr.name)+" ("+SiteWorker.escape(tr.email)+")";
				rsp+="</div>";
				rsp+="</div>";
			}
		} else {
			rsp = "No Results Found";
		}
		rsp += "<div class=\"formrow\">\n" + 
				"            <div class=\"formfield\" id=\"confirmname\">\n" + 
				"                 <div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/photostationlist/'\" style=\"vertical-align: top;\">CANCEL</div>\n" + 
				"            </div>\n" + 
				"        </div>";
		return rsp;
	}
	/**
	 * Defaults to the view that still offers confirm and edit.
	 */
	private static String displayPOSListConfirm (String code){
		return displayPOSListConfirm(code, false);
	}
	/**
	 * Renders the full POS view: customer, priced packages and addons with a summed Total, notes,
	 * child name, product text, prepaid details, and action buttons.
	 */
	private static String displayPOSListConfirm (String code, boolean done) {
		TEPReg reg = CDatabase.getRegistration(code);
    	TEPRegOrder tro = CDatabase.getRegistrationOrder(reg.regid);
		String rsp = "";
		rsp += "<div class=\"formrow formborder\"><div class=\"formlabel\">Name:</div><div class=\"formfield\">"+SiteWorker.escape(reg.name)+" "+SiteWorker.escape(reg.lastname)+"</div></div>";
		rsp += "<div class=\"formrow formborder\"><div class=\"formlabel\">Email:</div><div class=\"formfield\">"+SiteWorker.escape(reg.email)+"</div></div>";
		rsp += "<div class=\"formrow formborder\"><div class=\"formlabel\">Code:</div><div class=\"formfield\">"+reg.code+"</div></div>";
		tro.populatePackages();
		tro.populateAddons();
		// Summed from item prices as in displayRegOrderConfirmation, for example 20.00 + 5.00 =
		// 25.00.
		double orderTotal = 0.00;
		rsp += "<div class=\"formrow\"><div class=\"formlabel\">Photo Order: </div><div class=\"formfield\">&nbsp;</div></div>";
		if (tro.packages!=null) {
			for (int i = 0; i < tro.packages.size(); i++) {
				TEPRegPackage tpack = tro.packages.get(i);
				rsp += "<div class=\"formrow\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">"+tpack.title+"</div><div class=\"formfieldvalue formborder\">"+formatter.format(tpack.price)+"</div></div>";
				orderTotal+=tpack.price;
			}
		}
		if (tro.addons!=null) {
			for (int j = 0; j < tro.addons.size(); j++) {
				TEPRegAddon tra = tro.addons.get(j);
				rsp += "<div class=\"formrow\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">"+tra.name+"</div><div class=\"formfieldvalue formborder\">"+formatter.format(tra.price)+"</div></div>";
				orderTotal+=tra.price;
			}
		}
		rsp += "<div class=\"formrow formborder\" style=\"font-weight: bold;\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">Total: </div><div class=\"formfieldvalue\">"+formatter.format(orderTotal)+"</div></div>";
		if (tro.notes != null && tro.notes.length()>2) {
			rsp += "<div class=\"formrow\"><div class=\"formlabel\">Notes: </div><div class=\"formfield\">"+SiteWorker.escape(tro.notes)+"</div></div>";
		}
		if (reg.childName != null && reg.childName.length()>0) {
			rsp += "<div class=\"formrow formborder\"><div class=\"formlabel\">Child Name:</div><div class=\"formfield\">"+SiteWorker.escape(reg.childName)+"</div></div>";
		}
		if (tro.ordertext != null && tro.ordertext.length()>2) {
			rsp += "<div class=\"formrow\"><div class=\"formlabel\">Product Text: </div><div class=\"formfield\">"+SiteWorker.escape(tro.ordertext).replaceAll("\n", "<br>")+"</div></div>";
		}
		if (tro.fastpass) {
			rsp += "<div class=\"formrow formborder\"\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">Total Paid: </div><div class=\"formfieldvalue\">"+formatter.format(tro.total)+"</div></div>";
			rsp += "<div class=\"formrow formborder\"\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">FP Status: </div><div class=\"formfieldvalue\">"+tro.fastPassStatus+"</div></div>";
		}
		rsp += "<div class=\"formrow formborder\">&nbsp;</div><div class=\"formrow\">\n" + 
				"            <div class=\"formbuttons\" id=\"confirmname\">";
		rsp += "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/poslist/'\">CANCEL</div>";
		if (!done) {
			// With postlisttokiosk set, CONFIRM is replaced by a KIOSK link that searches for the
			// code and never goes through posdata.
			if (CPrefs.getBooleanPref("postlisttokiosk")) {
				rsp += "<div class=\"shoppingToolButton\" onclick=\"window.location='/kiosk/search/?search="+reg.code+"&returnloc=registrationorders'\">KIOSK</div>";
			} else {
				rsp += "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/posdata/?code="+reg.code+"'\">CONFIRM</div>";
			}
			// EDIT passes confloc=pos so editRegOrder and updateregorder lead back to this page.
			rsp += "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/editregorder/?code="+reg.code+"&confloc=pos'\">EDIT</div>";
		}
		rsp += "</div></div>";
		return rsp;
	}
	/**
	 * Results link to posconfirm. The query is URL-encoded in UTF-8 for FIND MORE so spaces and
	 * symbols survive the trip to the long search.
	 */
	private static String displayPOSListSearch (String code){
		DefaultListModel<TEPReg> reglist = CDatabase.searchRegs(code);
		String rsp = "";
		if (reglist.size() >0) {
			for (int i = 0; i < reglist.size(); i++) {
				TEPReg tr = reglist.get(i);
				rsp+="<div class=\"formrow\">";
				rsp+="<div class=\"packageButton\" onclick=\"window.location='/registrationorders/posconfirm/?code="+tr.code+"'\">";
				rsp+= SiteWorker.escape(tr.name)+" ("+SiteWorker.escape(tr.email)+")";
				rsp+="</div>";
				rsp+="</div>";
			}
		} else {
			rsp = "No Results Found";
		}
		rsp += "<div class=\"formrow\">\n" + 
				"            <div class=\"formfield\" id=\"confirmname\">\n" + 
				"                 <div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/poslist/'\" style=\"vertical-align: top;\">CANCEL</div>" + 
				"<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/searchposlistlong/?searchfield="+URLEncoder.encode(code, StandardCharsets.UTF_8)+"'\" style=\"vertical-align: top;\">FIND MORE</div>\n" + 
				"            </div>\n" + 
				"        </div>";
		return rsp;
	}
	/**
	 * Like displayPOSListSearch but passes 90 to searchRegs, and offers no FIND MORE button.
	 */
	private static String displayPOSListSearchLong (String code){
		DefaultListModel<TEPReg> reglist = CDatabase.searchRegs(code, 90);
		String rsp = "";
		if (reglist.size() >0) {
			for (int i = 0; i < reglist.size(); i++) {
				TEPReg tr = reglist.get(i);
				rsp+="<div class=\"formrow\">";
				rsp+="<div class=\"packageButton\" onclick=\"window.location='/registrationorders/posconfirm/?code="+tr.code+"'\">";
				rsp+= SiteWorker.escape(tr.name)+" ("+SiteWorker.escape(tr.email)+")";
				rsp+="</div>";
				rsp+="</div>";
			}
		} else {
			rsp = "No Results Found";
		}
		rsp += "<div class=\"formrow\">\n" + 
				"            <div class=\"formfield\" id=\"confirmname\">\n" + 
				"                 <div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/poslist/'\" style=\"vertical-align: top;\">CANCEL</div>\n" + 
				"            </div>\n" + 
				"        </div>";
		return rsp;
	}
	/**
	 * Fetches the remote markets and looks for the one whose external id matches the
	 * ordersmarketsextid preference, ignoring hyphens and case. For the first match only, it pulls
	 * purchased, processed and refunded orders, each from its own saved cursor, and stores them
	 * locally.
	 */
	public static void downloadPreOrders() {
		String rawResponse = CNetwork.FastPassMarkets();
    	String[]markets = CJson.getJsonArray(rawResponse);
    	if (markets == null)
    	{
    		CLog.log("Error getting markets for downloadPreOrders");
    		return;
    	}
    	String locationid = CPrefs.getStringPref("ordersmarketsextid");
    	String marketresponse = "";
    	String start_at = "";
    	for (String market : markets) {
    		// Hyphens are removed on both sides, so "ab-12" and "AB12" match.
    		String marketextid = CJson.parseJsonString(market, "external_id").replaceAll("-", "");
    		if (locationid.replaceAll("-", "").equalsIgnoreCase(marketextid)) {
				//Market found, market id matches
    			CLog.log("Market: "+market);
    			String marketid = CJson.parseJsonString(market, "id");
    			CLog.log("Martet ID: "+marketid);
    			//Get Purchased Orders
    			start_at = getStartAt("orderslastdownload");
    			CLog.passiveLog("Checking for purchases starting at "+start_at);
    			// The market is queried by the configured external id, and each metric's start
    			// time comes from its own preference.
    			marketresponse = CNetwork.FastPassMarketData(locationid, start_at, "purchased");
    			processMarketOrders(marketresponse, "orderslastdownload", "purchased_at");
    			
    			//Get Processed Orders
				start_at = getStartAt("orderslastprocessed");
    			CLog.passiveLog("Checking for processed starting at "+start_at);
    			marketresponse = CNetwork.FastPassMarketData(locationid, start_at, "processed");
    			processMarketOrders(marketresponse, "orderslastprocessed", "processed_at");
    			
    			//Get Refunded Orders
    			start_at = getStartAt("orderslastrefunded");
    			CLog.passiveLog("Checking for refunded starting it "+start_at);
    			marketresponse = CNetwork.FastPassMarketData(locationid, start_at, "refunded");
    			processMarketOrders(marketresponse, "orderslastrefunded", "refunded_at");
    			// Stops after the first matching market.
    			break;
    		}
    	}
	}
	/**
	 * Saves every order in the response as a pre-order, then moves the preference cursor for this
	 * metric past the newest timestamp seen. Each qualifying order can move it, so later
	 * timestamps keep advancing it.
	 */
	private static void processMarketOrders(String marketResponse, String preftime, String metric) {
		String pattern = "yyyy-MM-dd HH:mm:ss.SSS";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
		
		if (marketResponse.length()>0) {
			// The response is a bare JSON array, so it is wrapped as the data field to parse it as
			// an array.
			String[] orders = CJson.parseJsonArrayA("{\"data\":"+marketResponse+"}", "data");
			if (orders !=null) {
				for (String order : orders) {
					CLog.log("Saving data for id: "+CJson.parseJsonString(order, "id"));
					String pobarcodeRaw = CJson.parseJsonString(order, "barcode");
					// The stored barcode is the text field of the order's barcode object, and the
					// whole order JSON is kept as the payload.
					CDatabase.insertPreOrder(CJson.parseJsonString(order, "id"), CJson.parseJsonString(order, "market_id"), CJson.parseJsonString(pobarcodeRaw, "text"), CJson.parseJsonString(order, "status"), order);
					// Only timestamps of at least 23 characters, the length of yyyy-MM-dd
					// HH:mm:ss.SSS, can move the cursor.
					if (CJson.parseJsonString(order, metric).length()>=23) {
						// The first timestamp seen replaces the "Not Set!" placeholder as-is,
						// without the one-second step.
						if (CPrefs.getStringPref(preftime).equalsIgnoreCase("Not Set!")) {
							CPrefs.setStringPref(preftime, CJson.parseJsonString(order, metric));
						} else {
							try {
								// The stored cursor is in URL form, so the T and %3A are turned
								// back into a space and colons before its first 23 characters are
								// parsed.
								String datePref = CPrefs.getStringPref(preftime).replace("T", " ").replace("%3A", ":").substring(0, 23);
								Date lastlocaldate = simpleDateFormat.parse(datePref);
								String processedat = CJson.parseJsonString(order, metric).replace("T", " ").substring(0, 23);
								CLog.log("Last Order "+metric+" At: "+processedat);
								Date lastpdate = simpleDateFormat.parse(processedat);
								// Moves the cursor only when the order's time is not earlier than
								// the stored one.
								if (CPrefs.getStringPref(preftime).equalsIgnoreCase("Not Set!") || lastpdate.compareTo(lastlocaldate) >= 0) {
									//Update the date
									lastpdate = addSeconds(lastpdate, 1);
									
									// Adding one second keeps the next download from fetching this
									// same order again; the cursor is stored in the same URL form
									// that getStartAt returns.
									CPrefs.setStringPref(preftime, formatMyDateTime(lastpdate));
									CLog.log("Updating Last Action Time: "+formatMyDateTime(lastpdate));
								}
							} catch (Exception e) {
								// A parse failure leaves the cursor unchanged and only logs.
								CLog.log("Error parsing / saveing preorder processed date: "+e.toString());
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Returns the cursor in the form the market query expects. An unset preference defaults to 180
	 * days before now, formatted as yyyy-MM-dd HH:mm:ss.SSS.
	 */
	private static String getStartAt(String pref) {
		String pattern = "yyyy-MM-dd HH:mm:ss.SSS";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
		String start_at = CPrefs.getStringPref(pref);
		if (start_at.equalsIgnoreCase("Not Set!")) {
			Date now = new Date();
			long t = now.getTime();
			long timeago = 15552000;// 60*60*24*180
			t -= (timeago*1000L);
			start_at = simpleDateFormat.format(new Date(t));
		}
		// That pattern is exactly 23 characters: 10 for the date, 1 space and 12 for the time.
		// Stored values are cut to the same length.
		start_at = start_at.substring(0, 23);
		// The space becomes T and each colon becomes %3A, so "HH:mm:ss" turns into "HH%3Amm%3Ass".
		start_at = start_at.replace(" ", "T").replace(":", "%3A");
		return start_at;
	}
	/**
	 * Formats a date the same way getStartAt does, with T and %3A, so values saved to preferences
	 * can be sent unchanged later.
	 */
	public static String formatMyDateTime(Date mydate) {
		String pattern = "yyyy-MM-dd HH:mm:ss.SSS";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
		String start_at = simpleDateFormat.format(mydate);
		start_at = start_at.substring(0, 23);
		start_at = start_at.replace(" ", "T").replace(":", "%3A");
		return start_at;
	}
	/**
	 * Calendar carries the overflow, so adding 1 second to 10:59:59.500 gives 11:00:00.500.
	 */
	public static Date addSeconds(Date date, Integer seconds)	{
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(date);
	    cal.add(Calendar.SECOND, seconds);
		return cal.getTime();
	}
	/**
	 * Fills the date search template with a start two hours before now and an end one hour after
	 * now, each split into day, month, year and hour fields.
	 */
	private static String searchByDateForm() {
		String data = CSource.getSiteSource("searchdt.html");
		String smonth="";
		String syear="";
		String shour="";
		String sday="";
		String emonth="";
		String eyear="";
		String ehour="";
		String eday="";
		String pattern = "dd";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
    	Date now = new Date();
    	long t = now.getTime();
    	// The end is taken one hour ahead, so at 23:30 the end fields show hour 00 of the next
    	// day.
    	t += (60*60*1000L);
    	eday = simpleDateFormat.format(new Date(t));
    	
    	pattern = "MM";
		simpleDateFormat = new SimpleDateFormat(pattern);
		emonth = simpleDateFormat.format(new Date(t));
		pattern = "yyyy";
		simpleDateFormat = new SimpleDateFormat(pattern);
		eyear = simpleDateFormat.format(new Date(t));
		pattern = "HH";
		simpleDateFormat = new SimpleDateFormat(pattern);
		ehour = simpleDateFormat.format(new Date(t));
		
		// t is reset to now before the two-hour offset is subtracted, so the window spans three
		// hours.
		t = now.getTime();//now back to starting;
		long timeago = 7200000;// 2*60*60*1000
    	t -= timeago;
    	
    	pattern = "dd";
		simpleDateFormat = new SimpleDateFormat(pattern);
    	sday = simpleDateFormat.format(new Date(t));
    	
    	pattern = "MM";
		simpleDateFormat = new SimpleDateFormat(pattern);
		smonth = simpleDateFormat.format(new Date(t));
		pattern = "yyyy";
		simpleDateFormat = new SimpleDateFormat(pattern);
		syear = simpleDateFormat.format(new Date(t));
		pattern = "HH";
		simpleDateFormat = new SimpleDateFormat(pattern);
		shour = simpleDateFormat.format(new Date(t));
		
		// Each two-letter field placeholder, prefixed s for start or e for end, receives its
		// formatted part.
		data = SiteWorker.replaceContent("sdd", sday, data);
		data = SiteWorker.replaceContent("smm", smonth, data);
		data = SiteWorker.replaceContent("syy", syear, data);
		data = SiteWorker.replaceContent("shh", shour, data);
		data = SiteWorker.replaceContent("edd", eday, data);
		data = SiteWorker.replaceContent("emm", emonth, data);
		data = SiteWorker.replaceContent("eyy", eyear, data);
		data = SiteWorker.replaceContent("ehh", ehour, data);
		return data;
	}
}
