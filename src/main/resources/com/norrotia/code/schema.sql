-- Tables that MakeCodeFile's SAMPLE statements (Sample.xml) read.
CREATE TABLE IF NOT EXISTS tb_code (
	code_group_id VARCHAR(20) NOT NULL,
	code_xd VARCHAR(20) NOT NULL,
	code_name VARCHAR(100),
	PRIMARY KEY (code_group_id, code_xd)
);

CREATE TABLE IF NOT EXISTS tb_prdct (
	prdctcd VARCHAR(20) PRIMARY KEY,
	prdctkrlnm VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS tb_detail_prdct (
	detailprdctcd VARCHAR(20) PRIMARY KEY,
	detailprdctkrlnm VARCHAR(100),
	prdctcd VARCHAR(20),
	attrvalue VARCHAR(100)
);
