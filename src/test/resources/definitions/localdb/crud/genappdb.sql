-- Table for the DbAction jobs; rebuild with: rm -f genappdb.db && sqlite3 genappdb.db < genappdb.sql
CREATE TABLE notes (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, qty INTEGER, due TIME);
INSERT INTO notes (title, qty) VALUES ('alpha', 1), ('beta', 2);
