-- Creates the itsm and client databases and their tables where they are missing: psql -h localhost -U postgres -f sql/setup.sql
\set ON_ERROR_STOP on

SELECT 'CREATE DATABASE itsm' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'itsm')\gexec
SELECT 'CREATE DATABASE client' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'client')\gexec

\connect itsm
CREATE TABLE IF NOT EXISTS itsm_if_user (userkey text PRIMARY KEY, user_name text, email text);
CREATE TABLE IF NOT EXISTS itsm_user (userkey text PRIMARY KEY, user_name text, email text);
CREATE TABLE IF NOT EXISTS itsm_user_history (userkey text NOT NULL, user_name text, email text, created_at timestamp NOT NULL);
CREATE TABLE IF NOT EXISTS itsm_user_role (userkey text NOT NULL, role_code text NOT NULL DEFAULT 'USER');

\connect client
CREATE TABLE IF NOT EXISTS client_user (userkey text PRIMARY KEY, user_name text, email text);
