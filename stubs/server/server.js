// STAND-IN for the calling back end and the signalling server of the calling service, which can't be
// had here. HTTPS + Socket.IO 4 on 127.0.0.1 with a self-signed certificate made at start:
// GET /hello, POST /session, POST|GET /events, socket authentication, the relay of call events
// between the two parties of a call, and the call socket (hangup / rtc-session-request).
// Start: node stubs/server/server.js   (env: PORT, ACCOUNTS, JWT_SECRET, SESSION_TTL_SECONDS, CERT_DIR, LOG)
'use strict';
const fs = require('fs');
const path = require('path');
const https = require('https');
const crypto = require('crypto');
const { execFileSync } = require('child_process');
const { Server } = require('socket.io');

const HOST = '127.0.0.1';
const PORT = Number(process.env.PORT || 8443);
const ACCOUNTS = new Map((process.env.ACCOUNTS || '').split(',').map((s) => s.trim()).filter(Boolean)
  .map((pair) => [pair.slice(0, pair.indexOf(':')), pair.slice(pair.indexOf(':') + 1)]));
const JWT_SECRET = process.env.JWT_SECRET || crypto.randomBytes(32).toString('hex');
const TTL = Number(process.env.SESSION_TTL_SECONDS || 3600);
const CERT_DIR = path.resolve(process.env.CERT_DIR || path.join(__dirname, '.cert'));
const log = (...a) => { if (process.env.LOG) console.error('[sc-server]', ...a); };

// ---- certificate (self-signed, plus a PKCS12 trust store for a JVM) ----
function ensureCert() {
  fs.mkdirSync(CERT_DIR, { recursive: true });
  const cert = path.join(CERT_DIR, 'cert.pem'), key = path.join(CERT_DIR, 'key.pem'), p12 = path.join(CERT_DIR, 'trust.p12');
  const run = (cmd, args) => execFileSync(cmd, args, { cwd: CERT_DIR, stdio: 'pipe' });
  let valid = fs.existsSync(cert) && fs.existsSync(key);
  if (valid) { try { run('openssl', ['x509', '-checkend', '3600', '-noout', '-in', cert]); } catch (e) { valid = false; } }
  if (!valid) {
    run('openssl', ['req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '2', '-keyout', key, '-out', cert,
      '-subj', '/CN=localhost', '-addext', 'subjectAltName=IP:127.0.0.1,DNS:localhost']);
    fs.rmSync(p12, { force: true });
  }
  if (!fs.existsSync(p12)) {
    run('keytool', ['-importcert', '-noprompt', '-alias', 'sc-server', '-file', cert, '-keystore', p12,
      '-storetype', 'PKCS12', '-storepass', 'changeit']);
  }
  return { key: fs.readFileSync(key), cert: fs.readFileSync(cert) };
}

// ---- JWT (HS256) ----
const b64url = (buf) => Buffer.from(buf).toString('base64url');
const hmac = (data) => crypto.createHmac('sha256', JWT_SECRET).update(data).digest();
function signJwt(claims) {
  const head = b64url(JSON.stringify({ alg: 'HS256', typ: 'JWT' }));
  const body = b64url(JSON.stringify({ ...claims, exp: Math.floor(Date.now() / 1000) + TTL }));
  return `${head}.${body}.${b64url(hmac(`${head}.${body}`))}`;
}
function verifyJwt(token) { // -> payload, or null when malformed / forged / expired
  const parts = typeof token === 'string' ? token.split('.') : [];
  if (parts.length !== 3) return null;
  const want = hmac(`${parts[0]}.${parts[1]}`), got = Buffer.from(parts[2], 'base64url');
  if (got.length !== want.length || !crypto.timingSafeEqual(got, want)) return null;
  try {
    const payload = JSON.parse(Buffer.from(parts[1], 'base64url').toString());
    return payload.exp > Date.now() / 1000 ? payload : null;
  } catch (e) { return null; }
}

