-- 项目综合成本分摊反审核校验所查的表（只含 SQL 用到的列）
CREATE TABLE IF NOT EXISTS t_pmco_procostsplit (fid BIGINT PRIMARY KEY, fbillno VARCHAR(80), fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_pmco_procostsplitentry (fentryid BIGINT PRIMARY KEY, fid BIGINT);
CREATE TABLE IF NOT EXISTS t_pmco_costsplitsubentry (fentryid BIGINT, fsourceid BIGINT);
CREATE TABLE IF NOT EXISTS t_pmas_bugetperformentry (fentryid BIGINT, fbillid BIGINT);
