/*
 * A named group of packages; TEPRegOrder.lookup searches the groups, and each group's list, in
 * order.
 */
package Common;

import javax.swing.DefaultListModel;

public class TEPRegGroupProduct {
	public String groupname;
	public DefaultListModel<TEPRegPackage> packagelist = new DefaultListModel<TEPRegPackage>();
}
