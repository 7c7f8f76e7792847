/*
 * Holds one stored order and turns its comma-separated package and add-on code strings into lists
 * of the matching catalogue entries. Both populate methods go through lookup, which searches the
 * groups that CRegPackage answers. packages and addons stay null until their populate method runs,
 * and each call builds its list anew.
 */
package Common;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;

public class TEPRegOrder {
	public int regid;
	public String packagesString;
	public String addonsString;
	public String ordertext;
	public String notes;
	public int orderstatus;
	public double subtotal;
	public double tax;
	public double total;
	public boolean fastpass;
	public String fastPassStatus;
	public String promocode;
	public String fields;
	public DefaultListModel<TEPRegPackage> packages;
	public DefaultListModel<TEPRegAddon> addons;

	public void populatePackages() {
		packages = new DefaultListModel<TEPRegPackage>();
		for (TEPRegPackage found : lookup(packagesString)) {
			packages.addElement(found);
		}
	}
	public void populateAddons() {
		addons = new DefaultListModel<TEPRegAddon>();
		for (TEPRegPackage found : lookup(addonsString)) {
			TEPRegAddon addon = new TEPRegAddon();
			addon.name = found.title;
			addon.price = found.price;
			addons.addElement(addon);
		}
	}
	static List<TEPRegPackage> lookup(String codes) {
		List<TEPRegPackage> found = new ArrayList<TEPRegPackage>();
		DefaultListModel<TEPRegGroupProduct> groups = CRegPackage.getRegGroupProductContents();
		// Each code is trimmed and compared ignoring case, so "P1, a1" finds both P1 and A1. A
		// null string gives no codes, and a code with no match is dropped.
		for (String code : codes == null ? new String[0] : codes.split(",")) {
			search:
			for (int i = 0; i < groups.size(); i++) {
				for (int j = 0; j < groups.get(i).packagelist.size(); j++) {
					if (groups.get(i).packagelist.get(j).code.equalsIgnoreCase(code.trim())) {
						found.add(groups.get(i).packagelist.get(j));
						// Stops at the first match, so a code listed in two groups yields the
						// earlier group's package, while a code repeated in the string is added
						// once per repeat.
						break search;
					}
				}
			}
		}
		return found;
	}
}
