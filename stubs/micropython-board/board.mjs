// Stand-in of a MicroPython board on the far end of a USB serial port, for this machine: real
// MicroPython (the WebAssembly build from npm) under node. The serial port stand-in writes the
// bytes sent to the board on stdin and reads what the board prints from stdout. Ctrl-D at the
// friendly REPL soft-reboots the board: its REPL starts again, its files stay, its timers stop.
// The board's `machine` module is the part of an ESP32's that code for it calls: Pin, PWM keeping
// its frequency and duty, and Timer, whose callback runs once its period is up (when no REPL input
// is being run, as the board's only thread allows).
import { loadMicroPython } from "@micropython/micropython-webassembly-pyscript";

const MACHINE = `
import _board

class Pin:
    IN, OUT, OPEN_DRAIN, PULL_UP, PULL_DOWN = 1, 3, 7, 2, 1
    def __init__(self, id, mode=-1, pull=-1, value=None):
        self.id = id
        self._v = 1 if value else 0
    def value(self, v=None):
        if v is None:
            return self._v
        self._v = 1 if v else 0
    __call__ = value
    def on(self):
        self._v = 1
    def off(self):
        self._v = 0

class PWM:
    def __init__(self, pin, freq=5000, duty_u16=0):
        self.pin, self._f, self._d = pin, freq, duty_u16
    def freq(self, f=None):
        if f is None:
            return self._f
        self._f = f
    def duty_u16(self, d=None):
        if d is None:
            return self._d
        self._d = max(0, min(65535, int(d)))
    def duty(self, d=None):
        if d is None:
            return self._d >> 6
        self.duty_u16(int(d) << 6)
    def deinit(self):
        self._d = 0

_armed = {}
_n = 0

class Timer:
    ONE_SHOT, PERIODIC = 0, 1
    def __init__(self, id=-1, **kw):
        self._tok = 0
        if kw:
            self.init(**kw)
    def init(self, mode=1, period=-1, callback=None, freq=-1):
        global _n
        self.deinit()
        _n += 1
        self._tok, self._mode, self._cb = _n, mode, callback
        self._ms = int(1000 / freq) if freq > 0 else period
        _armed[_n] = self
        _board.arm(_n, self._ms)
    def deinit(self):
        if _armed.pop(self._tok, None):
            _board.disarm(self._tok)

def _fire(tok):
    t = _armed.get(tok)
    if t is None:
        return
    if t._mode == Timer.PERIODIC:
        _board.arm(tok, t._ms)
    else:
        del _armed[tok]
    try:
        if t._cb:
            t._cb(t)
    except Exception as e:
        import sys
        print('Uncaught exception in IRQ callback handler')
        sys.print_exception(e)

def _reset():
    for tok in _armed:
        _board.disarm(tok)
    _armed.clear()
`;

const mp = await loadMicroPython({ stdout: (data) => process.stdout.write(data), linebuffer: false });

// The board runs one thing at a time: REPL input and timer callbacks take turns in this chain.
let pending = Promise.resolve();
const run = (task) => (pending = pending.then(task).catch((e) => process.stderr.write(`${e}\n`)));

const timers = new Map();
mp.registerJsModule("_board", {
  arm: (tok, ms) => { timers.set(tok, setTimeout(() => { timers.delete(tok); run(() => machine._fire(tok)); }, Math.max(0, ms))); },
  disarm: (tok) => { clearTimeout(timers.get(tok)); timers.delete(tok); },
});
// Frozen in as on a real board: imported once, its source not left in the board's files.
mp.FS.writeFile("/machine.py", MACHINE);
const machine = mp.pyimport("machine");
mp.FS.unlink("/machine.py");
mp.replInit();

process.stdin.on("data", (data) => {
  for (const c of data) {
    run(async () => {
      if (await mp.replProcessCharWithAsyncify(c)) {
        machine._reset();
        process.stdout.write("MPY: soft reboot\r\n");
        mp.replInit();
      }
    });
  }
});
process.stdin.on("end", () => process.exit(0));
