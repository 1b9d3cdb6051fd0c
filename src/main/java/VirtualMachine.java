/*
 * Interprets a compiled script loaded from a resource. load reads a header, a frame table, a
 * string table, a function table and a name table into one thread slot, and run then steps through
 * frames, each made of an opcode byte, an operand count and five bytes per operand. Operands name
 * an immediate, a stack slot, an indexed slot or a two-int scratch register, and each stack slot
 * is a pair of ints holding a value and a data type (0 int, 2 string id). Calls push a return
 * frame and reserve locals, and returns unwind them. An event opcode hands control to the
 * EventScriptRunner registered for a name, and setResult can leave a value in the scratch
 * register. init must come first, then registerHandlers and load, then run; the thread and handler
 * arrays are static, so all instances share them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import org.microemu.MIDletBridge;

final public class VirtualMachine {
  /**
   * Fixed when the class loads: one handler per entry of EventScriptRunner.opNames.
   */
  private static int handlerCount = EventScriptRunner.opNames.length;
  /**
   * Static and of length 1, so every instance shares one thread slot; readCode, readFunctions,
   * readNames and parts of load write slot 0 directly.
   */
  private static ResourceInfo[] threads = new ResourceInfo[1];
  /**
   * Created by init and claimed by registerHandlers; static like threads.
   */
  private static EventScriptRunner[] handlers = new EventScriptRunner[handlerCount];
  // Per thread, 7 slots: 0 = instruction pointer, 1 = entry function, 2 = stack pointer,
  // 3 = frame pointer, 4 = entry stack size, 5 = call depth, 6 = time slice
  private int[] threadState;
  /**
   * Per-thread scratch register: index 0 holds a data type and index 1 a value. Operands with
   * descriptor 8 read and write it, and setResult stores a handler's result there.
   */
  private int[][] scratch;
  /**
   * Type at index 0 and value at index 1 of the pair most recently popped by opcode 27.
   */
  private int[][] poppedPair;
  /**
   * Function ids per call depth, indexed by threadState entry 5; init gives each thread 32
   * entries.
   */
  private short[][] callStack;
  /**
   * Set when a return reaches depth 0; the loop in run then ends its slice early.
   */
  private boolean stopped = false;
  /**
   * Selects the entries of threads, threadState, scratch and strings that every operand access
   * uses.
   */
  private int currentThread;
  /**
   * Time of the last thread switch, compared with the time slice only when timeSliceMode is 0.
   */
  private long lastSwitchTime;
  /**
   * Per-thread string tables. Operands of data type 2 carry indexes into them, and concatenation
   * opcodes overwrite entries in place.
   */
  private String[][] strings;
  /**
   * init sets 1, which keeps run from switching threads.
   */
  private int timeSliceMode;
  /**
   * Working values for the event opcode: the looked-up name and the handler name it is compared
   * with.
   */
  private String eventName;
  private String eventKey;
  /**
   * Receives onScriptEnd when a thread's frame pointer goes negative, and is passed to every
   * handler.
   */
  private GameCanvas host;

  public VirtualMachine(GameCanvas _host) {
    host = _host;
  }

  /**
   * Writes val into the type half of operand 0 whatever i is: either a slot resolved with assign
   * true or scratch index 0. An operand with any other descriptor is left untouched.
   */
  private final void writeFirst(int i, int val)
  {
    byte type = readOpType(0);

    if (type == 3) {
      int slotIndex = resolveSlot(readRawValue(0), true);
      threads[currentThread].stack[slotIndex] = val;
    }
    else if (type == 4) {
      int slotIndex = resolveSlot(readRefValue(0), true);
      threads[currentThread].stack[slotIndex] = val;
    }
    else if (type == 8) {
      scratch[currentThread][0] = val;
    }
  }

 /**
  * Value-half counterpart of writeFirst: resolveSlot with assign false, or scratch index 1.
  * Assignments call writeFirst and then writeSecond, and both read operand 0's descriptor from the
  * current frame.
  */
 private final void writeSecond(int i, int val)
  {
    byte type = readOpType(0);

    if (type == 3) {
      int slotIndex = resolveSlot(readRawValue(0), false);
      threads[currentThread].stack[slotIndex] = val;
    }
    else if (type == 4) {
      int slotIndex = resolveSlot(readRefValue(0), false);
      threads[currentThread].stack[slotIndex] = val;
    }
    else if (type == 8)
      scratch[currentThread][1] = val;
  }

  /**
   * Moves the stack pointer up by amount ints and sets the frame pointer to the new top, so the
   * reserved words lie below fp. An overrun is only reported as error -2; the pointers still move.
   */
  private void extendStack(int threadId, int amount)
  {
    threadState[(threadId * 7 + 2)] += amount;

    if (threadState[(threadId * 7 + 2)] >= threads[threadId].stack.length) {
      reportError((byte)-2);
    }

    threadState[(threadId * 7 + 3)] = threadState[(threadId * 7 + 2)];
  }

  /**
   * Pushes the address of the next frame as an int, reserves two ints per local, records
   * functionId at the current depth and jumps to the entry frame. functionTable holds three ints per
   * function: entry frame, argument count and local count. Stack and pointers are always those of
   * currentThread; threadId only selects the functionTable. The call stack has 32 entries, and a
   * deeper call throws ArrayIndexOutOfBoundsException.
   */
  private void callFunction(int threadId, int functionId)
  {
    int entryFrame = threads[threadId].functionTable[functionId * 3];

    // The pre-increment pushes the frame after the call as the return frame, typed 0; the return
    // opcode reads it back from below the locals.
    push(currentThread, 0, ++threadState[(currentThread * 7 + 0)]);

    // Locals are reserved above the return pair, and fp ends at the new top: sp 10 with 3 locals
    // becomes sp = fp = 18.
    extendStack(currentThread, threads[threadId].functionTable[(functionId * 3 + 2)] << 1);

    // The id is stored before depth is incremented, so depth counts the entries in use and a
    // return pops with a pre-decrement.
    callStack[currentThread][threadState[(currentThread * 7 + 5)]] = (short)functionId;

    threadState[(currentThread * 7 + 5)]++;

    // The pointer now differs from the frame being executed, so run does not advance it after this
    // step, and execution starts at the entry frame itself.
    threadState[(currentThread * 7 + 0)] = entryFrame;
  }

  /**
   * Computes base^(exp/2), squares it, and multiplies by base once more for an odd exp: power(3,
   * 5) computes 3^2 = 9, then 9 * 9 * 3 = 243. A negative exp skips the loop, giving 1 for an even
   * exp and base for an odd one; products wrap on int overflow.
   */
  private static int power(int base, int exp)
  {
    int i = -1;
    int parts = exp / 2;
    int rem = exp % 2;
    int result = 1;

    while (++i < parts) {
      result *= base;
    }

    return rem == 0 ? result * result : result * result * base;
  }

  /**
   * Only prints the code and the current thread. Nothing is thrown, so every caller carries on
   * after the report.
   */
  private void reportError(byte errorCode) {
    System.out.println("VM ERROR: " + errorCode);
    System.out.println("Could not run thread: " + currentThread);
    System.out.println("==========================================================");
  }

  /**
   * Each frame takes opCount * 5 + 2 bytes: opcode, operand count, then per operand a descriptor
   * byte and four value bytes. The opcode is read as a short and narrowed to a byte, and frames
   * always go to slot 0.
   */
  private static void readCode(int resourceID, DataInputStream in) throws IOException {
    int frameCount = in.readInt();
    threads[0].frames = new byte[frameCount][];

    int i = -1;

    while (++i < frameCount)
    {
      short j = -1;

      byte opcode = (byte)in.readShort();
      byte opCount = in.readByte();

      threads[0].frames[i] = new byte[opCount * 5 + 2];

      threads[0].frames[i][0] = opcode;
      threads[0].frames[i][1] = opCount;

      while (++j < opCount) {
        threads[0].frames[i][(j * 5 + 2 + 0)] = in.readByte();
        threads[0].frames[i][(j * 5 + 2 + 1)] = in.readByte();
        threads[0].frames[i][(j * 5 + 2 + 2)] = in.readByte();
        threads[0].frames[i][(j * 5 + 2 + 3)] = in.readByte();
        threads[0].frames[i][(j * 5 + 2 + 4)] = in.readByte();
      }
    }
  }

  /**
   * Replaces an entry of the current thread's string table; concatenation results are stored this
   * way under the id of their target.
   */
  private void setString(int stringId, String value)
  {
    strings[currentThread][stringId] = value;
  }

  /**
   * running is true while the thread is scheduled. Ids past the table read
   * as inactive.
   */
  public static boolean isActive(int id) {
    return id > threads.length - 1 ? false : (threads[id].running) ;
  }

  /**
   * Chooses by the data type from readOperandType. Type 0 gives the value as is, and type 2 parses
   * the referenced string as decimal, throwing NumberFormatException when it is not a number. Any
   * other type reports error -7 and yields 0.
   */
  private int readIntOperand(int opId)
  {
    int val = 0;
    byte type = readOperandType(opId);

    switch (type)
    {
    case 0:
      val = readValue(opId);
      break;
    case 2:
      val = Integer.parseInt(getString(readValue(opId)));
      break;
    default:
      reportError((byte)-7);
    }

    return val;
  }

  /**
   * Mirror of readIntOperand: an int value 42 reads as the text "42". Any other type reports -7
   * and yields an empty string.
   */
  private String readStringOperand(int opId)
  {
    String val = "";
    byte type = readOperandType(opId);

    switch (type)
    {
    case 0:
      int intval = readValue(opId);
      val = String.valueOf(intval);
      break;
    case 2:
      val = getString(readValue(opId));
      break;
    default:
      reportError((byte)-7);
    }

    return val;
  }

  /**
   * Returns the descriptor byte of operand opId in the frame at the instruction pointer: 3 names a
   * slot, 4 an indexed slot, 8 the scratch register, and anything else an immediate.
   */
  private byte readOpType(int opId)
  {
    byte type = -1;
    int frameId = threadState[(currentThread * 7 + 0)];
    type = threads[currentThread].frames[frameId][(opId * 5 + 2)];

    return type;
  }

  /**
   * The four bytes after the descriptor, decoded by GfxTools.readInt. For descriptor 3 this is a
   * slot number; otherwise it is an immediate.
   */
  private int readRawValue(int opId)
  {
    int val = 0;
    int frameId = threadState[(currentThread * 7 + 0)];
    val = GfxTools.readInt(threads[currentThread].frames[frameId], opId * 5 + 2 + 1);

    return val;
  }

  /**
   * Indexed slot: a base slot number sits in the first two value bytes and an index slot in the
   * last two. The index slot's value is added to a base at or above zero and subtracted from a
   * negative one: base 4 with index 3 gives slot 7, and base -2 with index 3 gives slot -5. A
   * negative index is reported as error -8 and still used.
   */
  private int readRefValue(int opId)
  {
    int val = 0;
    int frameId = threadState[(currentThread * 7 + 0)];
    val = GfxTools.readShort(threads[currentThread].frames[frameId], opId * 5 + 2 + 1);

    int slotIndex = resolveSlot(GfxTools.readShort(threads[currentThread].frames[frameId], opId * 5 + 2 + 3), false);

    int index = threads[currentThread].stack[slotIndex];

    if (index < 0) {
      reportError((byte)-8);
    }

    val = val < 0 ? val - index : val + index;

    return val;
  }

  /**
   * Value half of operand opId: slot contents for descriptors 3 and 4, scratch index 1 for
   * descriptor 8, and the immediate itself for any other descriptor.
   */
  private int readValue(int opId)
  {
    int val = 0;
    byte type = readOpType(opId);

    if (type == 3) {
      int slotIndex = resolveSlot(readRawValue(opId), false);
      val = threads[currentThread].stack[slotIndex];
    }
    else if (type == 4) {
      int slotIndex = resolveSlot(readRefValue(opId), false);
      val = threads[currentThread].stack[slotIndex];
    }
    else if (type == 8)
      val = scratch[currentThread][1];
    else {
      val = readRawValue(opId);
    }

    return val;
  }

  /**
   * Data type of operand opId: the type half of a slot, or scratch index 0. For an immediate the
   * descriptor byte is returned unchanged, so an immediate with descriptor 0 reads as an int and
   * one with descriptor 2 as a string id.
   */
  private byte readOperandType(int opId)
  {
    byte type = readOpType(opId);

    if (type == 3) {
      int slotIndex = resolveSlot(readRawValue(opId), true);
      type = (byte)threads[currentThread].stack[slotIndex];
    }
    else if (type == 4) {
      int slotIndex = resolveSlot(readRefValue(opId), true);
      type = (byte)threads[currentThread].stack[slotIndex];
    }
    else if (type == 8) {
      type = (byte)scratch[currentThread][0];
    }

    return type;
  }

  private String getString(int stringId)
  {
    return strings[currentThread][stringId];
  }

  /**
   * Returns 1 only for an id that passes the range check and whose slot is enabled, that is, after
   * load and before releaseThread. Callers treat 0 as a silent refusal.
   */
  private byte isValidThread(int id) {
    return ((id >= 0) && (id <= 1)) && (threads[id].enabled) ? (byte)1 : (byte)0;
  }

  /**
   * Maps a slot operand to an index in the thread's stack array; assign selects the type half,
   * otherwise the value half. Slots at or above zero are absolute: slot 3 has its type at 6 and
   * its value at 7. Negative slots count down from the frame pointer fp: -1 has its value at fp
   * and its type at fp + 1, while -2 has its value at fp - 2 and its type at fp - 1.
   */
  private int resolveSlot(int slot, boolean assign)
  {
    int val = -1;

    if (slot < 0) {
      int offset = assign ? Math.abs(slot + 1) * 2 - 1 : Math.abs(slot + 1) * 2;
      val = threadState[(currentThread * 7 + 3)] - offset;
    }
    else {
      // Absolute slots start at stack index 0, inside the block that load reserves first for the
      // entry stack size.
      val = assign ? Math.abs(slot) * 2 : Math.abs(slot) * 2 + 1;
    }

    return val;
  }

  /**
   * Reads a count and then that many UTF strings into slot 0's table; string ids in operands index
   * this array.
   */
  private void readStrings(int resourceID, DataInputStream in) throws IOException
  {
    int size = in.readInt();
    strings[0] = new String[size];
    int i = 0;

    while (i < size) {
      strings[0][i] = in.readUTF();

      i++;
    }
  }

  /**
   * Per function the stream holds the entry frame, a byte argument count, the local count and the
   * label. The numbers go into functionTable three at a time, and the label is stored separately.
   */
  private static void readFunctions(int resourceID, DataInputStream in) throws IOException {
    int numEntries = in.readInt();
    threads[0].functionTable = new int[numEntries * 3];
    threads[0].labels = new String[numEntries];

    int i = -1;

    // i starts at -1 and is incremented after the entry frame is read, so each pass fills index i;
    // a count of 0 leaves both arrays empty.
    while (i < numEntries - 1) {
      int entryFrame = in.readInt();

      i++;

      int argCount = in.readByte();
      int localCount = in.readInt();

      threads[0].labels[i] = in.readUTF();
      threads[0].functionTable[(i * 3)] = entryFrame;
      threads[0].functionTable[(i * 3 + 1)] = argCount;
      threads[0].functionTable[(i * 3 + 2)] = localCount;
    }
  }

  /**
   * Names for the event opcode: its raw operand indexes this array, and the name found is matched
   * against handler names.
   */
  private static void readNames(int resourceID, DataInputStream in) throws IOException {
    int numEntries = in.readInt();
    threads[0].names = new String[numEntries];

    int i = 0;

    while (i < numEntries) {
      threads[0].names[i] = in.readUTF();

      i++;
    }
  }

  /**
   * Writes value at sp and type at sp + 1, then advances sp by two. The check keeps one spare int
   * beyond the pair; when it fails, error -2 is reported and nothing is pushed.
   */
  private void push(int threadId, int type, int value) {
    if (threadState[(threadId * 7 + 2)] + 2 >= threads[threadId].stack.length) {
      reportError((byte)-2);
    }
    else {
      threads[threadId].stack[threadState[(threadId * 7 + 2)]] = value;

      threadState[(threadId * 7 + 2)]++;

      threads[threadId].stack[threadState[(threadId * 7 + 2)]] = type;

      threadState[(threadId * 7 + 2)]++;
    }
  }

  /**
   * Ignored for an invalid thread. Otherwise run skips the thread's frames until delayAmount ms
   * from now.
   */
  public final void setDelay(int threadId, int delayAmount) {
    if (isValidThread(threadId) != 0) {
      threads[threadId].sleeping = true;
      threads[threadId].endTime = (System.currentTimeMillis() + delayAmount);
    }
  }

  /**
   * Argument argNum is the pair at fp + 2 * argNum, value first and then type: with fp 10,
   * argument 1 has its value at 12 and its type at 13. A type-2 argument is parsed from its
   * string, and any type other than 0 or 2 reads as 0. An out-of-range argNum only reports error
   * -10 before the read.
   */
  public final int getIntAt(int threadId, int argNum) {
    int val = 0;
    int sp = threadState[(threadId * 7 + 2)];
    int fp = threadState[(threadId * 7 + 3)];

    if (argNum > (sp - fp) / 2) {
      reportError((byte)-10);
    }

    int type = threads[threadId].stack[((argNum << 1) + 1 + fp)];
    val = threads[threadId].stack[(fp + (argNum << 1))];

    switch (type)
    {
    case 0:
      break;
    case 2:
      val = Integer.parseInt(strings[threadId][val]);
      break;
    default:
      val = 0;
    }

    return val;
  }

  /**
   * Same layout as getIntAt. Ints come back as decimal text and unknown types as an empty string.
   */
  public final String getStringAt(int threadNum, int argNum){
    String val = "";
    int sp = threadState[(threadNum * 7 + 2)];
    int fp = threadState[(threadNum * 7 + 3)];

    if (argNum > (sp - fp) / 2) {
      reportError((byte)-10);
    }

    int type = threads[threadNum].stack[((argNum << 1) + 1 + fp)];
    int value = threads[threadNum].stack[(fp + (argNum << 1))];

    switch (type)
    {
    case 0:
      val = String.valueOf(value);
      break;
    case 2:
      val = strings[threadNum][value];
      break;
    default:
      val = "";
    }

    return val;
  }

  /**
   * Drops numArgs pairs from the top without reading them. setResult performs the same drop and
   * also fills the scratch register.
   */
  public final void popArgs(int threadId, int numArgs)
  {
    threadState[(threadId * 7 + 2)] -= (numArgs << 1);
  }

  /**
   * Frees an enabled slot's code, tables and stack, and disables it. A null or already disabled
   * slot is left alone, so a second call does nothing.
   */
  public final void releaseThread(int threadId) {
    if ((threads[threadId] != null) && (threads[threadId].enabled)) {
      threads[threadId].stack = null;
      threads[threadId].enabled = false;
      threads[threadId].running = false;
      threads[threadId].frames = null;
      strings[threadId] = null;
      threads[threadId].functionTable = null;
      threads[threadId].labels = null;
      threads[threadId].names = null;
    }
  }

  /**
   * Interprets one frame per pass until 10 ms have passed since the call. It returns early once no
   * thread is both enabled and running, or once a final return sets stopped. The clock is read
   * before each frame, so the last frame can start inside the limit and finish after it.
   */
  public final void run(int threadId) {
    int i = 0;
    long current = 0L;
    // start bounds this call's 10 ms budget; lastSwitchTime also restarts the time-slice clock.
    long start = lastSwitchTime = System.currentTimeMillis();

    stopped = false;

    do
    {
      boolean active = false;

      // With one slot, active just mirrors thread 0's enabled and running flags.
      for (int t = 0; t < 1; t++) {
        if ((threads[t].enabled) && (threads[t].running)) {
          active = true;
        }

      }

      if (!active) {
        return;
      }

      current = System.currentTimeMillis();

      // Switching happens only in timeSliceMode 0, which init does not set. In that mode it moves
      // round robin to the next enabled and running thread, and with one slot it wraps back to 0.
      if ((timeSliceMode == 0) && ((current > lastSwitchTime + threads[currentThread].timeSlice) || (!threads[currentThread].running))) {
        do {
          currentThread++;

          if (currentThread >= 1)
            currentThread = 0;
        }
        while ((!threads[currentThread].enabled) || (!threads[currentThread].running));

        lastSwitchTime = current;
      }

      boolean runThread = true;

      // A sleeping thread skips frames until endTime, then resumes at the same
      // frame.
      if (threads[currentThread].sleeping) {
        if (current >= threads[currentThread].endTime)
          threads[currentThread].sleeping = false;
        else {
          runThread = false;
        }

      }

      if (runThread) {
        int frame = threadState[(currentThread * 7 + 0)];

        // A negative pointer comes from a final return, or from load when the loaded flag is
        // unset. The thread is stopped and the host told before returning.
        if (frame < 0) {
          stopThread(currentThread);
          host.onScriptEnd();

          return;
        }

        // Byte 0 of the frame is the opcode. Unlisted opcodes fall to the default and just
        // advance.
        byte op = threads[currentThread].frames[threadState[(currentThread * 7 + 0)]][0];

        switch (op)
        {
        case 0: {
          // assignment: copies type and value of operand 1 into operand 0
          byte type_0 = readOperandType(0);
          int val_0 = readValue(0);
          byte type_1 = readOperandType(1);
          int val_1 = readValue(1);
          writeFirst(0, type_1);
          writeSecond(0, val_1);
          break;
        }
        // Addition. For ints, operand 1's value is added in place, parsed first if it is a string.
        // Type 1 is a no-op across the arithmetic opcodes, and other types report -6.
        case 1: {
          byte type_0 = readOperandType(0);
          int val_0 = readValue(0);

          switch (type_0) {
          case 0:
            writeSecond(0, readIntOperand(1) + val_0);
            break;
          case 1:
            break;
          case 2:
            // operand 1 is prepended to operand 0
            String string1 = readStringOperand(1);
            String string2 = readStringOperand(0);
            String result = string1 + string2;
            setString(readValue(0), result);
            break;
          default:
            reportError((byte)-6);
          }
          break;
        }
        // Subtraction: operand 0 minus operand 1, stored into operand 0.
        case 2: {
          byte type_0 = readOperandType(0);
          int val_0 = readValue(0);

          switch (type_0) {
          case 0:
            writeSecond(0, val_0 - readIntOperand(1));
            break;
          case 1:
            break;
          default:
            reportError((byte)-6);
          }
          break;
        }
        case 3: {
          byte type_0 = readOperandType(0);
          int val_0 = readValue(0);

          switch (type_0) {
          case 0:
            writeSecond(0, readIntOperand(1) * val_0);
            break;
          case 1:
            break;
          default:
            reportError((byte)-6);
          }
          break;
        }
        // Division truncates toward zero (-7 / 2 gives -3). A zero divisor throws
        // ArithmeticException out of run.
        case 4: {
          byte type_0 = readOperandType(0);
          int val_0 = readValue(0);

          switch (type_0) {
          case 0:
            writeSecond(0, val_0 / readIntOperand(1));
            break;
          case 1:
            break;
          default:
            reportError((byte)-6);
          }
          break;
        }
        // The remainder takes the dividend's sign (-7 % 2 gives -1). Non-int operands are skipped
        // without an error report.
        case 5: {
          byte type_0 = readOperandType(0);
          int val_0 = readValue(0);

          if (type_0 == 0) {
            writeSecond(0, val_0 % readIntOperand(1));
          }
          break;
        }
        case 6: {
          byte type_0 = readOperandType(0);
          int val_0 = readValue(0);

          switch (type_0) {
          case 0:
            writeSecond(0, power(val_0, readIntOperand(1)));
            break;
          case 1:
            break;
          default:
            reportError((byte)-6);
          }
          break;
        }
        // Negation, increment and decrement read and write operand 0 only.
        case 7:
          switch (readOperandType(0)) {
          case 0:
            writeSecond(0, -readIntOperand(0));
            break;
          case 1:
            break;
          default:
            reportError((byte)-6);
          }
          break;
        case 8:
          switch (readOperandType(0)) {
          case 0:
            writeSecond(0, readIntOperand(0) + 1);
            break;
          case 1:
            break;
          default:
            reportError((byte)-6);
          }
          break;
        case 9:
          switch (readOperandType(0)) {
          case 0:
            writeSecond(0, readIntOperand(0) - 1);
            break;
          case 1:
            break;
          default:
            reportError((byte)-6);
          }
          break;
        // Bitwise and, or and xor apply whatever operand 0's data type is, using its raw value.
        case 10: {
          byte type_0 = readOperandType(0);
          int val_0 = readValue(0);
          writeSecond(0, readIntOperand(1) & val_0);
          break;
        }
        case 11: {
          byte type_0 = readOperandType(0);
          int val_0 = readValue(0);
          writeSecond(0, readIntOperand(1) | val_0);
          break;
        }
        case 12: {
          byte type_0 = readOperandType(0);
          int val_0 = readValue(0);
          writeSecond(0, readIntOperand(1) ^ val_0);
          break;
        }
        case 13:
          writeSecond(0, ~readIntOperand(0));
          break;
        // Java masks the shift count to its low five bits, so a count of 33 shifts by 1.
        case 14: {
          byte type_0 = readOperandType(0);
          int val_0 = readValue(0);
          writeSecond(0, val_0 << readIntOperand(1));
          break;
        }
        // Arithmetic shift: the sign bit is copied in, so -8 >> 1 gives -4.
        case 15: {
          byte type_0 = readOperandType(0);
          int val_0 = readValue(0);
          writeSecond(0, val_0 >> readIntOperand(1));
          break;
        }
        // Runs when either operand has type 2. Both values are used as string ids, and the joined
        // text replaces operand 0's entry.
        case 16: {
          byte type_0 = readOperandType(0);
          byte type_1 = readOperandType(1);

          if ((type_0 == 2) || (type_1 == 2)) {
            int firstId = readValue(0);
            int secondId = readValue(1);

            String str = getString(firstId);
            String str2 = getString(secondId);
            str = str + str2;
            setString(firstId, str);
          }
          break;
        }
        // A jump to the frame being executed counts as no move, so the post-step increment still
        // advances past it.
        case 19: {
          int target = readValue(0);
          threadState[(currentThread * 7 + 0)] = target;

          break;
        }
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25: {
          // conditional jump to operand 2; strings are compared by equality or length
          boolean passed = false;
          byte type = readOperandType(0);
          // The target is read before the comparison. Only operand 0's type selects an int or a
          // string comparison; any other type leaves passed false, and execution falls through.
          int target = readValue(2);

          switch (op) {
          case 20:
            switch (type) {
            case 0:
              passed = readIntOperand(0) == readIntOperand(1);
              break;
            case 2:
              passed = readStringOperand(0).equals(readStringOperand(1));
              break;
            }
            break;
          case 21:
            switch (type) {
            case 0:
              passed = readIntOperand(0) != readIntOperand(1);
              break;
            case 2:
              passed = !readStringOperand(0).equals(readStringOperand(1));
              break;
            }
            break;
          case 22:
            switch (type) {
            case 0:
              passed = readIntOperand(0) > readIntOperand(1);
              break;
            case 2:
              String string1 = readStringOperand(0);
              String string2 = readStringOperand(1);
              // Length decides: "ab" > "z" passes because 2 > 1.
              passed = string1.length() > string2.length();
              break;
            }
            break;
          case 23:
            switch (type) {
            case 0:
              passed = readIntOperand(0) < readIntOperand(1);
              break;
            case 2:
              String string1 = readStringOperand(0);
              String string2 = readStringOperand(1);
              passed = string1.length() < string2.length();
              break;
            }
            break;
          case 24:
            switch (type) {
            case 0:
              passed = readIntOperand(0) >= readIntOperand(1);
              break;
            case 2:
              String string1 = readStringOperand(0);
              String string2 = readStringOperand(1);
              passed = string1.length() >= string2.length();
              break;
            }
            break;
          case 25:
            switch (type) {
            case 0:
              passed = readIntOperand(0) <= readIntOperand(1);
              break;
            case 2:
              String string1 = readStringOperand(0);
              String string2 = readStringOperand(1);
              passed = string1.length() <= string2.length();
              break;
            }
            break;
          }

          if (passed) {
            threadState[(currentThread * 7 + 0)] = target;
          }
          break;
        }
        // Copies operand 0's type and value onto the stack, for example as arguments above fp for
        // an event handler.
        case 26: {
          byte type0 = readOperandType(0);
          int val0 = readValue(0);
          push(currentThread, type0, val0);
          break;
        }
        case 27:
          // A pop needs at least one pair above fp. The type sits at sp - 1 and the value at sp -
          // 2, matching push's layout.
          if (threadState[(currentThread * 7 + 3)] <= threadState[(currentThread * 7 + 2)] - 2) {
            poppedPair[currentThread][0] = threads[currentThread].stack[(threadState[(currentThread * 7 + 2)] - 1)] ;
            poppedPair[currentThread][1] = threads[currentThread].stack[(threadState[(currentThread * 7 + 2)] - 2)] ;

            threadState[(currentThread * 7 + 2)] -= 2;
          } else {
            reportError((byte)-5);
          }

          // When the check fails, poppedPair keeps its old contents, and that earlier pair is
          // written again.
          writeFirst(0, poppedPair[currentThread][0]);
          writeSecond(0, poppedPair[currentThread][1]);
          break;
        case 28: {
          // The id may come from any operand kind; the return frame recorded is the frame after
          // this one.
          int functionId = readValue(0);
          callFunction(currentThread, functionId);
          break;
        }
        // Return from the function on top of the call stack. The return frame is read at sp -
        // (locals * 2 + 2), which assumes sp is back at the level the call left it. The pop also
        // removes the arguments pushed before the call; 2 arguments and 3 locals drop 12 ints.
        // Reaching depth 0 sets stopped and a pointer of -1, so the next run stops the thread;
        // a return at depth 0, from the entry function that load starts, ends the script so.
        case 29: {
          if (threadState[(currentThread * 7 + 5)] < 1) {
            stopped = true;
            threadState[(currentThread * 7 + 0)] = -1;
            break;
          }
          int functionId = callStack[currentThread][(--threadState[(currentThread * 7 + 5)])];
          int localCount = threads[currentThread].functionTable[(functionId * 3 + 2)] ;
          int returnFrame = threads[currentThread].stack[(threadState[(currentThread * 7 + 2)] - ((localCount << 1) + 2))] ;

          threadState[(currentThread * 7 + 0)] = returnFrame;

          int argCount = threads[currentThread].functionTable[(functionId * 3 + 1)] ;
          // The extra slot is the return-frame pair pushed by callFunction.
          int slotCount = argCount + localCount + 1;
          int frameSize = (slotCount << 1);

          threadState[(currentThread * 7 + 2)] -= frameSize;

          // fp again equals sp, the relation extendStack leaves after each call.
          threadState[(currentThread * 7 + 3)] = threadState[(currentThread * 7 + 2)];

          if (threadState[(currentThread * 7 + 5)] < 1) {
            stopped = true;

            threadState[(currentThread * 7 + 0)] = -1;
          }
          break;
        }
        // Calls the first handler whose opName equals the named event and whose threadId is this
        // thread or -1; if none matches, nothing happens. The name index is always a raw operand,
        // never a slot.
        case 30: {
          int nameId = readRawValue(0);
          eventName = threads[currentThread].names[nameId];
          i = 0;

          while (i < handlerCount) {
            eventKey = handlers[i].opName;

            // With a null eventKey, from a handler that registerHandlers never claimed, equals is
            // false, so such a handler never matches.
            if (eventName.equals(eventKey)) {
              int handlerThread = handlers[i].threadId;

              if ((handlerThread == currentThread) || (handlerThread == -1)) {
                // The handler receives the current thread id, the same id the public argument and
                // result methods take.
                handlers[i].execute(currentThread);
                // This break leaves only the handler loop; the break after it ends the opcode.
                break;
              }
            }

            i++;
          }
          break;
        }
        case 31:
          if (!threads[currentThread].sleeping) {
            // Sleeps for a raw millisecond count. The post-step increment still advances the
            // pointer, so the thread wakes at the frame after this one.
            int delay = readRawValue(0);
            threads[currentThread].endTime = (System.currentTimeMillis() + delay);
            threads[currentThread].sleeping = true;
          }
          break;
        // Clearing running halts the thread, and run returns on its next pass when no other thread
        // runs.
        case 32:
          // Operand 0 is read, but its value is not used.
          readValue(0);
          threads[currentThread].running = false;
          break;
        default:
          break;
        }

        // A step that leaves the pointer where it was advances to the next frame; calls, returns
        // and taken jumps set the pointer themselves.
        if (frame == threadState[(currentThread * 7 + 0)]) {
          threadState[(currentThread * 7 + 0)]++;
        }
      }
    }while ((current <= 10 + start) && (!stopped));
  }

  /**
   * Makes a valid thread the current one and restarts its time-slice clock; invalid ids are
   * ignored.
   */
  public final void startThread(int threadId)
  {
    if (isValidThread(threadId) != 0) {
      threads[threadId].running = true;

      currentThread = threadId;
      lastSwitchTime = System.currentTimeMillis();
    }
  }

  /**
   * Clears running only. Code and stack stay, so startThread resumes at the same frame.
   */
  public final void stopThread(int threadId) {
    if (isValidThread(threadId) != 0)
      threads[threadId].running = false;
  }

  /**
   * Fills the first disabled slot and returns 0, or returns 5 when no slot is free. The header
   * order is: UTF signature, two version bytes, stack size (0 means 1024), entry stack size,
   * loaded flag, entry function id, priority byte and time slice, then the four tables. A wrong
   * signature or version is only reported (errors 2 and 3); any exception while reading is
   * rethrown as IOException.
   */
  public final int load(String path, int priority)
    throws IOException
  {
    int threadId = -1;
    DataInputStream in = null;

    for (int i = 0; i < 1; i++) {
      if (!threads[i].enabled) {
        threadId = i;

        break;
      }
    }

    if (threadId == -1) {
      return 5;
    }

    in = new DataInputStream(MIDletBridge.getResourceAsStream(path.getClass(), path));

    try
    {
      String signature = in.readUTF();

      if (!signature.equals("XSE0")) {
        reportError((byte)2);
      }

      int major = in.read();
      int minor = in.read();

      if ((major != 0) || (minor != 8)) {
        reportError((byte)3);
      }

      int size = in.readInt();

      if (size == 0)
        threads[threadId].stack = new int[1024];
      else {
        threads[threadId].stack = new int[size];
      }

      // threadState is indexed here without threadId * 7, so these writes land in thread 0's
      // entries.
      threadState[4] = in.readInt();
      threads[threadId].loaded = (in.readByte() == 1);
      threadState[1] = in.readInt();

      byte streamPriority = in.readByte();
      threads[threadId].timeSlice = in.readInt();

      // Priorities 1 to 3 replace the stream's time slice with 20, 40 or 80 ms and copy it into
      // entry 6; other values keep the stream's value.
      switch (streamPriority)
      {
      case 1:
        threads[threadId].timeSlice = (threadState[6] = 10 * 2);

        break;
      case 2:
        threads[threadId].timeSlice = (threadState[6] = 10 * 4);

        break;
      case 3:
        threads[threadId].timeSlice = (threadState[6] = 10 * 8);

        break;
      }

      readCode(0, in);
      readStrings(0, in);
      readFunctions(0, in);
      readNames(0, in);
    }
    catch (Exception e) {
      throw new IOException(e.toString());
    }

    in.close();

    threads[threadId].enabled = true;
    threads[threadId].running = true;

    // Without the loaded flag the pointer is -1, so the first run stops the thread and calls
    // onScriptEnd without executing a frame.
    if (threads[threadId].loaded) {
      threadState[0] = threads[threadId].functionTable[(threadState[1] * 3)] ;
    }
    else {
      threadState[0] = -1;
    }
    threads[threadId].endTime = 0L;
    threads[threadId].sleeping = false;

    // Globals are reserved first and then the entry function's locals, leaving fp = sp at the top:
    // 4 globals and 3 locals give sp = fp = 14. No return pair is pushed, so the entry function
    // runs at depth 0.
    threadState[2] = 0;
    threadState[5] = 0;
    threadState[3] = 0;

    extendStack(threadId, threadState[4] << 1);

    extendStack(threadId, threads[threadId].functionTable[(threadState[1] * 3 + 2)] << 1);

    threads[threadId].enabled = true;
    return 0;
  }

  /**
   * The name is upper-cased before an exact match, so a label stored with lower-case letters never
   * matches, and an unknown name is ignored. The call pushes onto the current thread's stack, and
   * execution begins at the entry frame when run next steps the thread.
   */
  public final void callNamed(int threadId, String functionName) {
    if (isValidThread(threadId) != 0) {
      functionName = functionName.toUpperCase();

      int id = -1;
      int i = 0;

      while (i < threads[threadId].labels.length) {
        if (functionName.equals(threads[threadId].labels[i])) {
          id = i;

          break;
        }

        i++;
      }

      if (id != -1)
        callFunction(threadId, id);
    }
  }

  /**
   * Must run before load, registerHandlers or run. It creates the thread slot and the handlers and
   * sizes the per-thread arrays for one thread, and timeSliceMode 1 keeps run on the current
   * thread.
   */
  public final void init()
  {
    scratch = new int[1][2];
    poppedPair = new int[1][2];

    threadState = new int[7];
    callStack = new short[1][32];

    for (int i = 0; i < 1; i++) {
      threads[i] = new ResourceInfo(this);
      threads[i].enabled = false;
      threads[i].running = false;
      threads[i].loaded = false;
      threads[i].sleeping = false;
    }

    for (int i = 0; i < handlerCount; i++) {
      handlers[i] = new EventScriptRunner(host, this);
      handlers[i].registered = false;
      handlers[i].opName = null;
    }
    strings = new String[1][];
    timeSliceMode = 1;
    currentThread = 0;
  }

  /**
   * Releases the slot and drops every array. threads and handlers are static, so this clears them
   * for all instances, and init must run again before any reuse.
   */
  public final void destroy()
  {
    for (int i = 0; i < 1; i++) {
      if (threads[i] != null) {
        releaseThread(i);
        threads[i] = null;
      }
    }

    for (int i = 0; i < handlerCount; i++) {
      handlers[i] = null;
    }
    scratch = null;
    poppedPair = null;

    threadState = null;
    callStack = null;
    strings = null;
  }

  /**
   * Each op name gets the first handler not yet taken (registered false), listening on every thread
   * (threadId -1) for the upper-cased name. commandType is the first table index whose name
   * matches ignoring case, so a duplicated name gets the index of its first occurrence.
   */
  public final void registerHandlers()
  {
    for (int i = 0; i < handlerCount; i++) {
      String key = EventScriptRunner.opNames[i];

      for (int j = 0; j < handlerCount; j++) {
        // A claimed handler is skipped, so each op name takes the next free handler in order. A
        // second call changes nothing once all handlers are claimed.
        if (!handlers[j].registered) {
          handlers[j].threadId = -1;
          handlers[j].opName = key.toUpperCase();

          EventScriptRunner handler = handlers[j]; String[] opNames = EventScriptRunner.opNames;
          String name = key.toUpperCase();

          // index of the name in the op name table, or -1
          int commandType = -1;
          if (opNames != null) {
            for (int k = 0; k < opNames.length; k++) {
              if (name.equals(opNames[k].toUpperCase())) {
                commandType = k;
                break;
              }
            }
          }
          handler.commandType = commandType;

          handlers[j].registered = true;

          break;
        }
      }
    }
  }

  /**
   * Drops numArgs argument pairs and leaves result in the scratch register as an int (type 0),
   * where an operand with descriptor 8 reads it.
   */
  public final void setResult(int threadId, int numArgs, int result)
  {
    threadState[(threadId * 7 + 2)] -= (numArgs << 1);
    scratch[threadId][0] = 0;
    scratch[threadId][1] =  result;
  }
}