// ---- HTTP ----
const events = []; // {name, props, cuid, at}
let port = PORT;
const domain = () => `${HOST}:${port}`;
function send(res, status, obj) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(obj));
}
function readJson(req) {
  return new Promise((resolve) => {
    let data = '';
    req.on('data', (c) => { data += c; if (data.length > 1e6) req.destroy(); });
    req.on('end', () => { try { resolve(data ? JSON.parse(data) : {}); } catch (e) { resolve(null); } });
  });
}
async function handle(req, res) {
  const url = new URL(req.url, `https://${domain()}`);
  const route = `${req.method} ${url.pathname}`;
  log('http', route);
  if (route === 'GET /hello') return send(res, 200, { authEndpoint: `https://${req.headers.host || domain()}/session` });
  if (route === 'POST /session') {
    const body = await readJson(req);
    if (!body) return send(res, 400, { error: 'bad JSON body' });
    if (!body.accountId || !ACCOUNTS.has(body.accountId) || ACCOUNTS.get(body.accountId) !== body.apiKey) {
      return send(res, 401, { error: 'invalid accountId or apiKey' });
    }
    if (!body.cuid) return send(res, 400, { error: 'cuid is required' });
    return send(res, 200, {
      accountId: body.accountId, ctAccountId: body.ctAccountId || '', guid: body.guid || '', cuid: body.cuid,
      signallingJwt: signJwt({ accountId: body.accountId, cuid: body.cuid }), signallingDomain: domain(),
      portConfig: { sipsClient: 5061 },
      branding: { logoUrl: '', bgColor: '#000000', fontColor: '#FFFFFF', buttonTheme: 'light', poweredBy: true },
    });
  }
  if (route === 'POST /events') {
    const auth = /^Bearer (.+)$/.exec(req.headers.authorization || '');
    const claims = auth && verifyJwt(auth[1]);
    if (!claims) return send(res, 401, { error: 'invalid or expired token' });
    const body = await readJson(req);
    if (!body || !body.name) return send(res, 400, { error: 'name is required' });
    events.push({ name: body.name, props: body.props || {}, cuid: claims.cuid, at: new Date().toISOString() });
    return send(res, 200, { status: 'ok' });
  }
  if (route === 'GET /events') {
    const cuid = url.searchParams.get('cuid');
    return send(res, 200, events.filter((e) => !cuid || e.cuid === cuid));
  }
  return send(res, 404, { error: `no route ${route}` });
}

