-- Schema of the asset database genappdb.db: the tables the runtime itself writes.
-- Rebuild the database from it with: rm -f genappdb.db && sqlite3 genappdb.db < genappdb.sql
CREATE TABLE appexe_tmp_contact (contactid INTEGER, firstname TEXT, familyname TEXT, nickname TEXT, Email TEXT,
    phonenumber TEXT, company TEXT, address TEXT);
CREATE TABLE appexe_tmp_events (id TEXT, eventid TEXT, title TEXT, description TEXT, fromdate TEXT, todate TEXT, place TEXT,
    hasalarm TEXT);
CREATE TABLE activitydata (activity TEXT, activitydate TEXT, speed TEXT, activityduration TEXT, caloriesburnt TEXT,
    stepswalked TEXT, distance TEXT);
CREATE TABLE spotdetail (id INTEGER PRIMARY KEY AUTOINCREMENT, markerid TEXT, groupid TEXT, mapname TEXT, locname TEXT,
    name TEXT, latitude REAL, longitude REAL);
CREATE TABLE spotgroup (groupid TEXT, name TEXT);
CREATE TABLE local_paper_data (formid TEXT, pageid TEXT, strokes TEXT);
CREATE TABLE local_damage_detail (caseid TEXT, pageid TEXT, num INTEGER, x0060 TEXT, x0070 TEXT);
CREATE TABLE localitems (id INTEGER PRIMARY KEY, name TEXT, qty INTEGER);
INSERT INTO localitems VALUES (10, 'fig', 4);
