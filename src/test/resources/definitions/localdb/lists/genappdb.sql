-- Table for the list parts; rebuild with: rm -f genappdb.db && sqlite3 genappdb.db < genappdb.sql
CREATE TABLE fruits (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, qty INTEGER);
INSERT INTO fruits (name, qty) VALUES ('cherry', 7), ('apple', 3), ('banana', 5);
