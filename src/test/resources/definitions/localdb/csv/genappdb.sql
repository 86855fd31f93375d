-- Table for the DbAction jobs; rebuild with: rm -f genappdb.db && sqlite3 genappdb.db < genappdb.sql
CREATE TABLE notes (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, qty INTEGER);
INSERT INTO notes (title, qty) VALUES ('alpha', 1), ('beta', 2);
CREATE TABLE prices (id INTEGER PRIMARY KEY AUTOINCREMENT, item TEXT, cost REAL);
INSERT INTO prices (item, cost) VALUES ('tea #2', 4.25);
