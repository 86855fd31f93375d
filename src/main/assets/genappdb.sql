-- Schema of the asset database genappdb.db: the tables the runtime itself writes.
-- Rebuild the database from it with: rm -f genappdb.db && sqlite3 genappdb.db < genappdb.sql
-- LocalDamageRedirector reads local_paper_data and local_damage_detail by column position: strokes at 6; num at 2, x0060 at 6, x0070 at 7.
CREATE TABLE appexe_tmp_contact (contactid INTEGER, firstname TEXT, familyname TEXT, nickname TEXT, Email TEXT,
    phonenumber TEXT, company TEXT, address TEXT);
CREATE TABLE appexe_tmp_events (id TEXT, eventid TEXT, title TEXT, description TEXT, fromdate TEXT, todate TEXT, place TEXT,
    hasalarm TEXT);
CREATE TABLE activitydata (activity TEXT, activitydate TEXT, speed TEXT, activityduration TEXT, caloriesburnt TEXT,
    stepswalked TEXT, distance TEXT);
CREATE TABLE spotdetail (id INTEGER PRIMARY KEY AUTOINCREMENT, markerid TEXT, groupid TEXT, mapname TEXT, locname TEXT,
    name TEXT, latitude REAL, longitude REAL, title TEXT, subtitle TEXT, callout TEXT, limitzoom TEXT, visible TEXT,
    markertype TEXT, markerfile TEXT, anchorx TEXT, anchory TEXT, leftviewimage TEXT, rightviewimage TEXT);
CREATE TABLE spotgroup (groupid TEXT, name TEXT);
CREATE TABLE local_paper_data (paperid INTEGER PRIMARY KEY AUTOINCREMENT, formid TEXT, pageid TEXT, x0030 TEXT, x0040 TEXT,
    x0050 TEXT, strokes TEXT);
CREATE TABLE local_damage_detail (locid INTEGER PRIMARY KEY AUTOINCREMENT, caseid TEXT, num INTEGER, pageid TEXT, x0040 TEXT,
    x0050 TEXT, x0060 TEXT, x0070 TEXT);
