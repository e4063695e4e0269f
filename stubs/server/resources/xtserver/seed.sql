-- Stand-in for the company's sync server: its tables and its own data (one login, one user, one
-- sync client with an activation code, one client with a contact and one project assigned to the
-- user). The tables are those the app's SQL and JSON name. GUIDs are kept as '{GUID}' in upper
-- case; date columns hold UTC. Column names keep the case the app's JSON readers ask for.

create table system (system_nr varchar primary key, databasetype int, patchleveldb int,
  licenceusercount int, licencesynccount int, currentusercount int, timezonename varchar,
  RESTAPILevel int, licenseholder varchar, database_nr varchar, licence_nr varchar, Workgroupmode int,
  pricetable_id_nr varchar, SyncClients int, SyncProjects int, SyncTodos int, SyncTimes int,
  UseUserrights int, UseDeleteCode int, UseClients int, UseSubProjects int, UseTodos int,
  UsePhotoUpload int, PhotoUploadImageResolution int, UseLocation int, TimeFormat int,
  AllowTimestampAdd int, AllowTimestampEdit int);

-- HTTP Basic logins of the web service
create table logins (loginname varchar primary key, password varchar, user_nr varchar);

create table users (user_nr varchar primary key, firstname varchar, lastname varchar, shortcut varchar,
  costcenter varchar, email varchar, persnr int, active int, admin int, priceperbillingunitinternal double,
  priceperbillingunit double, billingunit int, pricegroup_nr varchar, lastchange timestamp,
  storniert timestamp, datecreated timestamp);

create table syncclients (SyncClient_Nr varchar primary key, ClientDatabase_Nr varchar,
  ServerDatabase_Nr varchar, user_nr varchar, IsActive int, activationcode varchar,
  LastSyncDate timestamp, lastchange timestamp, storniert timestamp, datecreated timestamp);

create table syncruns (SyncRun_Nr varchar primary key, SyncClient_Nr varchar, TimeStart timestamp,
  TimeEnd timestamp, AppName varchar, AppVersion varchar, recordssenttoserver int,
  recordsreceivedfromserver int, SyncRangeStart timestamp, SyncRangeEnd timestamp);

create table clients (client_nr varchar primary key, clientname varchar, clientid int, info varchar,
  active int, priceperbillingunit double, billingunit int, pricetable_id_nr varchar, currency_lcid int,
  userdefined1 varchar, userdefined2 varchar, userdefined3 varchar, userdefined4 varchar,
  userdefined5 varchar, userdefined6 varchar, userdefined7 varchar, userdefined8 varchar,
  userdefined9 varchar, userdefined10 varchar, lastchange timestamp, storniert timestamp,
  datecreated timestamp, creator_nr varchar);

create table contacts (contact_nr varchar primary key, client_nr varchar, contacttype int, name varchar,
  address1 varchar, address2 varchar, zip varchar, city varchar, country varchar, state varchar,
  phone1 varchar, mobile varchar, email1 varchar, lastchange timestamp, storniert timestamp);

create table projects (project_nr varchar primary key, client_nr varchar, parent_project_nr varchar,
  projectname varchar, projectnumber varchar, description varchar, incharge_nr varchar,
  secondincharge_nr varchar, subprojectorder int, minutesneeded int, minutesestimated int,
  getpricefrom int, accountmode int, progress int, state int, priceperbillingunit double, billingunit int,
  flatrateprice double, addtimestampmode int, progressmode int, teamproject int, hastimeaccount int,
  pricetable_id_nr varchar, userdefined1 varchar, userdefined2 varchar, userdefined3 varchar,
  userdefined4 varchar, userdefined5 varchar, userdefined6 varchar, userdefined7 varchar,
  userdefined8 varchar, userdefined9 varchar, userdefined10 varchar, datebegin timestamp,
  dateend timestamp, archived timestamp, lastchange timestamp, storniert timestamp,
  datecreated timestamp, creator_nr varchar);

create table userprojects (userproject_nr varchar primary key, user_nr varchar, project_nr varchar,
  pricegroup_nr varchar, minutesneeded int, minutesestimated int, shortcut int, progress int,
  favouritecounter int, menuitem int, submenu int, laststarted timestamp, timeactivated timestamp,
  lastchange timestamp, storniert timestamp, datecreated timestamp, creator_nr varchar);

