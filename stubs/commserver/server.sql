CREATE TABLE items (id INT PRIMARY KEY, name VARCHAR, qty INT);
INSERT INTO items VALUES (1, 'apple', 3), (2, 'pear', 5);
