-- The schema the stand-in galdevo server loads at start.
CREATE TABLE orders (
  id BIGINT NOT NULL,
  customer VARCHAR(64),
  amount FLOAT,
  PRIMARY KEY (id)
);
PARTITION TABLE orders ON COLUMN id;
CREATE PROCEDURE AddOrder PARTITION ON TABLE orders COLUMN id AS INSERT INTO orders VALUES (?, ?, ?);
