// Stand-in of a MicroPython board on the far end of a USB serial port, for this machine: real
// MicroPython (the WebAssembly build from npm) under node. The serial port stand-in writes the
// bytes sent to the board on stdin and reads what the board prints from stdout. Ctrl-D at the
// friendly REPL soft-reboots the board: its REPL starts again, its files stay.
import { loadMicroPython } from "@micropython/micropython-webassembly-pyscript";

const mp = await loadMicroPython({ stdout: (data) => process.stdout.write(data), linebuffer: false });
mp.replInit();

let pending = Promise.resolve();
process.stdin.on("data", (data) => {
  for (const c of data) {
    pending = pending.then(async () => {
      if (await mp.replProcessCharWithAsyncify(c)) {
        process.stdout.write("MPY: soft reboot\r\n");
        mp.replInit();
      }
    });
  }
});
process.stdin.on("end", () => process.exit(0));
