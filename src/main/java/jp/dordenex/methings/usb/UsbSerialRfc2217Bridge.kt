/*
 * Exposes a USB serial port as an RFC 2217 (Telnet COM-PORT option) server on the loopback
 * interface, so a TCP client can read, write and configure the port. start binds the listening
 * socket and runs a daemon thread that serves one client at a time. For each client, handleClient
 * offers Telnet options, installs a raw-read listener on the UsbSerialManager that relays serial
 * data to the socket with 0xFF doubled, and parses the incoming Telnet stream with a small state
 * machine. That parser batches plain data into serial writes and turns COM-PORT subnegotiations
 * into setParameters and setSignals calls. stop clears the listener and closes both sockets, which
 * ends the accept thread.
 */
package jp.dordenex.methings.usb

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

class UsbSerialRfc2217Bridge(private val usbSerial: UsbSerialManager, val port: Int = DEFAULT_PORT) {
  companion object {
    const val DEFAULT_PORT = 33396

    /**
     * Telnet command bytes and option codes from the Telnet protocol; option 44 is the COM-PORT
     * option that RFC 2217 defines.
     */
    private const val IAC = 255
    private const val WILL = 251
    private const val WONT = 252
    private const val DO = 253
    private const val DONT = 254
    private const val SB = 250
    private const val SE = 240
    private const val OPT_BINARY = 0
    private const val OPT_SGA = 3
    private const val OPT_COM_PORT = 44

    /**
     * Client-to-server COM-PORT command codes; the server's replies use the same code plus 100,
     * e.g. 1 is answered with 101 and 12 with 112.
     */
    private const val CMD_SET_BAUDRATE = 1
    private const val CMD_SET_DATASIZE = 2
    private const val CMD_SET_PARITY = 3
    private const val CMD_SET_STOPSIZE = 4
    private const val CMD_SET_CONTROL = 5
    private const val CMD_SET_LINESTATE_MASK = 10
    private const val CMD_SET_MODEMSTATE_MASK = 11
    private const val CMD_PURGE_DATA = 12
  }

  /**
   * Set true before the accept thread starts, so acceptLoop does not exit at once; both the accept
   * loop and the per-client read loop stop once it is false.
   */
  private val running = AtomicBoolean(false)
  @Volatile private var serverSocket: ServerSocket? = null
  @Volatile private var acceptThread: Thread? = null
  /**
   * The socket of the session being served; volatile because stop runs on a different thread from
   * the accept thread.
   */
  @Volatile private var activeClient: Socket? = null

  val isRunning: Boolean
    get() = running.get()

  val url: String
    get() = "rfc2217://127.0.0.1:$port"

  /**
   * Does nothing but return the url if already running; if binding fails (for example the port is
   * taken), stop resets the fields and the exception comes back as a failure.
   */
  fun start(): Result<String> {
    if (running.get()) return Result.success(url)
    return try {
      val srv = ServerSocket(port, 4, InetAddress.getByName("127.0.0.1"))
      srv.reuseAddress = true
      serverSocket = srv
      running.set(true)
      val t = Thread({ acceptLoop(srv) }, "usb-rfc2217-bridge")
      t.isDaemon = true
      acceptThread = t
      t.start()
      Result.success(url)
    } catch (e: Exception) {
      stop()
      Result.failure(e)
    }
  }

  fun stop() {
    running.set(false)
    usbSerial.rawReadListener = null
    runCatching { activeClient?.close() }
    activeClient = null
    runCatching { serverSocket?.close() }
    serverSocket = null
  }

  /**
   * handleClient blocks for the whole session on this thread, so later connections wait in the
   * backlog of 4 set in start until the current one ends.
   */
  private fun acceptLoop(srv: ServerSocket) {
    while (running.get()) {
      val sock = try {
        srv.accept()
      } catch (_: Exception) {
        // accept throws when stop closes the server socket; with running false the thread ends,
        // while other accept errors just retry.
        if (!running.get()) return
        continue
      }
      runCatching { activeClient?.close() }
      activeClient = sock
      handleClient(sock)
      // Clears the reference only if it still points to this session's socket.
      if (activeClient === sock) activeClient = null
    }
  }