create table todo (todo_nr varchar primary key, project_nr varchar, user_nr varchar, todonumber int,
  subject varchar, taskstate int, taskstatecomment varchar, textformat int, priority int, progress int,
  MinutesNeeded int, MinutesEstimated int, userdefined1 varchar, userdefined2 varchar,
  userdefined3 varchar, userdefined4 varchar, userdefined5 varchar, datecreated timestamp,
  dateread timestamp, datedone timestamp, datestart timestamp, datedue timestamp,
  todocategory_nr varchar, creator_nr varchar, lastchange timestamp, storniert timestamp);

create table times (times_nr varchar primary key, project_nr varchar, user_nr varchar, comment varchar,
  location varchar, timezonename varchar, timezonebias int, todo_nr varchar, invoiceitem_nr varchar,
  projectitem_nr varchar, manualentry int, state int, minutesneeded int, minutespause int,
  itemdate timestamp, FromTime timestamp, TillTime timestamp, pausedsince timestamp,
  activity_nr varchar, pricegroup_nr varchar, bookingarchive_nr varchar, creator_nr varchar,
  lastchangeby_nr varchar, lastchange timestamp, storniert timestamp);

create table todocategory (todocategory_nr varchar primary key, categoryname varchar, comment varchar,
  active int, color int, lastchange timestamp, storniert timestamp);

create table projectstates (projectstate_nr varchar primary key, projectstatename varchar,
  comment varchar, projectstate_id int, readonly int, active int, icon int, orderpos int,
  lastchange timestamp, storniert timestamp);

create table taskstates (taskstate_nr varchar primary key, taskstatename varchar, comment varchar,
  taskstate_id int, readonly int, active int, icon int, orderpos int, lastchange timestamp,
  storniert timestamp);

create table usergroups (usergroup_nr varchar primary key, groupname varchar, description varchar,
  lastchange timestamp, storniert timestamp);

create table usergrouprights (usergroupright_nr varchar primary key, usergroup_nr varchar,
  right_nr varchar, lastchange timestamp, storniert timestamp);

create table userusergroups (userusergroup_nr varchar primary key, usergroup_nr varchar, user_nr varchar,
  lastchange timestamp, storniert timestamp);

create table pricegroups (pricegroup_nr varchar primary key, pricegroupname varchar, active int,
  lastchange timestamp, storniert timestamp);

create table pricetables (pricetable_nr varchar primary key, pricetable_id_nr varchar,
  pricetablename varchar, active int, dayfactorsactive int, date_valid_from timestamp,
  date_valid_to timestamp, currency_lcid int, discountpercentage int, workgroup_nr varchar,
  comment varchar, lastchange timestamp, storniert timestamp);

create table pricegrouprates (pricegrouprate_nr varchar primary key, pricetable_nr varchar,
  pricegroup_nr varchar, priceperunit double, billingunit int, priceperday double,
  fulltimestampmode int, fulltimestampthreshold int, priceperdaythreshold double,
  lastchange timestamp, storniert timestamp);

create table activities (activity_nr varchar primary key, activityname varchar, shortcut varchar,
  color int, active int, lastchange timestamp, storniert timestamp);

create table userfields (userfield_nr varchar primary key, tablename varchar, fields varchar,
  lastchange timestamp, storniert timestamp);

-- uploaded files (PDF reports, photos)
create table documents (document_nr varchar primary key, filename varchar, filesize bigint,
  filedate timestamp, contenttype varchar, project_nr varchar, client_nr varchar,
  documentfolder_nr varchar, creator_nr varchar, content blob, datecreated timestamp);

-- databasetype 1: GUIDs quoted with '...'; REST API level 9: the newest level the app asks about
insert into system values ('{11111111-1111-1111-1111-111111111111}', 1, 1, 1, 1, 1, 'UTC', 9,
  'Stand-in sync server', '{5D0A6C3E-2B7F-4E19-8A45-C1F0D3B2E6A7}',
  '{9E4B1F27-6C3D-4A58-B0E2-7F1A3C5D8B90}', 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1);

