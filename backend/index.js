// The app's Parse server: parse-server on PostgreSQL, listening on loopback only.
// DATABASE_URI names the database; uploaded ParseFiles are kept under ./files of the working
// directory, which serve.sh sets to its scratch folder.
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const port = Number(process.env.PARSE_PORT || 1337);

ParseServer.startApp({
  appId: 'avtodelo',
  masterKey: process.env.PARSE_MASTER_KEY || 'avtodelo-master',
  masterKeyIps: ['127.0.0.1', '::1'],
  databaseURI: process.env.DATABASE_URI,
  host: '127.0.0.1',
  port: port,
  mountPath: '/parse',
  serverURL: `http://127.0.0.1:${port}/parse`,
  allowClientClassCreation: true,
  filesAdapter: new FSFilesAdapter(),
});