  private fun handleClient(sock: Socket) {
    sock.tcpNoDelay = true
    // One lock per session so bytes sent by the read listener and the replies sent from the parser
    // are never interleaved inside a Telnet sequence.
    val outLock = Any()
    val out = sock.getOutputStream()
    // Starts from the manager's current rate, or 115200 when it reports zero or less; the other
    // settings start at 8 data bits, no parity, 1 stop bit.
    var curBaud = usbSerial.state.value.baudRate.takeIf { it > 0 } ?: 115200
    var curDataBits = 8
    var curParity = 0
    var curStopBits = 1
    var curDtr = false
    var curRts = false

    // Write errors are swallowed here; a broken connection ends the session through the read loop
    // instead.
    fun sendRaw(bytes: ByteArray) {
      synchronized(outLock) {
        runCatching {
          out.write(bytes)
          out.flush()
        }
      }
    }

    // Frames IAC SB 44 cmd payload IAC SE, doubling any 0xFF in the payload; a baud of 255 gives
    // payload 00 00 00 FF, sent as 00 00 00 FF FF.
    fun sendSubneg(cmdReply: Int, payload: ByteArray) {
      val baos = ByteArrayOutputStream(payload.size + 8)
      baos.write(IAC)
      baos.write(SB)
      baos.write(OPT_COM_PORT)
      baos.write(cmdReply)
      for (b in payload) {
        val v = b.toInt() and 0xFF
        baos.write(v)
        if (v == IAC) baos.write(IAC)
      }
      baos.write(IAC)
      baos.write(SE)
      sendRaw(baos.toByteArray())
    }

    // Receives the bytes between IAC SB and IAC SE with doubled IACs already collapsed; unknown
    // commands get no reply.
    fun handleComPortSubneg(sb: ByteArray) {
      // sb[0] should be OPT_COM_PORT, sb[1] = command
      if (sb.size < 2 || (sb[0].toInt() and 0xFF) != OPT_COM_PORT) return
      val cmd = sb[1].toInt() and 0xFF

      when (cmd) {
        CMD_SET_BAUDRATE -> {
          if (sb.size >= 6) {
            // Rate is a big-endian 32-bit value, e.g. 00 01 C2 00 is 115200; zero (a query) or a
            // negative value is not applied but the current rate is still returned.
            val reqBaud = ((sb[2].toInt() and 0xFF) shl 24) or
                ((sb[3].toInt() and 0xFF) shl 16) or
                ((sb[4].toInt() and 0xFF) shl 8) or
                (sb[5].toInt() and 0xFF)
            if (reqBaud > 0) {
              curBaud = reqBaud
              runCatching { usbSerial.setParameters(curBaud, curDataBits, curStopBits, curParity) }
            }
          }
          // Reply to the baudrate command with the rate in force
          sendSubneg(101, byteArrayOf((curBaud ushr 24).toByte(), (curBaud ushr 16).toByte(), (curBaud ushr 8).toByte(), curBaud.toByte()))
        }
        CMD_SET_DATASIZE -> {
          // A missing value counts as 0, a query; only 5 to 8 bits are applied and the reply
          // always carries the current size.
          val req = if (sb.size >= 3) sb[2].toInt() and 0xFF else 0
          if (req in 5..8) {
            curDataBits = req
            runCatching { usbSerial.setParameters(curBaud, curDataBits, curStopBits, curParity) }
          }
          sendSubneg(102, byteArrayOf(curDataBits.toByte()))
        }
        CMD_SET_PARITY -> {
          val req = if (sb.size >= 3) sb[2].toInt() and 0xFF else 0
          // RFC2217: 1=NONE,2=ODD,3=EVEN,4=MARK,5=SPACE ; 0=REQUEST_CURRENT
          val mapped = when (req) {
            1 -> 0 // NONE
            2 -> 1 // ODD
            3 -> 2 // EVEN
            4 -> 3 // MARK
            5 -> 4 // SPACE
            0 -> null
            else -> null
          }
          if (mapped != null) {
            curParity = mapped
            runCatching { usbSerial.setParameters(curBaud, curDataBits, curStopBits, curParity) }
          }
          // Reply with RFC2217 code
          val respCode = when (curParity) {
            0 -> 1 // NONE
            1 -> 2 // ODD
            2 -> 3 // EVEN
            3 -> 4 // MARK
            4 -> 5 // SPACE
            else -> 1
          }
          sendSubneg(103, byteArrayOf(respCode.toByte()))
        }
        CMD_SET_STOPSIZE -> {
          val req = if (sb.size >= 3) sb[2].toInt() and 0xFF else 0
          // Stop-size codes pass through unchanged, with 3 meaning 1.5 stop bits; any other value
          // only queries.
          val mapped = when (req) {
            1 -> 1 // 1 stop
            2 -> 2 // 2 stop
            3 -> 3 // 1.5 stop
            0 -> null
            else -> null
          }
          if (mapped != null) {
            curStopBits = mapped
            runCatching { usbSerial.setParameters(curBaud, curDataBits, curStopBits, curParity) }
          }
          val respCode = when (curStopBits) {
            1 -> 1
            2 -> 2
            3 -> 3
            else -> 1
          }
          sendSubneg(104, byteArrayOf(respCode.toByte()))
        }
        CMD_SET_CONTROL -> {
          val req = if (sb.size >= 3) sb[2].toInt() and 0xFF else 0
          // Codes 7 and 10 query DTR and RTS, 8/9 and 11/12 switch them on/off and are echoed;
          // flow-control queries report none, and other values are echoed without any action.
          val reply = when (req) {
            0 -> 1 // request current flow control; we report none
            1 -> 1 // none
            // DTR/RTS state requests => report current state; set requests => apply and echo
            7 -> if (curDtr) 8 else 9
            8 -> { curDtr = true; runCatching { usbSerial.setSignals(dtr = true) }; 8 }
            9 -> { curDtr = false; runCatching { usbSerial.setSignals(dtr = false) }; 9 }
            10 -> if (curRts) 11 else 12
            11 -> { curRts = true; runCatching { usbSerial.setSignals(rts = true) }; 11 }
            12 -> { curRts = false; runCatching { usbSerial.setSignals(rts = false) }; 12 }
            else -> req.also { /* echo */ }
          }
          sendSubneg(105, byteArrayOf(reply.toByte()))
        }
        CMD_SET_LINESTATE_MASK -> {
          val mask = if (sb.size >= 3) sb[2].toInt() and 0xFF else 0
          // The mask is echoed back but not stored, and nothing here sends line-state or
          // modem-state notifications.
          sendSubneg(100 + CMD_SET_LINESTATE_MASK, byteArrayOf(mask.toByte()))
        }
        CMD_SET_MODEMSTATE_MASK -> {
          val mask = if (sb.size >= 3) sb[2].toInt() and 0xFF else 0
          sendSubneg(100 + CMD_SET_MODEMSTATE_MASK, byteArrayOf(mask.toByte()))
        }
        CMD_PURGE_DATA -> {
          // Clear the read buffer and echo the purge request
          val req = if (sb.size >= 3) sb[2].toInt() and 0xFF else 3
          usbSerial.clearReadBuffer()
          sendSubneg(112, byteArrayOf(req.toByte())) // PURGE back
        }
      }
    }

    // Proactively negotiate (dumb-terminal: we only support SGA + COM-PORT + BINARY).
    sendRaw(byteArrayOf(
      IAC.toByte(), WILL.toByte(), OPT_COM_PORT.toByte(),
      IAC.toByte(), WILL.toByte(), OPT_SGA.toByte(),
      IAC.toByte(), DO.toByte(), OPT_SGA.toByte(),
      IAC.toByte(), WILL.toByte(), OPT_BINARY.toByte(),
      IAC.toByte(), DO.toByte(), OPT_BINARY.toByte(),
    ))

    // Set up USB→TCP relay. Escape any 0xFF bytes in the data with IAC IAC so that
    // RFC 2217 clients don't misinterpret binary payloads as Telnet commands.
    usbSerial.rawReadListener = relay@{ data ->
      if (data.isEmpty()) return@relay
      // Drops serial data once the session socket is closed.
      if (sock.isClosed) return@relay
      val baos = ByteArrayOutputStream(data.size + 8)
      for (b in data) {
        val v = b.toInt() and 0xFF
        baos.write(v)
        if (v == IAC) baos.write(IAC) // escape: 0xFF 0xFF represents a literal 0xFF
      }
      sendRaw(baos.toByteArray())
    }

    try {
      val input = sock.getInputStream()
      val buf = ByteArray(8192)
      // Plain data from one read is collected here so it reaches the serial port as one write
      // instead of byte by byte.
      val txBatch = ByteArrayOutputStream(4096)

      // Write pending TCP→USB data to the serial port
      fun flushTx() {
        if (txBatch.size() > 0) {
          val bytes = txBatch.toByteArray()
          txBatch.reset()
          // A failed write ends the session, so the client does not go on as if it was written.
          usbSerial.writeBytes(bytes, 4000)
        }
      }

      // Parse-state on a continuous byte stream (TCP doesn't preserve message boundaries).
      var state = 0 // 0=normal, 1=saw IAC, 2=in negotiation, 3=in SB subneg, 4=SB saw IAC
      var negCmd = 0
      var negOpt = 0
      val subBuf = ByteArrayOutputStream(64)
      while (running.get() && !sock.isClosed) {
        val n = input.read(buf)
        // read returns -1 at end of stream, which ends the session.
        if (n <= 0) break
        var i = 0
        while (i < n) {
          val b = buf[i].toInt() and 0xFF
          when (state) {
            0 -> {
              if (b == IAC) state = 1
              else txBatch.write(b)
            }
            1 -> {
              when (b) {
                // IAC IAC stands for a literal 0xFF data byte.
                IAC -> { txBatch.write(IAC); state = 0 }
                // Flushing before a command keeps data sent before it in the serial stream ahead
                // of any effect of that command.
                WILL, WONT, DO, DONT -> { flushTx(); negCmd = b; state = 2 }
                // Flushing first means data that came before a parameter change is written at the
                // old settings.
                SB -> { flushTx(); state = 3; subBuf.reset() }
                else -> state = 0
              }
            }
            2 -> {
              negOpt = b
              // The same three options accepted here are the ones offered at session start; any
              // other option is refused with WONT or DONT.
              val supported = negOpt == OPT_COM_PORT || negOpt == OPT_SGA || negOpt == OPT_BINARY
              when (negCmd) {
                DO -> {
                  // Accept COM-PORT / SGA / BINARY only
                  if (supported) {
                    sendRaw(byteArrayOf(IAC.toByte(), WILL.toByte(), negOpt.toByte()))
                  } else {
                    sendRaw(byteArrayOf(IAC.toByte(), WONT.toByte(), negOpt.toByte()))
                  }
                }
                WILL -> {
                  // Client willing; agree for supported options only
                  if (supported) {
                    sendRaw(byteArrayOf(IAC.toByte(), DO.toByte(), negOpt.toByte()))
                  } else {
                    sendRaw(byteArrayOf(IAC.toByte(), DONT.toByte(), negOpt.toByte()))
                  }
                }
                WONT, DONT -> {
                  // Client refuses - we acknowledge; do not re-send
                }
              }
              negCmd = 0
              state = 0
            }
            3 -> {
              if (b == IAC) state = 4 else subBuf.write(b)
            }
            // After IAC inside a subnegotiation, SE ends it and dispatches the buffer, IAC IAC is
            // a literal 0xFF, and any other byte drops the subnegotiation unhandled.
            4 -> {
              when (b) {
                SE -> {
                  val sb = subBuf.toByteArray()
                  handleComPortSubneg(sb)
                  state = 0
                }
                IAC -> { subBuf.write(IAC); state = 3 }
                else -> state = 0
              }
            }
          }
          i++
        }
        // Data left in the batch at the end of each read chunk is written before blocking on the
        // next read.
        flushTx()
      }
    } catch (_: Exception) {
      // fall through
    } finally {
      // Detaching the listener stops serial data from being sent to this closed session.
      usbSerial.rawReadListener = null
      runCatching { sock.close() }
    }
  }
}
