INSERT INTO maps_places VALUES ('Tokyo Tower', 35.65858, 139.74543), ('Tokyo Station', 35.68123, 139.76712);
