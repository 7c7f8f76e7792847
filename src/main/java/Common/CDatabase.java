/*
 * Keeps the program's registrations, their orders and downloaded pre-orders in the SQLite file
 * bamboo.db. It opens one shared connection on first use and runs schema.sql on it. Every
 * statement goes through prepare, which binds positional values: writes go through update, which
 * answers the changed-row count, and reads go through query, which turns each row into an object
 * with a Row mapper such as reg or order. Lookups of one registration or order hand back a blank
 * object, not null, when nothing matches.
 */
package Common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.DefaultListModel;

public class CDatabase {
	/**
	 * The one connection every statement runs on; once connection() has made it, it stays open for
	 * the life of the process.
	 */
	static Connection connection;

	/**
	 * Opens bamboo.db in the working folder on the first call, applies schema.sql, and returns the
	 * same connection on every later call. Being static synchronized, it shares the class lock
	 * with update, query and insertRegistration, so two threads can't both open it. The schema
	 * runs at every program start against a file that may already hold its tables, so its
	 * statements have to succeed when the tables exist.
	 */
	static synchronized Connection connection() throws SQLException {
		if (connection == null) {
			connection = DriverManager.getConnection("jdbc:sqlite:bamboo.db");
			try (Statement st = connection.createStatement(); InputStream in = CDatabase.class.getResourceAsStream("/schema.sql")) {
				// Statements are cut at every semicolon, so no statement in schema.sql can contain
				// one itself, not even in a string. Blank pieces, such as the one after the final
				// semicolon, are skipped.
				for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
					if (!sql.isBlank()) st.execute(sql);
				}
			} catch (IOException e) {
				throw new SQLException("schema.sql not readable", e);
			}
		}
		return connection;
	}
	/**
	 * Binds the values in order to the ? placeholders, which JDBC counts from 1: for "WHERE code =
	 * ?" with "FP1002" it calls setObject(1, "FP1002"). The caller owns the returned statement and
	 * closes it. update and query both hold the class lock while they use it.
	 */
	static PreparedStatement prepare(String sql, Object... values) throws SQLException {
		PreparedStatement ps = connection().prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			ps.setObject(i + 1, values[i]);
		}
		return ps;
	}
	/**
	 * Answers how many rows the statement changed. A database error is logged and answered as 0,
	 * so 0 means either that no row matched or that the statement failed; insertRegistration
	 * relies on this count.
	 */
	static synchronized int update(String sql, Object... values) {
		try (PreparedStatement ps = prepare(sql, values)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			CLog.log("Database error: " + e);
			return 0;
		}
	}
	/**
	 * Maps the row the ResultSet is on to one object; query calls it once per row, after rs.next()
	 * has moved onto that row.
	 */
	interface Row<T> {
		T read(ResultSet rs) throws SQLException;
	}
	/**
	 * Collects the mapped rows in result order. On an error it logs and returns the rows read so
	 * far, which is an empty list when the statement could not run at all.
	 */
	static synchronized <T> DefaultListModel<T> query(Row<T> row, String sql, Object... values) {
		DefaultListModel<T> list = new DefaultListModel<T>();
		try (PreparedStatement ps = prepare(sql, values); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				list.addElement(row.read(rs));
			}
		} catch (SQLException e) {
			CLog.log("Database error: " + e);
		}
		return list;
	}
	/**
	 * Copies one registrations row into a TEPReg by column name; no order is attached here.
	 */
	static TEPReg reg(ResultSet rs) throws SQLException {
		TEPReg reg = new TEPReg();
		reg.regid = rs.getInt("regid");
		reg.code = rs.getString("code");
		reg.name = rs.getString("name");
		reg.lastname = rs.getString("lastname");
		reg.email = rs.getString("email");
		reg.phone = rs.getString("phone");
		reg.postalcode = rs.getString("postalcode");
		// optin is stored as an integer: 1 reads as true and any other value, 0 included, as
		// false. insertRegistration and updateRegistration write 1 or 0.
		reg.optin = rs.getInt("optin") == 1;
		reg.streetAddress = rs.getString("streetaddress");
		reg.dateOfBirth = rs.getString("dateofbirth");
		reg.ageRange = rs.getString("agerange");
		reg.partySize = rs.getString("partysize");
		reg.childName = rs.getString("childname");
		return reg;
	}
	/**
	 * packages and addons stay comma-separated code strings until populatePackages or
	 * populateAddons turns them into lists.
	 */
	static TEPRegOrder order(ResultSet rs) throws SQLException {
		TEPRegOrder tro = new TEPRegOrder();
		tro.regid = rs.getInt("regid");
		tro.packagesString = rs.getString("packages");
		tro.addonsString = rs.getString("addons");
		tro.ordertext = rs.getString("ordertext");
		tro.notes = rs.getString("notes");
		tro.orderstatus = rs.getInt("orderstatus");
		tro.subtotal = rs.getDouble("subtotal");
		tro.tax = rs.getDouble("tax");
		tro.total = rs.getDouble("total");
		tro.fastpass = rs.getInt("fastpass") == 1;
		tro.fastPassStatus = rs.getString("fastpassstatus");
		tro.promocode = rs.getString("promocode");
		tro.fields = rs.getString("fields");
		return tro;
	}
	static DefaultListModel<TEPReg> regs(String sql, Object... values) {
		return query(CDatabase::reg, sql, values);
	}
	static DefaultListModel<TEPRegOrder> orders(String sql, Object... values) {
		return query(CDatabase::order, sql, values);
	}
	/**
	 * A missing row gives a new blank object instead of null, so callers can read fields without a
	 * null check but must tell absence from the unset fields.
	 */
	static TEPReg firstReg(DefaultListModel<TEPReg> list) {
		return list.isEmpty() ? new TEPReg() : list.get(0);
	}
	static TEPRegOrder firstOrder(DefaultListModel<TEPRegOrder> list) {
		return list.isEmpty() ? new TEPRegOrder() : list.get(0);
	}

	public static TEPReg getRegistration(String code) {
		return firstReg(regs("SELECT * FROM registrations WHERE code = ?", code));
	}
	public static TEPReg getRegistrationFromID(int regid) {
		return firstReg(regs("SELECT * FROM registrations WHERE regid = ?", regid));
	}
	public static TEPRegOrder getRegistrationOrder(int regid) {
		// Picks the registration's newest order, the one with the highest id; older orders of the
		// same regid stay in the table.
		return firstOrder(orders("SELECT * FROM regorders WHERE regid = ? ORDER BY id DESC LIMIT 1", regid));
	}
	/** The new registration's id, 0 when its code is already taken. */
	public static synchronized int insertRegistration(TEPReg reg) {
		// INSERT OR IGNORE skips a row that clashes with one already stored and changes 0 rows; a
		// failed insert also answers 0. The class lock is held across the insert and the
		// read-back, so no other insert runs between them.
		if (update("INSERT OR IGNORE INTO registrations (code, name, lastname, email, phone, postalcode, optin, streetaddress, dateofbirth, agerange, partysize, childname) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
				reg.code, reg.name, reg.lastname, reg.email, reg.phone, reg.postalcode, reg.optin ? 1 : 0,
				reg.streetAddress, reg.dateOfBirth, reg.ageRange, reg.partySize, reg.childName) == 0) {
			return 0;
		}
		// Reads the row back by its code to learn the regid the database gave it.
		return getRegistration(reg.code).regid;
	}
	public static void updateRegistration(TEPReg reg) {
		// The row is found by code, which this update never changes; when no registration has that
		// code, nothing is written.
		update("UPDATE registrations SET name = ?, lastname = ?, email = ?, phone = ?, postalcode = ?, optin = ?, streetaddress = ?, dateofbirth = ?, agerange = ?, partysize = ?, childname = ? WHERE code = ?",
				reg.name, reg.lastname, reg.email, reg.phone, reg.postalcode, reg.optin ? 1 : 0,
				reg.streetAddress, reg.dateOfBirth, reg.ageRange, reg.partySize, reg.childName, reg.code);
	}
	public static void insertRegistrationOrder(TEPRegOrder tro) {
		update("INSERT INTO regorders (regid, packages, addons, ordertext, notes, orderstatus, subtotal, tax, total, fastpass, fastpassstatus, promocode, fields) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
				tro.regid, tro.packagesString, tro.addonsString, tro.ordertext, tro.notes, tro.orderstatus,
				tro.subtotal, tro.tax, tro.total, tro.fastpass ? 1 : 0, tro.fastPassStatus, tro.promocode, tro.fields);
	}
	/** Stores what the order form edits: packages, add-ons and order text, in the registration's latest order. */
	public static void updateRegistrationOrder(TEPRegOrder tro) {
		// If the registration has no order yet, MAX(id) is NULL, no row matches and nothing is
		// stored.
		update("UPDATE regorders SET packages = ?, addons = ?, ordertext = ? WHERE id = (SELECT MAX(id) FROM regorders WHERE regid = ?)",
				tro.packagesString, tro.addonsString, tro.ordertext, tro.regid);
	}
	public static void updateRegOrderStatus(String code, int status) {
		// Goes from code to regid through the join and changes only that registration's newest
		// order; an unknown code changes nothing.
		update("UPDATE regorders SET orderstatus = ? WHERE id = (SELECT MAX(id) FROM regorders JOIN registrations USING (regid) WHERE code = ?)", status, code);
	}
	public static void updateRegOrderSantasLap(String code, int santaslap) {
		// santaslap is a regorders column that order() does not read into TEPRegOrder;
		// recentSantaReg finds the newest order carrying a given value.
		update("UPDATE regorders SET santaslap = ? WHERE id = (SELECT MAX(id) FROM regorders JOIN registrations USING (regid) WHERE code = ?)", santaslap, code);
	}
	/** Orders at this status from the last day, oldest first. */
	public static DefaultListModel<TEPRegOrder> recentRegOrders(int status) {
		// datetime('now', '-1 day') is 24 hours back in UTC, so the window is a rolling day, not
		// the calendar day.
		return orders("SELECT * FROM regorders WHERE orderstatus = ? AND created >= datetime('now', '-1 day') ORDER BY id", status);
	}
	public static TEPRegOrder recentSantaReg(int santaslap) {
		return firstOrder(orders("SELECT * FROM regorders WHERE santaslap = ? ORDER BY id DESC LIMIT 1", santaslap));
	}
	public static DefaultListModel<TEPReg> searchRegs(String text) {
		// Searches one day back.
		return searchRegs(text, 1);
	}
	/** Registrations of the last days whose code, names, email or phone hold the text. */
	public static DefaultListModel<TEPReg> searchRegs(String text, int days) {
		// The text sits between % wildcards, so it may appear anywhere in a field, and any % or _
		// inside it act as wildcards too. For "olga" the pattern is %olga%, which SQLite's LIKE
		// matches ignoring ASCII case.
		String like = "%" + text + "%";
		// days becomes a datetime modifier bound as a parameter: 90 gives "-90 days", so
		// registrations created earlier than that drop out.
		return regs("SELECT * FROM registrations WHERE (code LIKE ? OR name LIKE ? OR lastname LIKE ? OR email LIKE ? OR phone LIKE ?) AND created >= datetime('now', ?) ORDER BY regid",
				like, like, like, like, like, "-" + days + " days");
	}
	public static void insertPreOrder(String id, String marketid, String barcode, String status, String payload) {
		// A pre-order that clashes with a stored key replaces the old row instead of failing, so
		// downloading it again doesn't duplicate it.
		update("INSERT OR REPLACE INTO preorders (id, marketid, barcode, status, payload) VALUES (?,?,?,?,?)", id, marketid, barcode, status, payload);
	}
	public static void setPreOrderStatus(String barcode, String status) {
		update("UPDATE preorders SET status = ? WHERE barcode = ?", status, barcode);
	}
	/** The downloaded order with this barcode, null when there is none. */
	public static String getPreOrderPayload(String barcode) {
		// Reads column 1, the payload, of each match; when several pre-orders share the barcode,
		// only the first is used.
		DefaultListModel<String> payloads = query(rs -> rs.getString(1), "SELECT payload FROM preorders WHERE barcode = ?", barcode);
		return payloads.isEmpty() ? null : payloads.get(0);
	}
}
