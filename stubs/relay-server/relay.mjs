// Stand-in for the remote relay server that RemoteRelayController connects to. The app joins over
// a WebSocket at /r/<sid>/ws?dk=<device key>&ck=<client key>; a browser's HTTP request at
// /r/<sid>/<path> carrying k=<client key> (in the query once, then in the cookies this sets, which
// also carry a page's requests for absolute paths such as /api/...) goes to the app as an
// "http_req" message, and the app's "http_res" message is the browser's reply.
// Run: node stubs/relay-server/relay.mjs [port]  (default 33394; 0 picks a free port). It prints
// its base URL, which the app reads from the system property methings.relay.url.
import http from 'node:http';
import { WebSocketServer } from 'ws';

const sessions = new Map(); // sid -> { ws, ck, pending: Map(id -> browser response) }
const wss = new WebSocketServer({ noServer: true });
let seq = 0;

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://relay');
  const cookie = (name) => (req.headers.cookie || '').match(new RegExp(`(?:^|;\\s*)${name}=([^;]*)`))?.[1];
  const m = url.pathname.match(/^\/r\/([^/]+)(\/.*)?$/) || [null, cookie('rs'), url.pathname];
  const s = m[1] && sessions.get(m[1]);
  if (!s) return plain(res, 404, 'no such relay session\n');
  const fromQuery = url.searchParams.get('k');
  if ((fromQuery ?? cookie('k')) !== s.ck) return plain(res, 403, 'bad session key\n');
  url.searchParams.delete('k');
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const id = String(++seq);
    s.pending.set(id, { res, setCookie: fromQuery != null ? [`rs=${m[1]}; Path=/; HttpOnly`, `k=${s.ck}; Path=/; HttpOnly`] : null });
    s.ws.send(JSON.stringify({
      type: 'http_req', id, method: req.method, path: m[2] || '/', query: url.searchParams.toString(),
      headers: req.headers, body_b64: Buffer.concat(chunks).toString('base64'),
    }));
  });
});

server.on('upgrade', (req, socket, head) => {
  const url = new URL(req.url, 'http://relay');
  const m = url.pathname.match(/^\/r\/([^/]+)\/ws$/);
  if (!m || !url.searchParams.get('ck')) return socket.destroy();
  wss.handleUpgrade(req, socket, head, (ws) => {
    const s = { ws, ck: url.searchParams.get('ck'), pending: new Map() };
    sessions.set(m[1], s);
    ws.on('message', (data) => {
      const msg = JSON.parse(data.toString());
      const p = msg.type === 'http_res' && s.pending.get(msg.id);
      if (!p) return; // the app's keepalive pings need no answer
      s.pending.delete(msg.id);
      const headers = msg.headers || {};
      if (p.setCookie) headers['set-cookie'] = p.setCookie;
      p.res.writeHead(msg.status || 502, headers);
      p.res.end(Buffer.from(msg.body_b64 || '', 'base64'));
    });
    ws.on('close', () => {
      if (sessions.get(m[1]) === s) sessions.delete(m[1]);
      for (const p of s.pending.values()) plain(p.res, 502, 'the device left\n');
    });
  });
});

function plain(res, status, text) {
  res.writeHead(status, { 'content-type': 'text/plain; charset=utf-8' });
  res.end(text);
}

server.listen(Number(process.argv[2] ?? 33394), '127.0.0.1', () => {
  console.log(`http://127.0.0.1:${server.address().port}`);
});
