-- The gateway's tables (HSQLDB in Oracle syntax mode, see README: Database).

-- Numbers the filters ignore; service is a service id or ALL, subcriber_type 1 marks a listed row.
CREATE TABLE blacklist (msisdn VARCHAR(20), service VARCHAR(20), subcriber_type INTEGER);

-- Price of each short code, counted by the antispam rules' max_money.
CREATE TABLE prices (shortcode VARCHAR(20), price INTEGER);

-- Antispam rules, the spam modules that use them, and their parameters
-- (name Content, Shortcode, Time or Date).
CREATE TABLE spamrule (rulename VARCHAR(50), max_request INTEGER, max_money INTEGER, response_sms VARCHAR(160));
CREATE TABLE antispam (rulename VARCHAR(50), spam_module VARCHAR(50));
CREATE TABLE spamparam (rulename VARCHAR(50), name VARCHAR(20), value VARCHAR(100));

-- Message logs (module.conf [msglog] MoLog and MtLog): each request (MO) and each response (MT).
CREATE TABLE mo_log (sessionid VARCHAR(20), serviceid VARCHAR(30), sender VARCHAR(20), receiver VARCHAR(20), content VARCHAR(4000), status INTEGER, msgtime TIMESTAMP, gateway VARCHAR(30));
CREATE TABLE mt_log (sessionid VARCHAR(20), serviceid VARCHAR(30), sender VARCHAR(20), receiver VARCHAR(20), content VARCHAR(4000), status INTEGER, msgtime TIMESTAMP, gateway VARCHAR(30));
