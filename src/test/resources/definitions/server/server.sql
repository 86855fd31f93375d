CREATE TABLE items(id INT PRIMARY KEY, name VARCHAR, qty INT);
INSERT INTO items VALUES (1, 'apple', 3), (2, 'pear', 5);
CREATE TABLE staff(username VARCHAR, password VARCHAR, fullname VARCHAR);
INSERT INTO staff VALUES ('ann', 'secret', 'Ann Lee');
