-- The Hive table that xaddoc/hive-datapump.xml describes: two partitions loaded from data/.
drop table if exists jxad_sales;
create table jxad_sales (id int, item string, qty string, price double, sold timestamp)
  partitioned by (region string)
  row format delimited fields terminated by ',';
load data local inpath '${project.basedir}/data/sales-north.csv' into table jxad_sales partition (region='north');
load data local inpath '${project.basedir}/data/sales-south.csv' into table jxad_sales partition (region='south');
select * from jxad_sales;
