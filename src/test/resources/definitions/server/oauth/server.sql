CREATE TABLE extitems(id INT PRIMARY KEY, name VARCHAR);
INSERT INTO extitems VALUES (1, 'north'), (2, 'south');
INSERT INTO comm_extauth(servicename) VALUES ('Ext');
