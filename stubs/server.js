// Local servers of the Mars app, one Node process on 127.0.0.1:1337:
// - /parse: the real Parse Server (npm parse-server) on the PostgreSQL that ./start runs;
// - /api/location and /api/getprice: a small stand-in for the price service
//   (ride-booking.example), which can't be had here. The app's JVM reaches it through its
//   http.proxyHost/http.proxyPort settings; prices are computed from towns.json.
const http = require('http');
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const { towns } = require('./towns.json');

const FARE_BASE = 4000; // Ft
const FARE_PER_KM = 300; // Ft, by straight-line distance

function price(from, to) {
  const km = Math.hypot(from.x - to.x, from.y - to.y);
  return Math.round((FARE_BASE + FARE_PER_KM * km) / 100) * 100;
}

async function main() {
  const parse = new ParseServer({
    databaseURI: process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:5432/postgres',
    appId: 'mars',
    clientKey: 'mars-client',
    masterKey: 'mars-master',
    serverURL: 'http://127.0.0.1:1337/parse',
    allowClientClassCreation: true,
    fileUpload: { enableForPublic: true, enableForAnonymousUser: true },
    filesAdapter: new FSFilesAdapter({ filesSubDirectory: path.join(__dirname, 'files') }),
  });
  await parse.start();

  const app = express();
  app.use('/parse', parse.app);

  app.get('/api/location', (req, res) => {
    res.json(towns.map((t) => ({ id: t.id, name: t.name })));
  });

  // Answers {status, value}: a price as whole forints in value, or status 100 with a message.
  app.post('/api/getprice', express.urlencoded({ extended: false }), (req, res) => {
    const from = towns.find((t) => t.id === req.body.id1);
    const to = towns.find((t) => t.id === req.body.id2);
    if (!from || !to) {
      res.json({ status: 100, value: 'Ismeretlen kiinduló- vagy végpont.' });
    } else if (from === to) {
      res.json({ status: 100, value: 'A kiinduló- és a végpont ugyanaz, kérem válasszon két különböző helyet!' });
    } else {
      res.json({ status: 200, value: String(price(from, to)) });
    }
  });

  // Requests through the proxy settings come with an absolute target: route them by path.
  http.createServer((req, res) => {
    if (/^https?:\/\//.test(req.url)) {
      const target = new URL(req.url);
      req.url = target.pathname + target.search;
    }
    app(req, res);
  }).listen(1337, '127.0.0.1', () => console.log('Mars stubs listening on 127.0.0.1:1337'));
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
