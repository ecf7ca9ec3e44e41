// The Parse server of the app: ParseServer on 127.0.0.1:1337 at /parse, data in PostgreSQL on localhost.
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');

const port = parseInt(process.env.PORT || '1337', 10);
const serverURL = `http://127.0.0.1:${port}/parse`;

async function main() {
  const server = new ParseServer({
    databaseURI: process.env.DATABASE_URI || 'postgres://motifit:motifit@localhost:5432/motifit',
    // The application id and client key that MotiFitApplication computes.
    appId: 'YourParseApplicationIdStartYourParseApplicationIdEnd',
    clientKey: 'YourParseClientKeyStartYourParseClientKeyEnd',
    masterKey: process.env.MASTER_KEY || 'motifit-master-key',
    serverURL,
    publicServerURL: serverURL,
    appName: 'MotiFit',
    allowClientClassCreation: true,
    // Uploaded files (a workout's heart-rate file, a profile picture) are kept under server/files.
    filesAdapter: { module: '@parse/fs-files-adapter' },
    emailAdapter: {
      module: path.join(__dirname, '..', 'stubs', 'server', 'file-mail-adapter.js'),
      options: { dir: process.env.MAIL_DIR || path.join(__dirname, 'mail') },
    },
  });
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  app.listen(port, '127.0.0.1', () => console.log(`parse-server running on ${serverURL}`));
}

main().catch((err) => {
  console.error(err);
  process.exit(1);
});
