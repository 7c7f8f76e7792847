CREATE TABLE IF NOT EXISTS registrations (
	regid INTEGER PRIMARY KEY AUTOINCREMENT,
	code TEXT UNIQUE NOT NULL,
	name TEXT, lastname TEXT, email TEXT, phone TEXT, postalcode TEXT, optin INTEGER,
	streetaddress TEXT, dateofbirth TEXT, agerange TEXT, partysize TEXT, childname TEXT,
	created TEXT DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS regorders (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	regid INTEGER NOT NULL,
	packages TEXT, addons TEXT, ordertext TEXT, notes TEXT,
	orderstatus INTEGER DEFAULT 0, santaslap INTEGER DEFAULT 0,
	subtotal REAL DEFAULT 0, tax REAL DEFAULT 0, total REAL DEFAULT 0,
	fastpass INTEGER DEFAULT 0, fastpassstatus TEXT, promocode TEXT, fields TEXT,
	created TEXT DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS preorders (
	id TEXT PRIMARY KEY,
	marketid TEXT, barcode TEXT, status TEXT, payload TEXT
);
