-- Stand-in for the database side of the gateway's administration: the built-in rawtohex that the
-- agent's SQL calls, and sys.mgw_encrypt, with which a user stores a password the agent reads
-- (a link's password, the agent_password of an UPDATE_CONNECTION notification). It encrypts as
-- the stand-in's key block and sys.mgwi_admin.decrypt_raw_as_str (standin.db.AdminProcedures)
-- expect: triple DES (CBC, zero IV, PKCS5 padding) under the key block's value, which is the
-- string made of the gateway GUID's hex digits 7-14, 'SALT__', digits 15-20 and 2-5,
-- DES-encrypted (ECB) under 'KEY_HERE' (triple DES with that key three times is single DES).
-- Needs the pgcrypto extension (stubs/db.sh creates it). Safe to load again.

-- The hex digits (upper case) of a RAW value.
CREATE OR REPLACE FUNCTION rawtohex(r bytea) RETURNS text
  LANGUAGE sql IMMUTABLE STRICT
  AS $$ SELECT upper(encode(r, 'hex')) $$;

-- The value to store for the password secret; needs exactly one gateway row.
-- Example: UPDATE sys.mgw$_links SET password = sys.mgw_encrypt('secret') WHERE link_name = 'L';
CREATE OR REPLACE FUNCTION sys.mgw_encrypt(secret text) RETURNS bytea
  LANGUAGE plpgsql STABLE
  AS $$
DECLARE
  h   text;
  key bytea;
BEGIN
  SELECT rawtohex(gw_guid) INTO STRICT h FROM sys.mgw$_gateway;
  key := encrypt(convert_to(substr(h, 7, 8) || 'SALT__' || substr(h, 15, 6) || substr(h, 2, 4),
                            'UTF8'),
                 convert_to('KEY_HEREKEY_HEREKEY_HERE', 'UTF8'), '3des-ecb/pad:none');
  RETURN encrypt(convert_to(secret, 'UTF8'), key, '3des');
END
$$;
