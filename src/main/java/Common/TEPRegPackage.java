/*
 * A product that orders refer to by code; lookup compares its code with trimmed requested codes,
 * ignoring case.
 */
package Common;

public class TEPRegPackage {
	public String code;
	public String title;
	public double price;
}
