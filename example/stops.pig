-- Runs each quateLor UDF over example/points.csv: (vehicle, seq, lon, lat, ISO time).
-- Start it from the project root after mvn package (see README.md).
%default jar 'target/quateLor-1.0-SNAPSHOT.jar'
%default input 'example/points.csv'
REGISTER '$jar';
-- On a cluster, also: REGISTER 'datafu-pig-1.6.1.jar';

DEFINE DeteEvent2019 quateLor.DeteEvent2019();
DEFINE DeteEventNew2 quateLor.DeteEventNew2('1');
DEFINE DeteEventNewStay1 quateLor.DeteEventNewStay1();
DEFINE DeteEventNewStay2 quateLor.DeteEventNewStay2();
DEFINE DeteEventNewStay3 quateLor.DeteEventNewStay3();
DEFINE DeteStation2 quateLor.DeteStation2();
DEFINE DeteStation3 quateLor.DeteStation3('1');

points = LOAD '$input' USING PigStorage(',')
         AS (vehicle:chararray, seq:int, lon:double, lat:double, time:chararray);
by_vehicle = GROUP points BY vehicle;

event2019 = FOREACH by_vehicle { sorted = ORDER points BY time; GENERATE FLATTEN(DeteEvent2019(sorted)); };
DESCRIBE event2019;
DUMP event2019;
new2 = FOREACH by_vehicle { sorted = ORDER points BY time; GENERATE FLATTEN(DeteEventNew2(sorted)); };
DUMP new2;
stay1 = FOREACH by_vehicle { sorted = ORDER points BY time; GENERATE FLATTEN(DeteEventNewStay1(sorted)); };
DUMP stay1;
stay2 = FOREACH by_vehicle { sorted = ORDER points BY time; GENERATE FLATTEN(DeteEventNewStay2(sorted)); };
DUMP stay2;
stay3 = FOREACH by_vehicle { sorted = ORDER points BY time; GENERATE FLATTEN(DeteEventNewStay3(sorted)); };
DUMP stay3;

-- The station UDFs read (id, lon, lat) from all points in one bag.
located = FOREACH points GENERATE vehicle AS id, lon, lat, time;
everything = GROUP located ALL;
station2 = FOREACH everything { sorted = ORDER located BY time; GENERATE FLATTEN(DeteStation2(sorted)); };
DESCRIBE station2;
DUMP station2;
station3 = FOREACH everything { sorted = ORDER located BY time; GENERATE FLATTEN(DeteStation3(sorted)); };
DUMP station3;