insert into logins values ('anna', 'sync-4711', '{3C1D8E52-7B4A-4F0E-9A61-2D5B7C8E9F10}');

insert into users (user_nr, firstname, lastname, shortcut, costcenter, email, persnr, active, admin,
  priceperbillingunitinternal, priceperbillingunit, billingunit, lastchange, datecreated)
  values ('{3C1D8E52-7B4A-4F0E-9A61-2D5B7C8E9F10}', 'Anna', 'Berger', 'AB', '', 'anna@example.com',
  1, 1, 0, 0, 60, 60, TIMESTAMP '2024-01-15 08:00:00', TIMESTAMP '2024-01-15 08:00:00');

insert into syncclients (SyncClient_Nr, ClientDatabase_Nr, ServerDatabase_Nr, user_nr, IsActive,
  activationcode, lastchange, datecreated)
  values ('{8B2E4C6A-1F3D-4E5B-9C7A-0D1E2F3A4B5C}', '{2A7C9E1B-4D6F-4081-93A5-B7C9D1E3F5A2}',
  '{5D0A6C3E-2B7F-4E19-8A45-C1F0D3B2E6A7}', '{3C1D8E52-7B4A-4F0E-9A61-2D5B7C8E9F10}', 1, 'ACT-4711',
  TIMESTAMP '2024-01-15 08:00:00', TIMESTAMP '2024-01-15 08:00:00');

insert into clients (client_nr, clientname, clientid, info, active, priceperbillingunit, billingunit,
  currency_lcid, lastchange, datecreated, creator_nr)
  values ('{C5E1A9D3-7F2B-4C68-8E04-A6B2D8F1C3E5}', 'Sample Ltd', 1, '', 1, 60, 60, 0,
  TIMESTAMP '2024-01-15 08:00:00', TIMESTAMP '2024-01-15 08:00:00', '{3C1D8E52-7B4A-4F0E-9A61-2D5B7C8E9F10}');

insert into contacts (contact_nr, client_nr, contacttype, name, address1, zip, city, phone1, email1,
  lastchange) values ('{E7B3C1F5-9A4D-4E8A-B026-C8D4F0A2E6B7}', '{C5E1A9D3-7F2B-4C68-8E04-A6B2D8F1C3E5}',
  0, 'John Sample', 'Main Street 1', '12345', 'Springfield', '+49 30 1234567', 'john@example.com',
  TIMESTAMP '2024-01-15 08:00:00');

insert into projects (project_nr, client_nr, parent_project_nr, projectname, projectnumber, description,
  incharge_nr, subprojectorder, minutesneeded, minutesestimated, getpricefrom, accountmode, progress,
  state, priceperbillingunit, billingunit, flatrateprice, addtimestampmode, progressmode, teamproject,
  hastimeaccount, lastchange, datecreated, creator_nr)
  values ('{A1F3C5E7-2B4D-4F69-8A0C-E2B4D6F8A1C3}', '{C5E1A9D3-7F2B-4C68-8E04-A6B2D8F1C3E5}',
  '{A1F3C5E7-2B4D-4F69-8A0C-E2B4D6F8A1C3}', 'Website relaunch', 'P-001', '',
  '{3C1D8E52-7B4A-4F0E-9A61-2D5B7C8E9F10}', 0, 0, 600, 0, 2, 0, 0, 60, 60, 0, 4, 2, 0, 1,
  TIMESTAMP '2024-01-15 08:00:00', TIMESTAMP '2024-01-15 08:00:00', '{3C1D8E52-7B4A-4F0E-9A61-2D5B7C8E9F10}');

insert into userprojects (userproject_nr, user_nr, project_nr, minutesneeded, minutesestimated, lastchange,
  datecreated) values ('{B2D4F6A8-3C5E-4A7B-9D1F-F3A5C7E9B2D4}', '{3C1D8E52-7B4A-4F0E-9A61-2D5B7C8E9F10}',
  '{A1F3C5E7-2B4D-4F69-8A0C-E2B4D6F8A1C3}', 0, 0, TIMESTAMP '2024-01-15 08:00:00',
  TIMESTAMP '2024-01-15 08:00:00');
