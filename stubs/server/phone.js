// STAND-IN for the "other phone": a scripted calling client for runs and tests, talking to the
// back-end/signalling stand-in (server.js) the way a second device would. Test client only: it
// accepts the self-signed certificate without checking it.
// Usage: node stubs/server/phone.js --server https://127.0.0.1:8443 --account acc1 --key key1 --cuid bob [--auto-ring]
// stdin, one command a line: call <cuid> <context> | ring | answer | decline | cancel | miss | hold | unhold | hangup | quit
// stdout, one line per event or ack: EVENT <name> <json>   (call-socket events as call:<name>, acks as ack:<command>)
'use strict';
const https = require('https');
const readline = require('readline');
const { io } = require('socket.io-client');

const args = process.argv.slice(2);
const opt = (name) => { const i = args.indexOf(`--${name}`); return i >= 0 ? args[i + 1] : undefined; };
const server = opt('server') || 'https://127.0.0.1:8443';
const account = opt('account'), apiKey = opt('key'), cuid = opt('cuid');
const autoRing = args.includes('--auto-ring');
const agent = new https.Agent({ rejectUnauthorized: false });
const print = (name, data) => console.log(`EVENT ${name} ${JSON.stringify(data === undefined ? {} : data)}`);

let socket = null, callSocket = null, call = null;

function postSession() {
  return new Promise((resolve, reject) => {
    const body = JSON.stringify({ accountId: account, apiKey, cuid, fcmToken: '', ctAccountId: account, guid: `phone-${cuid}` });
    const req = https.request(`${server}/session`, { method: 'POST', agent, headers: { 'Content-Type': 'application/json' } }, (res) => {
      let data = '';
      res.on('data', (c) => { data += c; });
      res.on('end', () => {
        let json = null;
        try { json = JSON.parse(data); } catch (e) { /* reported below */ }
        if (res.statusCode === 200 && json) resolve(json); else reject({ status: res.statusCode, body: json || data });
      });
    });
    req.on('error', (e) => reject({ error: e.message }));
    req.end(body);
  });
}

function endCall() {
  if (callSocket) { callSocket.disconnect(); callSocket = null; }
  call = null;
}
function openCallSocket() {
  if (callSocket || !call) return;
  callSocket = io(server, { agent, rejectUnauthorized: false, forceNew: true, auth: { callJwt: call.callJwt } });
  callSocket.on('connect', () => print('call:connect'));
  callSocket.onAny((name, data, ack) => {
    print(`call:${name}`, data);
    if (typeof ack === 'function') ack({ status: 'ok' });
    if (name === 'hangup') endCall();
  });
}
function emitAck(event, payload) {
  socket.emit(event, payload, (res) => print(`ack:${event}`, res));
}

function command(line) {
  const [cmd, ...rest] = line.trim().split(/\s+/);
  if (!cmd) return;
  const needCall = ['ring', 'answer', 'decline', 'cancel', 'miss', 'hold', 'unhold', 'hangup'];
  if (needCall.includes(cmd) && !call) return print('error', { error: `no current call for ${cmd}` });
  const callId = call && call.callId;
  switch (cmd) {
    case 'call':
      if (!rest[0]) return print('error', { error: 'usage: call <cuid> <context>' });
      return socket.emit('make-call', { cuid: rest[0], context: rest.slice(1).join(' ') || 'call' }, (res) => {
        print('ack:make-call', res);
        if (res && res.status === 'ok') { call = res.call; openCallSocket(); } // the caller joins its call at once
      });
    case 'ring': return emitAck('ringing', { callId });
    case 'answer': emitAck('answer', { callId }); return openCallSocket();
    case 'decline': emitAck('decline', { callId, reason: 'declined by user' }); return endCall();
    case 'cancel': emitAck('cancel', { callId, reason: 'cancelled by user' }); return endCall();
    case 'miss': emitAck('miss', { callId, reason: 'ring timeout' }); return endCall();
    case 'hold':
    case 'unhold': {
      const peer = call.from.cuid === cuid ? call.to.cuid : call.from.cuid;
      return emitAck('hold-unhold', { hold: cmd === 'hold', cuid: peer, callJwt: call.callJwt });
    }
    case 'hangup': { // the call socket closes a moment later; a next call may arrive before that
      if (!callSocket) openCallSocket();
      const ended = callSocket;
      ended.emit('hangup', { callId }, (res) => print('ack:hangup', res));
      call = null;
      callSocket = null;
      return setTimeout(() => ended.disconnect(), 300);
    }
    case 'quit': return quit();
    default: return print('error', { error: `unknown command ${cmd}` });
  }
}
function quit() {
  endCall();
  if (socket) socket.disconnect();
  setTimeout(() => process.exit(0), 100);
}

async function main() {
  if (!account || !apiKey || !cuid) {
    console.error('usage: phone.js --server URL --account ID --key KEY --cuid CUID [--auto-ring]');
    process.exit(2);
  }
  let session;
  try { session = await postSession(); } catch (e) { print('session-error', e); return process.exit(1); }
  print('session', { cuid: session.cuid, signallingDomain: session.signallingDomain });
  socket = io(server, { agent, rejectUnauthorized: false });
  socket.on('connect', () => socket.emit('authentication', { jwt: session.signallingJwt }));
  socket.on('connect_error', (e) => print('connect_error', { error: e.message }));
  socket.on('disconnect', (reason) => print('disconnect', { reason }));
  socket.onAny((name, data, ack) => {
    print(name, data);
    if (typeof ack === 'function') ack({ status: 'ok' });
    if (name === 'incoming_call') {
      call = data;
      if (autoRing) emitAck('ringing', { callId: call.callId });
    } else if ((name === 'decline' || name === 'miss') && call && data && data.callId === call.callId) {
      endCall();
    } else if (name === 'cancel' && call && data === call.callId) {
      endCall();
    } else if (name === 'unauthorized') {
      setTimeout(() => process.exit(1), 300);
    }
  });
  const rl = readline.createInterface({ input: process.stdin });
  rl.on('line', command);
  rl.on('close', () => setTimeout(quit, 500)); // stdin EOF = quit (after a moment for pending acks)
}
main();
