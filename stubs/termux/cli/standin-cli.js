// What the three CLI stand-ins (claude, codex, agy in this folder) share: reading the prompt,
// their stored sessions ($HOME/.cli-standin/<cli>/<id>.json), the app's tools through an MCP
// endpoint (streamable HTTP, JSON-RPC), finding a tool named in the prompt with JSON arguments, and
// an answer worked out from the prompt, the tool's result, the session's earlier turns and an
// attached image. Not a model: no network beyond the MCP URL it is given.
'use strict';
const fs = require('fs'), path = require('path'), crypto = require('crypto');

const readStdin = () => new Promise(resolve => {
  if (process.stdin.isTTY) return resolve('');
  let s = ''; process.stdin.setEncoding('utf8');
  process.stdin.on('data', d => s += d); process.stdin.on('end', () => resolve(s));
});

const emit = ev => process.stdout.write(JSON.stringify(ev) + '\n');
const sleep = ms => new Promise(r => setTimeout(r, ms));
const thinkMs = () => Number(process.env.STANDIN_THINK_MS || 1500);

/** The user's own words: the text after the last "[From: ...]" line, else the whole prompt. */
function userMessage(prompt) {
  const m = /\[From: [^\]\n]*\]\n/g; let last = -1, r;
  while ((r = m.exec(prompt))) last = r.index + r[0].length;
  return (last >= 0 ? prompt.slice(last) : prompt).replace(/\n*\[Attached image: [^\]]*\]\s*$/, '').trim();
}

/** Size of an image file, with its width and height when it is a JPEG. */
function describeImage(file) {
  let b; try { b = fs.readFileSync(file); } catch (e) { return `an image I could not open (${file})`; }
  for (let i = 2; i + 9 < b.length && b[i] === 0xff;) {
    const marker = b[i + 1], len = b.readUInt16BE(i + 2);
    if (marker >= 0xc0 && marker <= 0xcf && ![0xc4, 0xc8, 0xcc].includes(marker)) {
      return `a ${b.readUInt16BE(i + 7)}x${b.readUInt16BE(i + 5)} JPEG of ${b.length} bytes`;
    }
    i += 2 + len;
  }
  return `an image of ${b.length} bytes`;
}

function sessionStore(cli) {
  const dir = path.join(process.env.HOME || '.', '.cli-standin', cli);
  return {
    load(id) { try { return JSON.parse(fs.readFileSync(path.join(dir, id + '.json'), 'utf8')); } catch (e) { return null; } },
    save(id, s) { fs.mkdirSync(dir, { recursive: true }); fs.writeFileSync(path.join(dir, id + '.json'), JSON.stringify(s)); },
    newId: () => crypto.randomUUID(),
  };
}

/** A client of one MCP endpoint; tools is empty when the endpoint did not answer. */
async function connectMcp(url) {
  const st = { id: 0, session: null, tools: [], error: null };
  const rpc = async (method, params, notify) => {
    const headers = { 'Content-Type': 'application/json', Accept: 'application/json, text/event-stream' };
    if (st.session) headers['Mcp-Session-Id'] = st.session;
    const body = { jsonrpc: '2.0', method, params };
    if (!notify) body.id = ++st.id;
    const res = await fetch(url, { method: 'POST', headers, body: JSON.stringify(body) });
    st.session = res.headers.get('mcp-session-id') || st.session;
    let text = await res.text();
    if (notify) return null;
    if (!res.ok) throw new Error(`HTTP ${res.status} ${text.slice(0, 200)}`);
    if ((res.headers.get('content-type') || '').includes('event-stream')) {
      text = text.split('\n').filter(l => l.startsWith('data:')).map(l => l.slice(5)).pop() || '';
    }
    const j = JSON.parse(text);
    if (j.error) throw new Error(j.error.message || JSON.stringify(j.error));
    return j.result;
  };
  if (url) {
    try {
      await rpc('initialize', { protocolVersion: '2025-03-26', capabilities: {}, clientInfo: { name: 'cli-standin', version: '1.0.0' } });
      await rpc('notifications/initialized', {}, true);
      st.tools = ((await rpc('tools/list', {})) || {}).tools || [];
    } catch (e) { st.error = e.message; }
  } else st.error = 'no MCP URL';
  /** Calls one tool; resolves to {text, isError}. */
  st.call = async (name, args) => {
    try {
      const r = await rpc('tools/call', { name, arguments: args });
      const text = (r.content || []).map(c => c.type === 'text' ? c.text : `[${c.type}]`).join('\n');
      return { text, isError: !!r.isError, content: r.content || [] };
    } catch (e) { return { text: e.message, isError: true, content: [{ type: 'text', text: e.message }] }; }
  };
  return st;
}

/** The first tool of the list named in text and followed by a JSON object: {name, args}. */
function findToolCall(text, tools) {
  let best = null;
  for (const t of tools) {
    const re = new RegExp('(^|[^\\w])' + t.name.replace(/[.*+?^${}()|[\]\\]/g, '\\$&') + '\\s*\\{', 'g'); let m;
    while ((m = re.exec(text))) {
      const start = m.index + m[0].length - 1, json = balanced(text, start);
      if (json == null) continue;
      try { const args = JSON.parse(json); if (!best || start < best.at) best = { name: t.name, args, at: start }; break; } catch (e) { }
    }
  }
  return best;
}

function balanced(s, start) {
  let depth = 0, inStr = false;
  for (let i = start; i < s.length; i++) {
    const c = s[i];
    if (inStr) { if (c === '\\') i++; else if (c === '"') inStr = false; continue; }
    if (c === '"') inStr = true; else if (c === '{') depth++;
    else if (c === '}' && --depth === 0) return s.slice(start, i + 1);
  }
  return null;
}

/** The answer, built from what this turn was given. */
function answer(cli, { message, tool, outcome, earlier, image }) {
  const words = message.split(/\s+/).filter(Boolean).length;
  let a = `${cli} read your message (${words} word${words === 1 ? '' : 's'}): "${message.slice(0, 300)}".`;
  if (tool) a += ` I called ${tool.name} with ${JSON.stringify(tool.args)}; it ${outcome.isError ? 'failed' : 'returned'}: ${outcome.text.trim().slice(0, 300) || '(nothing)'}.`;
  if (earlier.length) a += ` This is turn ${earlier.length + 1} of our session; before this you wrote "${earlier[earlier.length - 1].message.slice(0, 120)}".`;
  if (image) a += ` The attached image is ${describeImage(image)}.`;
  return a;
}

/** Writes the sign-in marker the app's CLI check reads. */
function login(file, text) {
  fs.mkdirSync(path.dirname(file), { recursive: true });
  fs.writeFileSync(file, text);
  console.log(`Signed in (stand-in): ${file}`);
}

function fail(msg, code) { process.stderr.write(msg + '\n'); process.exit(code || 1); }

module.exports = { readStdin, emit, sleep, thinkMs, userMessage, sessionStore, connectMcp, findToolCall, answer, login, fail };
