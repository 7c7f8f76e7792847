/*
 * An add-on as an order lists it, copied from the matching package's title and price by
 * TEPRegOrder.populateAddons.
 */
package Common;

public class TEPRegAddon {
	public String name;
	public double price;
}
