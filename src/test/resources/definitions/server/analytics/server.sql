CREATE TABLE pageviews(visit_date VARCHAR, page VARCHAR, views INT);
INSERT INTO pageviews VALUES ('2026-12-01', 'home', 4), ('2026-12-03', 'home', 8), ('2026-12-05', 'shop', 5), ('2026-12-09', 'shop', 7);