// ---- Socket.IO: signalling + call sockets ----
const users = new Map(); // `${accountId}/${cuid}` -> authenticated signalling socket
const calls = new Map(); // callId -> {callId, accountId, caller, callee, state, callSockets: {cuid: socket}, hungUpBy}
const userKey = (accountId, cuid) => `${accountId}/${cuid}`;
const other = (call, cuid) => (cuid === call.caller ? call.callee : call.caller);
const noop = () => {};
const reply = (ack, obj) => { if (typeof ack === 'function') ack(obj); };
function relay(call, fromCuid, event, payload) { // to the other party's signalling socket, ack expected
  const target = users.get(userKey(call.accountId, other(call, fromCuid)));
  log('relay', event, call.callId, fromCuid, '->', other(call, fromCuid), target ? '' : '(offline)');
  if (target) target.emit(event, payload, noop);
  return !!target;
}
function makeCall(socket, data, ack) {
  const { accountId, cuid: caller } = socket.data;
  const callee = data && data.cuid;
  if (!callee || callee === caller) return reply(ack, { status: 'error', error: 'invalid receiver cuid' });
  if (!data.context) return reply(ack, { status: 'error', error: 'context is required' });
  if (!users.has(userKey(accountId, callee))) return reply(ack, { status: 'error', error: 'receiver unavailable' });
  const callId = crypto.randomUUID();
  calls.set(callId, { callId, accountId, caller, callee, state: 'initiated', callSockets: {}, hungUpBy: null });
  const configFor = (cuid) => { // each party gets its own callJwt (it names that party)
    const derived = hmac(`${callId}:${cuid}`).toString('hex');
    const config = {
      callId, callJwt: signJwt({ callId, cuid }), context: data.context, host: domain(),
      sipUserName: `${cuid}-${derived.slice(0, 12)}`, secret: derived.slice(12, 44),
      from: { cuid: caller }, to: { cuid: callee },
    };
    if (data.customMetadata) config.customMetaData = data.customMetadata;
    return config;
  };
  reply(ack, { status: 'ok', call: configFor(caller) });
  users.get(userKey(accountId, callee)).emit('incoming_call', configFor(callee), noop);
  log('call', callId, caller, '->', callee);
}
function partyEvent(socket, event, data, ack) { // ringing / answer / decline / miss / cancel
  const call = data && calls.get(typeof data === 'string' ? data : data.callId);
  if (!call || call.state === 'ended' || call.accountId !== socket.data.accountId || ![call.caller, call.callee].includes(socket.data.cuid)) {
    return reply(ack, { status: 'error', error: 'unknown call' });
  }
  relay(call, socket.data.cuid, event, event === 'cancel' ? call.callId : data);
  if (event === 'ringing' || event === 'answer') call.state = event;
  else calls.delete(call.callId); // decline / cancel / miss end the call
  reply(ack, { status: 'ok' });
}
function holdUnhold(socket, data, ack) {
  const claims = verifyJwt(data && data.callJwt);
  const call = claims && calls.get(claims.callId);
  if (!call || ![call.caller, call.callee].includes(socket.data.cuid)) return reply(ack, { status: 'error', error: 'unknown call' });
  relay(call, socket.data.cuid, 'hold-unhold', data);
  reply(ack, { status: 'ok' });
}
function onSignallingSocket(socket) {
  socket.on('authentication', (data, ack) => {
    const claims = verifyJwt(data && data.jwt);
    if (!claims || !claims.accountId || !claims.cuid) {
      socket.emit('unauthorized', { error: 'invalid or expired jwt' });
      return setTimeout(() => socket.disconnect(true), 200);
    }
    const key = userKey(claims.accountId, claims.cuid);
    const old = users.get(key);
    if (old && old !== socket) old.leave(key); // a new login replaces the old one
    socket.data = { accountId: claims.accountId, cuid: claims.cuid };
    socket.join(key);
    users.set(key, socket);
    log('authenticated', key);
    socket.emit('authenticated', {}, noop);
    reply(ack, { status: 'ok' });
  });
  const authed = (fn) => (data, ack) => (socket.data.cuid ? fn(data, ack) : reply(ack, { status: 'error', error: 'not authenticated' }));
  socket.on('make-call', authed((data, ack) => makeCall(socket, data, ack)));
  for (const ev of ['ringing', 'answer', 'decline', 'miss', 'cancel']) socket.on(ev, authed((data, ack) => partyEvent(socket, ev, data, ack)));
  socket.on('hold-unhold', authed((data, ack) => holdUnhold(socket, data, ack)));
  socket.on('disconnect', () => {
    const key = socket.data.cuid && userKey(socket.data.accountId, socket.data.cuid);
    if (key && users.get(key) === socket) users.delete(key);
  });
}
function onCallSocket(socket, token) {
  const claims = verifyJwt(token);
  const call = claims && calls.get(claims.callId);
  if (!call || ![call.caller, call.callee].includes(claims.cuid)) {
    socket.emit('unauthorized', { error: 'invalid call jwt or unknown call' });
    return setTimeout(() => socket.disconnect(true), 200);
  }
  let me = claims.cuid; // the party named in the JWT; pairing by callId if that party already has a live socket
  const prev = call.callSockets[me];
  if (prev && prev.connected && !call.callSockets[other(call, me)]) me = other(call, me);
  call.callSockets[me] = socket;
  socket.join(`call:${call.callId}`);
  log('call socket', call.callId, me);
  const hangup = () => { // once per answered call; delivered now, or when the peer's call socket joins
    if (call.hungUpBy || call.state !== 'answer') return; // an unanswered call ends only by decline / miss / cancel
    call.hungUpBy = me;
    call.state = 'ended';
    const peer = call.callSockets[other(call, me)];
    if (peer && peer.connected) { peer.emit('hangup', { callId: call.callId }, noop); calls.delete(call.callId); }
    log('hangup', call.callId, 'by', me);
  };
  if (call.hungUpBy && call.hungUpBy !== me) { // the peer left before this party joined
    calls.delete(call.callId);
    return socket.emit('hangup', { callId: call.callId }, noop);
  }
  socket.on('hangup', (data, ack) => { hangup(); reply(ack, { status: 'ok' }); });
  socket.on('disconnect', () => { if (call.callSockets[me] === socket) hangup(); });
  socket.on('rtc-session-request', (data, ack) => { // delivered now, or when the peer's call socket joins
    const peer = call.callSockets[other(call, me)];
    if (peer && peer.connected) peer.emit('rtc-session-request', data, noop);
    else call.pendingRtc = { to: other(call, me), data };
    reply(ack, { status: 'ok' });
  });
  if (call.pendingRtc && call.pendingRtc.to === me) {
    socket.emit('rtc-session-request', call.pendingRtc.data, noop);
    call.pendingRtc = null;
  }
}

const httpsServer = https.createServer(ensureCert(), (req, res) => handle(req, res).catch((e) => send(res, 500, { error: e.message })));
const io = new Server(httpsServer, { cors: { origin: '*' } });
io.on('connection', (socket) => {
  const token = (socket.handshake.auth && socket.handshake.auth.callJwt) || socket.handshake.query.callJwt;
  if (token) onCallSocket(socket, token); else onSignallingSocket(socket);
});
httpsServer.listen(PORT, HOST, () => {
  port = httpsServer.address().port;
  console.log(`listening https://${domain()}`);
});
for (const sig of ['SIGINT', 'SIGTERM']) process.on(sig, () => { io.close(); process.exit(0); });
