/*
 * Builds the registration package catalog from a CSV resource on the classpath into a Swing list
 * model of groups, each holding its packages in file order.
 */
package Common;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.swing.DefaultListModel;

public class CRegPackage {
	/** Groups of packages from classpath regpackages.csv (group,code,title,price); group _addons holds the add-ons. */
	public static DefaultListModel<TEPRegGroupProduct> getRegGroupProductContents() {
		DefaultListModel<TEPRegGroupProduct> groups = new DefaultListModel<TEPRegGroupProduct>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				CRegPackage.class.getResourceAsStream("/regpackages.csv"), StandardCharsets.UTF_8))) {
			TEPRegGroupProduct group = null;
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				// Splitting on every comma means a title containing a comma shifts the columns,
				// and a non-numeric price column then ends the read.
				String[] cols = line.split(",");
				if (cols.length < 4) continue;
				// Only consecutive rows with the same group name share a group; a name that
				// reappears later starts a second group.
				if (group == null || !group.groupname.equals(cols[0])) {
					group = new TEPRegGroupProduct();
					group.groupname = cols[0];
					groups.addElement(group);
				}
				TEPRegPackage pack = new TEPRegPackage();
				pack.code = cols[1];
				pack.title = cols[2];
				pack.price = Double.parseDouble(cols[3]);
				group.packagelist.addElement(pack);
			}
		} catch (Exception e) {
			// Any failure stops reading but keeps the groups already built, so a bad row mid-file
			// truncates the catalog.
			CLog.log("Error reading regpackages.csv: " + e);
		}
		return groups;
	}
}
