/*
 * Mutable registration record; its code, name, lastname, email and phone feed the header built by
 * CNetwork.sendRegistration, and tro links its order.
 */
package Common;

public class TEPReg {
	public int regid;
	public String code;
	public String name;
	public String lastname;
	public String email;
	public String phone;
	public String postalcode;
	public boolean optin;
	public String streetAddress;
	public String dateOfBirth;
	public String ageRange;
	public String partySize;
	public String childName;
	public TEPRegOrder tro;
}
