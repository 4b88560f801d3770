create table if not exists smdm_audience_baseinfo
(
    id            int auto_increment primary key,
    business_name varchar(255),
    statuts       tinyint not null default 1
);

create table if not exists smdm_business_baseinfo
(
    id   int auto_increment primary key,
    name varchar(255)
);
